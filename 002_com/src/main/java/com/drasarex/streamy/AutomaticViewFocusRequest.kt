/*
 * Keeps keyboard or remote focus on a usable view inside one root view, running its check whenever
 * the current thread's message queue goes idle. keepFocusOn registers the object as both an idle
 * handler and a global focus listener. Each idle pass leaves a valid focused view alone; otherwise
 * it walks the view tree, keeps the views that pass the same validity checks, and orders them by
 * distance from an anchor point. It then asks each in turn for focus until one succeeds. The
 * anchor is held in an atomic reference and follows the center of the last seen focused view.
 */
package com.drasarex.streamy

import android.graphics.Point
import android.os.Looper
import android.os.MessageQueue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.drasarex.streamy.external_common.getRectInScreen
import com.drasarex.streamy.external_common.isOutOfParent
import com.drasarex.streamy.external_common.isOutOfScreenRect
import com.drasarex.streamy.external_common.listOrderedChildViews
import com.drasarex.streamy.external_common.tryRequestFocus
import com.drasarex.streamy.external_common_jdk.fetchChildElements
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.concurrent.atomic.AtomicReference
import android.graphics.Rect
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Subclasses can override isBefitAsFocusView and defaultFocusAnchorView to change which views
 * count as candidates and where the first anchor comes from. One instance serves as its own idle
 * handler and focus listener, so the same object is added to and removed from both registries.
 */
internal abstract class AutomaticViewFocusRequest(targetRootView:View) : MessageQueue.IdleHandler,ViewTreeObserver.OnGlobalFocusChangeListener {

    /**
     * Gates only the verbose trace logging; the detach, focus-change and focus-switch messages are
     * logged whatever its value.
     */
    private val dynamicDebug:Boolean by DynamicDebug()
    /**
     * The subtree that is searched for focus candidates and whose attach state decides whether the
     * idle handler stays registered.
     */
    private val targetRootView:View

    init {
        this.targetRootView = targetRootView
    }

    /**
     * Returning true keeps the handler in the queue, so this runs on every idle pass while the
     * view stays attached, not just once.
     */
    override fun queueIdle(): Boolean {

            if(targetRootView.isAttachedToWindow) {
                // A window without focus skips the compensation but still returns true, so
                // checking resumes once the window regains focus.
                if(targetRootView.hasWindowFocus()) {
                    // Timing only feeds the debug log; elapsed times of 0 ms are not logged.
                    val startTime = System.currentTimeMillis()
                    requestFocusCompensate()
                    val elapsed = System.currentTimeMillis()-startTime
                    if(elapsed>0 && dynamicDebug) {
                        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#requestFocusCompensate -> 执行耗时:$elapsed")
                    }
                } else {
                    if(dynamicDebug) {
                        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> 丢失窗口焦点")
                    }
                }
                return true
            }
            else {
                // On detach the focus listener is removed here and returning false lets the
                // message queue drop this idle handler, which ends both registrations made by
                // keepFocusOn.
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> View从窗口detached,移除回调通知")
                targetRootView.viewTreeObserver.removeOnGlobalFocusChangeListener(this)
                return false
            }
    }

