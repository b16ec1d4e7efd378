/*
 * Draws an animated frame around whichever view holds focus inside a root view, using a
 * FrameLayout overlay that is added as the root's last child. switchOpenStatus registers four
 * ViewTreeObserver listeners, and each of them calls drawFocusViewRectFrame. That method measures
 * the root's padded screen rect and resizes the overlay to match. It then checks that the focused
 * view is valid, asks subclasses for the rects to frame, and skips the work when those rects equal
 * the last ones stored in prepareDrawRects. Otherwise it rebuilds one child view per rect and
 * attaches click delegates to nearby clickable views. Subclasses supply the drawable, the focus
 * animation and the click animation.
 */
package com.drasarex.streamy.focus_animator_border

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.drasarex.streamy.DynamicDebug
import com.drasarex.streamy.external_common.getRectInScreen
import com.drasarex.streamy.external_common.isOutOfParent
import com.drasarex.streamy.external_common.isOutOfScreenRect
import com.drasarex.streamy.external_common.listOrderedChildViews
import com.drasarex.streamy.external_common.waitMeasuredFinish
import com.drasarex.streamy.external_common_jdk.depthListChilds
import com.drasarex.streamy.external_common_jdk.depthParent
import com.drasarex.streamy.external_common_jdk.getFieldValueByReflect
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.concurrent.atomic.AtomicReference

/**
 * 焦点动画边框
 */
