package com.drasarex.streamy.focus_animator_border

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.PopupWindow

import androidx.core.content.ContextCompat

import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.widget.ofStereoVisionType
import com.drasarex.streamy.widget.StereoVisionType
import com.cysavan.hileia.R

/**
 * Draws a stroke border around the focused view, plus a shifted copy for Left/Right stereo views.
 */
abstract class WuKongNormalFocusAnimatorBorder : AbsFocusAnimatorBorder {
  abstract val borderMarginFocusedView: Float

  constructor(act: Activity) : this(act.window)
  constructor(dialog: Dialog) : this(dialog.window)
  /**
   * Throws IllegalStateException when the window or its decor view is null.
   */
  constructor(window: Window?) : this(window.rootViewOf())
  constructor(popupWindow: PopupWindow) : this(popupWindow.rootViewOf())
  constructor(target: View) : super(target) {
    // Runs during construction, so subclass overrides see their own fields still uninitialized.
    decorateStrokeView(borderRootView)
  }

  protected open fun decorateStrokeView(borderRootView: View) { }

  private val strokeMargin: Int by lazy { target.context.resources.getDimension(R.dimen.hir_stroke_margin).toInt() }
  /**
   * One animator per border view; entries are never removed.
   */
  private val strokeAnimatorViewMap: HashMap<View, Animator> by lazy { hashMapOf() }
  /**
   * Lazy, so borderRectLTWH is read once; later size changes are not picked up.
   */
  private val singleWindowWidth: Int by lazy {
    target.context.resources.getDimension(R.dimen.pub_hir_18dp).toInt() + borderRectLTWH.width()
  }

  override fun execStrokeClickAnimator(borderView: View) {
    // Centre pivot so scaling grows and shrinks around the middle.
    borderView.pivotX = borderView.measuredWidth / 2F
    borderView.pivotY = borderView.measuredHeight / 2F
    XLogger.i(tag = "inter_common2403071700", msg = "${toStringByVeracityClass()}#execStrokeClickAnimator -> $borderView|pivotX:${borderView.pivotX}|pivotY:${borderView.pivotY}")

    // 替换并取消该视图之前的动画
    strokeAnimatorViewMap.put(borderView, AnimatorSet().apply {
      interpolator = AccelerateDecelerateInterpolator()
      // Scales to 1.15 while fading out, then returns from 0.95 to 1 while fading in. Each step
      // lasts 600 ms, 1200 ms in all.
      this
          .play(ObjectAnimator.ofFloat(borderView, "scaleX", 1.15F))
          .with(ObjectAnimator.ofFloat(borderView, "scaleY", 1.15F))
          .with(ObjectAnimator.ofFloat(borderView, "alpha", 0F))
          .before(ObjectAnimator.ofFloat(borderView, "scaleX", 0.95F, 1F))
          .before(ObjectAnimator.ofFloat(borderView, "scaleY", 0.95F, 1F))
          .before(ObjectAnimator.ofFloat(borderView, "alpha", 0F, 1F))
    }.setDuration(600))?.cancel()
    // The entry was just stored, so getValue finds it.
    strokeAnimatorViewMap.getValue(borderView).start()
  }

  override fun execStrokeFocusAnimator(borderView: View, focusedRect: Rect) {
    borderView.pivotX = borderView.measuredWidth / 2F
    borderView.pivotY = borderView.measuredHeight / 2F
    XLogger.i(tag = "inter_common2403071700", msg = "${toStringByVeracityClass()}#execStrokeFocusAnimator -> $borderView|pivotX:${borderView.pivotX}|pivotY:${borderView.pivotY}")

    // A cached animator is reused, so its start scale comes from the first rect seen for this
    // view. Example: width 200 and margin 10 start at (200 − 20) / 200 = 0.9.
    strokeAnimatorViewMap.getOrPut(borderView) {
        AnimatorSet().apply {
          interpolator = DecelerateInterpolator()
        }.setDuration(600).apply {
        this.playTogether(
            ObjectAnimator.ofFloat(borderView, "alpha", 0F, 1F),
            ObjectAnimator.ofFloat(
                borderView,
                "scaleX",
                (focusedRect.width() - 2 * borderMarginFocusedView) / focusedRect.width(),
                1F
            ),
            ObjectAnimator.ofFloat(
                borderView,
                "scaleY",
                (focusedRect.height() - 2 * borderMarginFocusedView) / focusedRect.height(),
                1F
            )
        )
      }
    }.also { animator ->
      // 先取消再从头播放
      animator.cancel()
    }
        .start()
  }

  open override fun createChildBorderRectsBy(
      focusedView: View,
      focusedRect: Rect
  ): List<Rect> {
    // Grows each side by strokeMargin; margin 4 turns (100,100,300,200) into (96,96,304,204).
    val targetRect = Rect(
        focusedRect.left - strokeMargin,
        focusedRect.top - strokeMargin,
        focusedRect.right + strokeMargin,
        focusedRect.bottom + strokeMargin
    )
    // The view's own rect comes first; its copy is shifted one window width toward the other eye.
    return when(focusedView.ofStereoVisionType()) {
      StereoVisionType.Left -> {
        val targetRectRight = Rect(
            targetRect.left + singleWindowWidth,
            targetRect.top,
            targetRect.right + singleWindowWidth,
            targetRect.bottom
        )
        arrayListOf(targetRect, targetRectRight)
      }
      StereoVisionType.Right -> {
        val targetRectLeft = Rect(
            targetRect.left - singleWindowWidth,
            targetRect.top,
            targetRect.right - singleWindowWidth,
            targetRect.bottom
        )
        arrayListOf(targetRect, targetRectLeft)
      }
      else -> arrayListOf(targetRect)
    }
  }

  override fun getBorderdViewDrawable(context: Context, focusedRect: Rect): Drawable {
    // Throws when the drawable resolves to null.
    return ContextCompat.getDrawable(context, R.drawable.shape_stroke)
        ?: throw IllegalStateException("generateBorderdViewDrawable|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@vcs.example:team/project.git")
  }
}

private fun Window?.rootViewOf(): View = this?.decorView?.rootView
    ?: throw IllegalStateException("view is null|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@vcs.example:team/project.git")

private fun PopupWindow.rootViewOf(): View = this.contentView?.rootView
    ?: throw IllegalStateException("view is null|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@vcs.example:team/project.git")