    /**
     * Only logs the old and new focus with their screen rects; it does not trigger compensation,
     * which happens only in queueIdle.
     */
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#onGlobalFocusChanged -> oldFocus:${oldFocus?.let { it to it.getRectInScreen() }}")
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#onGlobalFocusChanged -> newFocus:${newFocus?.let { it to it.getRectInScreen() }}")
    }

    /**
     * Returns the view itself when it can take focus, or null for the first failed check, in this
     * order: empty screen rect, outside the screen, outside its parent, then the overridable
     * isBefitAsFocusView. Used both to accept the current focus and to filter candidates.
     */
    private fun mapForFocusableView(view:View):View?
    {
        if(view.getRectInScreen().isEmpty) {
            if(dynamicDebug) {
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#焦点有效性校验#mapForFocusableView -> 宽高不满足条件:$view|${view.getRectInScreen()}")
            }
            return null
        }
        else if(view.getRectInScreen().isOutOfScreenRect(targetRootView.context,dynamicDebug)) {
            if(dynamicDebug) {
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#焦点有效性校验#mapForFocusableView -> 超出屏幕边界:$view|${view.getRectInScreen()}")
            }
            return null
        }
        else if(view.isOutOfParent(dynamicDebug)) {
            if(dynamicDebug) {
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#焦点有效性校验#mapForFocusableView -> 超出父容器边界:$view|${view.getRectInScreen()}")
            }
            return null
        }
        else if(!isBefitAsFocusView(view)) {
            if(dynamicDebug) {
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#焦点有效性校验#mapForFocusableView -> isBefitAsFocusView校验失败:$view|${view.getRectInScreen()}")
            }
            return null
        }
        return view
    }

    /**
     * Focus is left alone when the current focus passes mapForFocusableView. Otherwise candidates
     * are tried nearest to the anchor first, and the method stops at the first view that is
     * already focused or accepts focus.
     */
    private fun requestFocusCompensate()
    {
        // May be null when nothing in the subtree has focus; then the anchor is not updated and
        // the method goes straight to the candidate search.
        var partFocusView:View? = targetRootView.findFocus()
        if(dynamicDebug) {
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}------------------开始检测焦点状态------------------")
            // distinct() keeps the root from being logged twice when it is itself the focused
            // view.
            listOfNotNull(targetRootView, partFocusView).distinct().forEachIndexed { index, view ->
                StringBuilder()
                    .append("${toStringByVeracityClass()}#相关View状态[${index}] -> ")
                    .append("View:[$view]")
                    .append("|")
                    .append("isDirty:${view.isDirty}")
                    .append("|")
                    .append("isEnabled:${view.isEnabled}")
                    .append("|")
                    .append("isInLayout:${view.isInLayout}")
                    .append("|")
                    .append("isLaidOut:${view.isLaidOut}")
                    .append("|")
                    .append("isPressed:${view.isPressed}")
                    .append("|")
                    .append("isActivated:${view.isActivated}")
                    .append("|")
                    .append("hasFocus:${view.hasFocus()}")
                    .append("|")
                    .append("hasFocusable:${view.hasFocusable()}")
                    .append("|")
                    .append("hasWindowFocus:${view.hasWindowFocus()}")
                    .append("|")
                    .append("hasExplicitFocusable:${view.hasExplicitFocusable()}")
                    .let { XLogger.i("inter_common2403071700", "$it") }
            }
        }

        // The anchor moves to the center of the current focus even when that focus turns out
        // invalid, so the replacement is chosen near where focus was. Example: rect (10,20,110,60)
        // gives the integer center (60,40).
        partFocusView?.getRectInScreen()?.let { rect ->
            Point((rect.left + rect.right)/2, (rect.top + rect.bottom)/2).let { p ->
                if( focusViewSortAnchorPoint.getAndSet(p) != p) {
                    XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#requestFocusCompensate -> focusViewSortAnchorPoint:$p")
                }
            }
        }

        "${toStringByVeracityClass()}#mapForFocusableView#findFocus".run {
            if(dynamicDebug) XLogger.i("inter_common2403071700", this)
        }

        // The early return below is a non-local return from requestFocusCompensate, so a valid
        // focus skips the whole tree search.
        partFocusView?.let { focusView->
            mapForFocusableView(focusView)?.let {

                if(dynamicDebug) {
                    StringBuilder()
                        .append("${this@AutomaticViewFocusRequest.toStringByVeracityClass()} -> ")
                        .append("当前焦点有效,不需要调整页面焦点:${focusView.mutate { it to it.getRectInScreen() }}")
                        .let { str->
                            XLogger.i("inter_common2403071700", str.toString())
                        }
                }
                return
            }
        }

        "${toStringByVeracityClass()}#mapForFocusableView#prepareFocusedView".run {
            if(dynamicDebug) XLogger.i("inter_common2403071700", this)
        }

        //prepareFocusedView
        targetRootView
            .mutate { view->
                ArrayList<View>().apply {
                    // Collects every visited node into the list in traversal order; the lambda
                    // returns the children to descend into, and a non-ViewGroup yields null so its
                    // branch ends there.
                    view.fetchChildElements { currentLevel, viewNode ->
                        if(dynamicDebug) {
                            StringBuilder()
                                .append("${this@AutomaticViewFocusRequest.toStringByVeracityClass()} -> ")
                                .append("ViewNode-").append("${(0 until currentLevel).joinToString ("") { "|---"}}")
                                .append(viewNode)
                                .append('|')
                                .append(viewNode.getRectInScreen())
                                .let { XLogger.i("inter_common2403071700", it.toString()) }
                        }
                        add(viewNode)
                        //返回值决定是否检查孩子
                        (viewNode as? ViewGroup)?.listOrderedChildViews()
                    }
                }
            }
            .filter {
                //过滤符合要求的View
                mapForFocusableView(it) != null
            }
            .let {
                prepareFocusedView ->
                if(prepareFocusedView.isNotEmpty()) {

                    // sortedWith is stable, so views whose keys are all equal keep their traversal
                    // order.
                    prepareFocusedView.sortedWith { a, b ->
                        val r1 = a.getRectInScreen()
                        val r2 = b.getRectInScreen()
                        // The anchor may be null when there was no focused view and
                        // defaultFocusAnchorView found no single default; then distances are
                        // measured from the screen origin (0,0).
                        val anchor = focusViewSortAnchorPoint.get() ?: Point(0,0)
                        // Distance is measured to the nearest point of each rect, not its center.
                        // Example: anchor (100,100) and rect (0,0,50,50) give the nearest point
                        // (50,50) and a distance of about 70.7; any rect containing the anchor
                        // gives 0.
                        val dist1 = anchor.intersectionPointRelativeToRect(r1).distanceBetweenWith(anchor)
                        val dist2 = anchor.intersectionPointRelativeToRect(r2).distanceBetweenWith(anchor)
                        // Ties break by smaller top, then smaller left, then larger width, then
                        // larger height. Example: two views both containing the anchor with equal
                        // top and left put the wider one first.
                        dist1.compareTo(dist2).takeIf { it != 0 }
                            //值小的靠左靠上,大的靠下靠右
                            ?: r1.top.compareTo(r2.top).takeIf { it != 0 }
                            ?: r1.left.compareTo(r2.left).takeIf { it != 0 }
                            //值大的在前，小的靠后
                            ?: r1.width().compareTo(r2.width()).takeIf { it != 0 }?.let { it * -1 }
                            ?: r1.height().compareTo(r2.height()).takeIf { it != 0 }?.let { it * -1 }
                            ?: 0
                    }.apply {
                        // Only logs the sorted order with each view's anchor distance; the list
                        // returned by apply is the one iterated next.
                        forEachIndexed { index, v ->
                            if(dynamicDebug) {
                                val viewRect = v.getRectInScreen()
                                StringBuilder()
                                    .append("${this@AutomaticViewFocusRequest.toStringByVeracityClass()}#允许赋予焦点View[${index}] -> ")
                                    .append(v)
                                    .append('|')
                                    .append(viewRect)
                                    .append('|')
                                    .append("锚点相关:")
                                    .append(focusViewSortAnchorPoint.get()?.mutate { point ->
                                        point to point.intersectionPointRelativeToRect(viewRect).distanceBetweenWith(point)
                                    })
                                    .let { XLogger.i("inter_common2403071700", it.toString()) }
                            }
                        }
                    }.forEachIndexed { index, v ->
                        if(v.isFocused) {
                            // A candidate that is already focused ends the search without moving
                            // focus, even if views after it were never tried.
                            XLogger.i("inter_common2403071700", "${this@AutomaticViewFocusRequest.toStringByVeracityClass()} -> [$index]准备聚焦的View已经是isFocused状态:${v}|${v.getRectInScreen()}")
                            return
                        }
                        // Success ends the method through a non-local return; failure is logged
                        // with the view's focusable flags and the next candidate is tried.
                        v.tryRequestFocus().run {
                            if(this) {
                                StringBuilder()
                                    .append("${this@AutomaticViewFocusRequest.toStringByVeracityClass()} -> ")
                                    .append("prepareFocusedView集合索引:${index}")
                                    .append("|")
                                    .append("切换焦点:${partFocusView?.let { it to it.getRectInScreen() }} to ${v to v.getRectInScreen()}")
                                    .let { str->
                                        XLogger.i("inter_common2403071700", str.toString())
                                    }
                                return
                            }
                            else {
                                StringBuilder()
                                    .append("${this@AutomaticViewFocusRequest.toStringByVeracityClass()} -> ")
                                    .append("prepareFocusedView集合索引:${index}")
                                    .append("|")
                                    .append("尝试焦点切换失败:${v to v.getRectInScreen()}")
                                    .append("|")
                                    .append("isFocusable:${v.isFocusable}")
                                    .append("|")
                                    .append("isFocusableInTouchMode:${v.isFocusableInTouchMode}")
                                    .let { str->
                                        XLogger.e("inter_common2403071700", str.toString())
                                    }
                            }
                        }
                    }
                }
                else {

                    // No candidate passed the filters, so focus stays as it is until the next idle
                    // pass.
                    if(dynamicDebug) {
                        XLogger.i("inter_common2403071700", "${this@AutomaticViewFocusRequest.toStringByVeracityClass()} -> 无prepareFocusedView")
                    }

                    if(dynamicDebug) {
                        XLogger.i("inter_common2403071700", "${this@AutomaticViewFocusRequest.toStringByVeracityClass()} -> 无法确认需要自动焦点寻址的View")
                    }
                }
            }
    }

    /**
     * Removing before adding means repeated calls do not stack extra registrations.
     * Looper.myQueue() binds the idle handler to the calling thread, so this should run on the
     * thread that owns the view hierarchy, because queueIdle reads and focuses views there.
     */
    fun keepFocusOn() {
        "${toStringByVeracityClass()}#keepFocusOn -> ".plus("当前焦点View:${targetRootView.findFocus()}")
            .plus("|")
            .plus("isAttachedToWindow:${targetRootView.isAttachedToWindow}").run {
                XLogger.i("inter_common2403071700", this)
            }
        targetRootView.viewTreeObserver
            .run {
                removeOnGlobalFocusChangeListener(this@AutomaticViewFocusRequest)
                addOnGlobalFocusChangeListener(this@AutomaticViewFocusRequest)
            }
        Looper.myQueue().run {
            removeIdleHandler(this@AutomaticViewFocusRequest)
            addIdleHandler(this@AutomaticViewFocusRequest)
        }
    }

    /**
     * The default accepts a view that is focusable in either normal or touch mode; subclasses can
     * narrow this.
     */
    protected open fun isBefitAsFocusView(target:View):Boolean {
        return target.isFocusable || target.isFocusableInTouchMode
    }

    /**
     * Supplies the initial anchor only when exactly one view in the subtree is marked
     * focusedByDefault. With none or several, the candidates are logged and null is returned,
     * leaving the anchor unset.
     */
    protected open fun defaultFocusAnchorView():View? {
        val candidates = HashSet<View>()
        targetRootView.fetchChildElements{ _, child ->
            if(child.isFocusedByDefault) {
                candidates.add(child) }
            (child as? ViewGroup)?.listOrderedChildViews()
        }
        return if(candidates.size == 1) {
            candidates.singleOrNull()
        } else {
            candidates.forEachIndexed { index, view -> XLogger.i("inter_common2403071700", "${this@AutomaticViewFocusRequest.toStringByVeracityClass()}#defaultFocusAnchorView -> [${index}]$view") }
            null
        }
    }

    /**
     * Created on first access, which calls defaultFocusAnchorView once; after that the reference
     * changes only through getAndSet in requestFocusCompensate.
     */
    private val focusViewSortAnchorPoint by lazy {
        AtomicReference(defaultFocusAnchorView()?.getRectInScreen()?.let {rect ->
            Point((rect.left + rect.right)/2, (rect.top + rect.bottom)/2)
        })
    }
}


/**
 * @Description:提供扩展函数,计算点相对矩形的最近点以及两点之间的距离
 */

fun Point.intersectionPointRelativeToRect(rect: Rect): Point {
    // Bounds are inclusive on all four sides, so a point on the right or bottom edge counts as
    // inside. An outside point is clamped to the rect. Example: (5,200) against (10,20,110,60)
    // gives (10,60).
    return when {
        rect.left <= x && x <= rect.right && rect.top <= y && y <= rect.bottom -> this // 点在矩形内,可以处理为0距离
        else -> Point(x.coerceIn(rect.left, rect.right), y.coerceIn(rect.top, rect.bottom)) // 点在矩形外的处理
    }
}


/**
 * Euclidean distance as a Double; example: (0,0) to (3,4) gives 5.0.
 */
fun Point.distanceBetweenWith(point: Point): Double =
    sqrt((x - point.x).toDouble().pow(2) + (y - point.y).toDouble().pow(2))
