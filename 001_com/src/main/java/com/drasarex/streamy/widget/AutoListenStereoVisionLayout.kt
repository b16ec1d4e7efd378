/*
 * A LinearLayout base that creates two children of a subclass-chosen type and tags them Left and
 * Right. It then sizes both to the screen: half the width each when stereo vision is reported, the
 * full width each otherwise. Sizing runs on attach and again on each configuration change, whether
 * it reaches the view itself or the ComponentCallbacks registered on the context while attached.
 * Subclasses supply the child view and its height, and may replace the stereo check.
 */
package com.drasarex.streamy.widget

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.drasarex.streamy.getScreenDisplayRect
import com.drasarex.streamy.external_common.getRectInScreen
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import com.cysavan.hileia.R

/**
 * 左右子视图的 tag 必须为 [StereoVisionType]
 */
abstract class AutoListenStereoVisionLayout<ChildView : View>(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * This runs in the constructor, so generateChildView is called before any subclass fields are
     * set. The child goes in at index 0, and its Left tag is required by the check in
     * changeWithinScreenSizeConfication.
     */
    protected val leftChildView = generateChildView(context).apply {
        addView(
            this, 0, LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
        )
        setTag(R.id.auto_listen_stereo_vision, StereoVisionType.Left)
    }

    /**
     * Placed at index 1 and tagged Right. The MATCH_PARENT params given here are overwritten by
     * the first sizing pass.
     */
    protected val rightChildView = generateChildView(context).apply {
        addView(
            this, 1, LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
        )
        setTag(R.id.auto_listen_stereo_vision, StereoVisionType.Right)
    }

    abstract fun generateChildView(context: Context): ChildView

    /**
     * 每个子布局都有机会更新
     *
     * @return 左右子布局各自的更新结果
     */
    open fun <T> updateWithinStereoVision(update: (ChildView) -> T) = listOf(update(leftChildView), update(rightChildView))

    override fun onAttachedToWindow() {
        XLogger.i(
            "inter_common2403071700",
            "${toStringByVeracityClass()}[$context] -> onAttachedToWindow:${getRectInScreen()}"
        )
        super.onAttachedToWindow()
        // Registered after super, then sizing runs once right away so the children match the
        // current screen before any change arrives.
        context.registerComponentCallbacks(componentCallbacks)
        changeWithinScreenSizeConfication()
    }

    override fun onDetachedFromWindow() {
        // Pairs with the registration on attach; without it the context would keep holding this
        // layout through the callback object.
        context.unregisterComponentCallbacks(componentCallbacks)
        super.onDetachedFromWindow()
        XLogger.i(
            "inter_common2403071700",
            "${toStringByVeracityClass()}[$context] -> onDetachedFromWindow.left渲染区域(左上-右下):" +
                    "${leftChildView.x},${leftChildView.y}-${leftChildView.x + leftChildView.measuredWidth},${leftChildView.y + leftChildView.measuredHeight}"
        )
        XLogger.i(
            "inter_common2403071700",
            "${toStringByVeracityClass()}[$context] -> onDetachedFromWindow.right渲染区域(左上-右下):" +
                    "${rightChildView.x},${rightChildView.y}-${rightChildView.x + rightChildView.measuredWidth},${rightChildView.y + rightChildView.measuredHeight}"
        )

    }

    /**
     * An anonymous object tied to this layout; only configuration changes trigger work, and
     * onLowMemory does nothing.
     */
    private val componentCallbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            XLogger.i(
                "inter_common2403071700",
                "${this@AutoListenStereoVisionLayout.toStringByVeracityClass()}[$context] -> ComponentCallbacks#onConfigurationChanged"
            )
            changeWithinScreenSizeConfication()
        }

        override fun onLowMemory() {

        }
    }

    private fun changeWithinScreenSizeConfication() {
        // Throws IllegalStateException if either child's tag under this id is no longer a
        // StereoVisionType.
        check(leftChildView.getTag(R.id.auto_listen_stereo_vision) is StereoVisionType && rightChildView.getTag(
            R.id.auto_listen_stereo_vision
        ) is StereoVisionType
        ) { "tag not match StereoVisionType|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git" }
        val screenWidth = context.getScreenDisplayRect(false).width()
        val isStereo = getStereoVision()

        XLogger.i(
            "inter_common2403071700",
            "${toStringByVeracityClass()}[$context].onConfigurationChanged -> isStereo:${isStereo}|screenWidth:$screenWidth"
        )
        (leftChildView.layoutParams as LayoutParams).apply {
            // Example: a 1920-pixel screen in stereo gives each child 960, and 1921 also gives 960
            // through integer division. Otherwise each child is 1920 wide, so together they span
            // twice the screen.
            width = (when {
                isStereo -> {
                    screenWidth / 2
                }

                else -> {
                    screenWidth
                }
            })
            // Assigning the params back through the layoutParams setter, not just mutating them,
            // is what requests a new layout.
            height = getHeightLayoutParams()
        }.also { layoutParams ->
            leftChildView.layoutParams = layoutParams
        }

        (rightChildView.layoutParams as LayoutParams).apply {
            // Same rule as the left child, so both children always share one width.
            width = (when {
                isStereo -> {
                    screenWidth / 2
                }

                else -> {
                    screenWidth
                }
            })
            height = getHeightLayoutParams()
        }.also { layoutParams ->
            rightChildView.layoutParams = layoutParams
        }
    }

    abstract fun getHeightLayoutParams(): Int

    /**
     * One change can arrive both here and through the context callback; the second pass computes
     * the same sizes from the same screen width and stereo state.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        XLogger.i(
            "inter_common2403071700",
            "${toStringByVeracityClass()}[$context] -> View#onConfigurationChanged"
        )
        changeWithinScreenSizeConfication()
    }

    protected open fun getStereoVision(): Boolean {
        // Looked up by name on WindowManager; if the method is not declared, getDeclaredMethod
        // throws NoSuchMethodException out of every sizing pass.
        val getStereoVision = WindowManager::class.java.getDeclaredMethod("getStereoVision")
        // The value goes through toString and then toBoolean, so only a string equal to true,
        // ignoring case, counts. A null result or any other value yields false.
        getStereoVision.invoke(ContextCompat.getSystemService(context, WindowManager::class.java))?.toString()
            ?.toBoolean().run {
                this == true
            }.let {
                return it
            }
    }

}

/**
 * 取视图或其最近的父视图上标记的立体视觉类型
 */
fun View.ofStereoVisionType(): StereoVisionType? =
	(getTag(R.id.auto_listen_stereo_vision) as? StereoVisionType)
		?: (parent as? View)?.ofStereoVisionType()