abstract class AbsFocusAnimatorBorder(
    private val targetRootView: View
) {
    /**
     * Each check of this delegated flag decides whether verbose logs are written and whether the
     * overlay gets a tinted background instead of a transparent one.
     */
    protected val dynamicDebug: Boolean by DynamicDebug()

    /**
     * 外框渲染的View
     */
    protected val borderRootView by lazy {
        // Created lazily on first use; init adds it to the root, and drawFocusViewRectFrame sets
        // its width and height and fills it with one child view per rect to frame.
        FrameLayout(targetRootView.context)
    }

    /**
     * 焦点Rect范围集
     */
    private val prepareDrawRects by lazy {
        // Holds the rect list from the last completed check; drawFocusViewRectFrame compares
        // against it to skip rebuilding, and closing resets it to null so the next check never
        // matches.
        AtomicReference<List<Rect>>()
    }

    /**
     * The four listeners are kept as fields so that the exact same instances can be removed again
     * in switchOpenStatus.
     */
    private val onGlobalFocusChangeListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
        if (dynamicDebug) {
            XLogger.i(LOG_TAG, "${toStringByVeracityClass()} -> OnGlobalFocusChangeListener")
        }
        drawFocusViewRectFrame()
    }

    /**
     * This fires on every draw pass, so the equality check against prepareDrawRects is what stops
     * the overlay from being rebuilt on each frame while nothing changes.
     */
    private val onDrawListener = ViewTreeObserver.OnDrawListener {
        if (dynamicDebug) {
            XLogger.i(LOG_TAG, "${toStringByVeracityClass()} -> OnDrawListener")
        }
        drawFocusViewRectFrame()
    }

    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (dynamicDebug) {
            XLogger.i(LOG_TAG, "${toStringByVeracityClass()} -> OnGlobalLayoutListener")
        }
        drawFocusViewRectFrame()
    }

    private val onWindowFocusChangeListener = ViewTreeObserver.OnWindowFocusChangeListener {
        if (dynamicDebug) {
            XLogger.i(LOG_TAG, "${toStringByVeracityClass()} -> OnWindowFocusChangeListener")
        }
        drawFocusViewRectFrame()
    }

    /**
     * 控制焦点外框
     * @param open 是否开启焦点外框动画
     */
    fun switchOpenStatus(open: Boolean) {
        XLogger.i(LOG_TAG, "${toStringByVeracityClass()}#switchOpenStatus -> $targetRootView|$open")
        // Each listener is removed before it is added, so calling open twice still leaves exactly
        // one registration of each.
        if (open) {
            targetRootView.viewTreeObserver.removeOnGlobalFocusChangeListener(onGlobalFocusChangeListener)
            targetRootView.viewTreeObserver.addOnGlobalFocusChangeListener(onGlobalFocusChangeListener)
            targetRootView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            targetRootView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
            targetRootView.viewTreeObserver.removeOnDrawListener(onDrawListener)
            targetRootView.viewTreeObserver.addOnDrawListener(onDrawListener)
            targetRootView.viewTreeObserver.removeOnWindowFocusChangeListener(onWindowFocusChangeListener)
            targetRootView.viewTreeObserver.addOnWindowFocusChangeListener(onWindowFocusChangeListener)
            // If focus is already inside the root, the frame is drawn at once; otherwise the first
            // focus change will draw it.
            if (targetRootView.hasFocus()) {
                XLogger.i(LOG_TAG, "${toStringByVeracityClass()}#switchOpenStatus -> 焦点View添加初始外框")
                drawFocusViewRectFrame()
            }
        } else {
            targetRootView.viewTreeObserver.removeOnGlobalFocusChangeListener(onGlobalFocusChangeListener)
            targetRootView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            targetRootView.viewTreeObserver.removeOnDrawListener(onDrawListener)
            targetRootView.viewTreeObserver.removeOnWindowFocusChangeListener(onWindowFocusChangeListener)
            // The frame shown is hidden, and the last rects are forgotten so that opening again
            // draws it anew.
            borderRootView.isVisible = false
            prepareDrawRects.set(null)
        }
    }

    /**
     * 校验宿主根View(targetRootView)是否支持附带外框BorderView
     * @param root 宿主根View
     * @return false:不允许附带外框BorderView;true:允许附带外框BorderView
     */
    protected open fun checkRootViewAttachStrokeViewSupported(root: View): Boolean {
        // A LinearLayout would place the overlay next to its other children rather than on top of
        // them, so the default rejects it; init throws when this returns false.
        return root !is LinearLayout
    }

    /**
     * 依据焦点View的Rect信息,计算为焦点动画的位置
     */
    private fun drawFocusViewRectFrame() {
        // Runs on every listener callback. It validates the root, syncs the overlay size, and
        // filters the focused view. It then builds the rects and returns early when they are
        // unchanged. Otherwise it installs click delegates and recreates the border children.
        if (dynamicDebug) {
            XLogger.i(LOG_TAG, "====================================${toStringByVeracityClass()}#开始外框动效校验=============================================")
        }
        // The background is set again on every call, so toggling the debug flag takes effect on
        // the next callback.
        if (dynamicDebug) {
            borderRootView.setBackgroundColor(Color.parseColor("#663700B3"))
        } else {
            borderRootView.setBackgroundColor(Color.TRANSPARENT)
        }
        // Before the root is attached and laid out, its screen rect is not meaningful, so nothing
        // is drawn yet.
        if (!targetRootView.isAttachedToWindow) {
            XLogger.i(LOG_TAG, "${toStringByVeracityClass()}#drawFocusViewRectFrame -> isAttachedToWindow校验失败:$targetRootView")
            return
        }
        if (!targetRootView.isLaidOut) {
            XLogger.i(LOG_TAG, "${toStringByVeracityClass()}#drawFocusViewRectFrame -> isLaidOut校验失败:$targetRootView")
            return
        }
        // The lambda shrinks the root's screen rect by its padding: a root at (0,0,1920,1080) with
        // 20px padding on each side gives (20,20,1900,1060). An empty result aborts the draw.
        val targetRootViewRect = targetRootView.getRectInScreen()
            .mutate {
                Rect(
                    it.left + targetRootView.paddingLeft,
                    it.top + targetRootView.paddingTop,
                    it.right - targetRootView.paddingRight,
                    it.bottom - targetRootView.paddingBottom
                )
            }.let {
                if (it.isEmpty) {
                    if (dynamicDebug) {
                        XLogger.i(
                            LOG_TAG,
                            "${toStringByVeracityClass()}#targetRootViewRect失败 -> Rect#isEmpty:${it}"
                        )
                    }
                    null
                } else {
                    it
                }
            } ?: run {
                XLogger.i(LOG_TAG, "${toStringByVeracityClass()}#getRectInScreen校验失败")
                return
            }

        // The overlay is resized only when its screen rect differs from the padded root rect and
        // focus is inside the root; only width and height are set, never position.
        if (borderRootView.getRectInScreen() != targetRootViewRect) {
            if (targetRootView.hasFocus()) {
                borderRootView.updateLayoutParams<ViewGroup.LayoutParams> {
                    if (dynamicDebug) {
                        XLogger.i(
                            LOG_TAG,
                            "${toStringByVeracityClass()}#drawFocusViewRectFrame#updateLayoutParams -> " +
                                    "需同步宽高" + "," +
                                    "外框isAttachedToWindow:${borderRootView.isAttachedToWindow}" + "," +
                                    "外框isLaidOut:${borderRootView.isLaidOut}" + "," +
                                    "宿主根View#hasWindowFocus:${targetRootView.hasWindowFocus()}" + "," +
                                    "宿主根View#hasFocus:${targetRootView.hasFocus()}" + "," +
                                    "外框浮层Rect:${borderRootView.getRectInScreen()}" + "," +
                                    "宿主根View#Rect:${targetRootView.getRectInScreen()}" + "," +
                                    "targetRootViewWithoutPaddingRect:${targetRootViewRect}" + ","
                        )
                    }
                    // For the example root rect (20,20,1900,1060), this sets width 1880 and height
                    // 1040.
                    width = targetRootViewRect.width()
                    height = targetRootViewRect.height()
                }
            } else {
                if (dynamicDebug) {
                    XLogger.i(
                        LOG_TAG,
                        "${toStringByVeracityClass()}#drawFocusViewRectFrame#updateLayoutParams -> 根View不存在焦点|" +
                                "宿主根View#hasWindowFocus:${targetRootView.hasWindowFocus()}" + "," +
                                "宿主根View#hasFocus:${targetRootView.hasFocus()}" + "," +
                                ""
                    )
                }
            }
        }
        // 焦点View
        val effectiveFocusView = targetRootView
            .findFocus()
            ?.let {
                // The focused view is kept only if it is shown, is not out of its parent and its
                // screen rect is not out of the screen; the first failed check turns it into null.
                if (!it.isShown) {
                    if (dynamicDebug) {
                        XLogger.i(
                            LOG_TAG,
                            "${toStringByVeracityClass()}#effectiveFocusView失败 -> isShown:${it}"
                        )
                    }
                    null
                } else {
                    it
                }
            }
            ?.let {
                if (it.isOutOfParent(dynamicDebug)) {
                    if (dynamicDebug) {
                        XLogger.i(
                            LOG_TAG,
                            "${toStringByVeracityClass()}#effectiveFocusView失败 -> isOutOfParent:${it}"
                        )
                    }
                    null
                } else {
                    it
                }
            }
            ?.let {
                if (it.getRectInScreen().isOutOfScreenRect(targetRootView.context, dynamicDebug)) {
                    if (dynamicDebug) {
                        XLogger.i(
                            LOG_TAG,
                            "${toStringByVeracityClass()}#effectiveFocusView失败 -> isOutOfScreenRect:${it}"
                        )
                    }
                    null
                } else {
                    it
                }
            }
        // Subclass rects are built from the focused view's screen rect, and empty ones are
        // dropped; with no valid focused view, the list is empty.
        val childBorderRects = effectiveFocusView?.mutate { createChildBorderRectsBy(it, it.getRectInScreen()) }
            ?.filterNot {
                if (it.isEmpty) {
                    if (dynamicDebug) {
                        XLogger.i(
                            LOG_TAG,
                            "${toStringByVeracityClass()}#childBorderRects失败 -> Rect#isEmpty:${it}"
                        )
                    }
                    true
                } else {
                    false
                }
            }
            ?: emptyList()

        // getAndSet stores the new list and returns the old one; because List equality compares
        // the elements, an identical set of rects returns here with the overlay left as it is.
        if (prepareDrawRects.getAndSet(childBorderRects) == childBorderRects) {
            if (dynamicDebug) {
                XLogger.i(
                    LOG_TAG,
                    "${toStringByVeracityClass()} -> 与上次childBorderRects一致，不需要更新:${childBorderRects}"
                )
            }
            return
        }
        // AccessibilityDelegate安装检测机制
        if (null != effectiveFocusView && childBorderRects.isNotEmpty()) {
            // Clickable related views whose delegate does not already wrap a
            // ClickAccessibilityDelegate get one, so that clicks can trigger the click animation.
            effectiveFocusView
                .mutate { findClickListenerWatchedViews(it) }
                ?.map {
                    // The current compat delegate's mOriginalDelegate field is read reflectively,
                    // and a null result means there is no delegate or no such value.
                    Pair(it, ViewCompat.getAccessibilityDelegate(it)?.getFieldValueByReflect<View.AccessibilityDelegate?>("mOriginalDelegate", false))
                }
                ?.filterNot { it.second is ClickAccessibilityDelegate }
                ?.filter { it.first.isClickable }
                ?.forEachIndexed { index, pair ->
                    XLogger.i(
                        LOG_TAG,
                        "${toStringByVeracityClass()} -> [$index][${pair.first}]原始AccessibilityDelegate:${
                            ViewCompat.getAccessibilityDelegate(pair.first)
                        },需重新绑定至${ClickAccessibilityDelegate::class.java.simpleName}"
                    )
                    // The new delegate is given a callback that runs execStrokeClickAnimator on
                    // the whole overlay rather than on a single border child.
                    pair.first
                        .accessibilityDelegate = ClickAccessibilityDelegate(
                        { execStrokeClickAnimator(borderRootView) },
                        null
                    )
                }
        }
        // After binding, this second pass only logs an error for each related view still without a
        // ClickAccessibilityDelegate; unlike the first pass, it does not filter on isClickable.
        if (null != effectiveFocusView && childBorderRects.isNotEmpty()) {
            effectiveFocusView
                .mutate { findClickListenerWatchedViews(it) }
                ?.map {
                    Pair(it, ViewCompat.getAccessibilityDelegate(it)?.getFieldValueByReflect<View.AccessibilityDelegate?>("mOriginalDelegate", false))
                }
                ?.filterNot { it.second is ClickAccessibilityDelegate }
                ?.forEachIndexed { index, pair ->
                    XLogger.e(
                        LOG_TAG,
                        "${toStringByVeracityClass()}#findClickListenerWatchedViews[$index] -> 焦点View相关的View[${pair.first}|${pair.first.isAttachedToWindow}]未绑定${ClickAccessibilityDelegate::class.java.simpleName}" +
                                "回调通知，而是:${
                                    pair.second
                                }"
                    )
                }

        }
        // Only non-empty rect lists reach this point, because an unchanged list already returned
        // above.
        if (childBorderRects.isNotEmpty()) {
            XLogger.i(
                LOG_TAG,
                "${toStringByVeracityClass()}#当前焦点View -> $effectiveFocusView|effectiveFocusView:${effectiveFocusView?.getRectInScreen()}|targetRootViewRect:${targetRootViewRect}"
            )
            borderRootView.isVisible = true
            // All old border children are discarded and new ones are created on each change, so
            // the child count always equals the number of rects.
            borderRootView.removeAllViews()
            childBorderRects.map { Pair(it, View(targetRootView.context)) }
                .forEachIndexed { index, pair ->
                    borderRootView.addView(pair.second)
                    // 背景
                    pair.second.background = getBorderdViewDrawable(targetRootView.context, pair.first)
                    // 定位 基于targetRootView的定位
                    pair.second.x = pair.first.left.toFloat() - targetRootViewRect.left
                    // Rects are in screen coordinates and are shifted by the padded root origin: a
                    // rect at left 120 and top 220, with a root rect at (20,20), gives x=100 and
                    // y=200.
                    pair.second.y = pair.first.top.toFloat() - targetRootViewRect.top
                    // 宽高
                    pair.second.updateLayoutParams<ViewGroup.LayoutParams> {
                        // Set after addView, because updateLayoutParams needs the layout params
                        // that the FrameLayout assigns when the child is added.
                        width = pair.first.width()
                        height = pair.first.height()
                    }
                    XLogger.i(
                        LOG_TAG,
                        "${toStringByVeracityClass()} -> [$index/${childBorderRects.size}]BorderView的全屏绘制区域:${pair.first}"
                    )
                    // The focus animation for each child starts from the callback passed to
                    // waitMeasuredFinish rather than right away.
                    pair.second.waitMeasuredFinish({
                        execStrokeFocusAnimator(it, pair.first)
                        true
                    }, dynamicDebug)
                }
        } else {
            if (dynamicDebug) {
                XLogger.i(
                    LOG_TAG,
                    "${toStringByVeracityClass()} -> 无需绘制外框"
                )
            }
            // When there is nothing to frame, the overlay is hidden, but its old children stay
            // until the next rebuild.
            borderRootView.isVisible = false
        }
    }

    /**
     * 创建可绘制的Rect,焦点View获取焦点后的Rect就是createChildBorderRectsBy[0]
     * @param focusedView 焦点View
     * @param focusedRect 焦点范围
     * @return 集合,Rect集合
     */
    protected open fun createChildBorderRectsBy(focusedView: View, focusedRect: Rect): List<Rect> {
        // By default, only the focused view's own screen rect is framed.
        return listOf(focusedRect)
    }

    /**
     * 创建BorderView对应的Drawable
     * @param context 上下文环境
     * @param focusedRect 全屏幕焦点View的范围
     */
    protected abstract fun getBorderdViewDrawable(context: Context, focusedRect: Rect): Drawable

    /**
     * 查找targetView关联的所有需要监听回调的View
     * @param targetView 焦点View
     * @return relateView集合
     */
    protected open fun findClickListenerWatchedViews(targetView: View): List<View> {
        // 1.焦点View自身可点击
        if (targetView.isClickable) {
            // The focused view wins if it is itself clickable; otherwise the search widens step by
            // step, up to five levels.
            return listOf(targetView)
        }
        // At each depth, descendants at that depth are checked before the ancestor at the same
        // depth. For example, take a non-clickable focused view with a clickable parent and a
        // clickable grandchild: depth 1 finds no clickable children, so the parent is returned.
        for (depth in 1..5) {
            // 2.查找子View
            targetView.depthListChilds(
                depth = depth,
                listChilds = { (this as? ViewGroup)?.listOrderedChildViews() ?: emptyList() }
            )
                .filter { it.isClickable }
                .let {
                    if (it.isEmpty()) {
                        null
                    } else {
                        it
                    }
                }
                ?.let {
                    if (dynamicDebug) {
                        XLogger.i(
                            LOG_TAG,
                            "${toStringByVeracityClass()}#findClickListenerWatchedViews#子节点 -> $targetView|depth:$depth"
                        )
                    }
                    // Every clickable descendant at the matching depth is returned, not just the
                    // first one.
                    return it
                }
            // 3.查找父View
            targetView.depthParent(
                depth = depth,
                getParent = { parent as? View }
            )
                ?.let {
                    if (it.isClickable) {
                        it
                    } else {
                        null
                    }
                }?.mutate { arrayListOf(it) }?.let {
                    if (dynamicDebug) {
                        XLogger.i(
                            LOG_TAG,
                            "${toStringByVeracityClass()}#findClickListenerWatchedViews#父节点 -> $targetView|depth:$depth"
                        )
                    }
                    // An ancestor is returned as a one-element list.
                    return it
                }
        }
        // An empty result means that no click delegate is installed for this focused view.
        return emptyList()
    }

    /**
     * 执行焦点变化时的框动画
     * @param borderView 对应焦点View的边框
     * @param focusedRect 当前焦点的范围
     */
    protected abstract fun execStrokeFocusAnimator(borderView: View, focusedRect: Rect)

    /**
     * 执行点击时的特效
     * @param borderView 对应焦点View的边框
     */
    protected abstract fun execStrokeClickAnimator(borderView: View)

    /**
     * In Kotlin, init blocks and property initializers run in declaration order, so the listeners
     * and lazy fields above already exist here. Because the overlay is added as the root's last
     * child, it is drawn after its siblings.
     */
    init {
        if (!checkRootViewAttachStrokeViewSupported(targetRootView)) {
            throw IllegalStateException("${toStringByVeracityClass()} -> 不支持[$targetRootView],请调整为支持覆盖的父容器(such as FrameLayout,RelativeLayout...)或者重写checkRootViewAttachStrokeViewSupported|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:team/project.git")
        }
        (targetRootView as? ViewGroup)?.run {
            addView(borderRootView)
        }
    }

    companion object {
        /**
         * This is the tag used for every log line written by this class.
         */
        const val LOG_TAG = "inter_common2403071700"
    }
}
