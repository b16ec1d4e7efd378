/*
 * Draws and animates a stroke border around the focused view, including a mirrored copy in the
 * other half of the screen for stereo views. Subclasses supply the margin between border and
 * focus, and may style the border root through decorateStrokeView during construction.
 * createChildBorderRectsBy grows the focus rect by the margin and adds the mirrored rect. The
 * focus and click animators share strokeAnimatorViewMap, keyed by border view, so a new animation
 * can stop or restart the one already held for that view.
 */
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

import com.drasarex.streamy.getScreenDisplayRect
import com.drasarex.streamy.external_common.dp2px
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.widget.StereoVisionType
import com.drasarex.streamy.widget.ofStereoVisionType
import com.cysavan.hileia.R

/**
 * 悟空通用焦点动画
 */
abstract class WuKongNormalFocusAnimatorBorder(target: View) :
	AbsFocusAnimatorBorder(target) {
	/**
	 * Called from the init block, before any subclass property initializers have run, so overrides
	 * must not read subclass state.
	 */
	protected open fun decorateStrokeView(borderRootView: View) {

	}

	constructor(act: Activity) : this(act.window)
	constructor(dialog: Dialog) : this(dialog.window)
	/**
	 * Uses the root of the window's decor view; checkNotNull throws IllegalStateException when the
	 * window or its decor view is null.
	 */
	constructor(window: Window?) : this(
		checkNotNull(window?.decorView?.rootView) {
			"view is null|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git"
		}
	)

	constructor(popupWindow: PopupWindow) : this(
		checkNotNull(popupWindow.contentView?.rootView) {
			"view is null|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git"
		}
	)

	/**
	 * The raw value shrinks the focus animation's start scale, while strokeMargin is its dp2px
	 * conversion and outsets the border rects.
	 */
	abstract val borderMarginFocusedView: Float

	override fun execStrokeClickAnimator(borderView: View) {
		// Centring the pivot makes the scale animations grow and shrink about the middle of the
		// border.
		borderView.pivotX = borderView.measuredWidth / 2f
		borderView.pivotY = borderView.measuredHeight / 2f
		XLogger.i(
			"inter_common2403071700",
			"${this.toStringByVeracityClass()}#execStrokeClickAnimator -> $borderView|pivotX:${borderView.pivotX}|pivotY:${borderView.pivotY}"
		)

		val animatorSet = AnimatorSet()
		animatorSet.interpolator = AccelerateDecelerateInterpolator()
		// AnimatorSet.setDuration(600) applies to each child, so the grow-and-fade phase takes 600
		// ms and the 0.95-to-1 fade-in phase, started when the first scaleX ends, takes another
		// 600 ms.
		animatorSet.play(ObjectAnimator.ofFloat(borderView, "scaleX", 1.15f))
			.with(ObjectAnimator.ofFloat(borderView, "scaleY", 1.15f))
			.with(ObjectAnimator.ofFloat(borderView, "alpha", 0f))
			.before(ObjectAnimator.ofFloat(borderView, "scaleX", 0.95f, 1.0f))
			.before(ObjectAnimator.ofFloat(borderView, "scaleY", 0.95f, 1.0f))
			.before(ObjectAnimator.ofFloat(borderView, "alpha", 0f, 1f))
		// Replace the previous animator of this view and stop it
		strokeAnimatorViewMap.put(borderView, animatorSet.setDuration(600))?.cancel()
		// getValue cannot fail here because the put above has just stored the set.
		strokeAnimatorViewMap.getValue(borderView).start()
	}

	override fun execStrokeFocusAnimator(borderView: View, focusedRect: Rect) {
		borderView.pivotX = borderView.measuredWidth / 2f
		borderView.pivotY = borderView.measuredHeight / 2f
		XLogger.i(
			"inter_common2403071700",
			"${this.toStringByVeracityClass()}#execStrokeFocusAnimator -> $borderView|pivotX:${borderView.pivotX}|pivotY:${borderView.pivotY}"
		)
		// Built only when no animator is stored for this view; with margin 10 and width 200,
		// scaleX starts at (200 - 20) / 200 = 0.9 and ends at 1.
		strokeAnimatorViewMap.getOrPut(borderView) {
			AnimatorSet().also {
				it.interpolator = DecelerateInterpolator()
				it.duration = 600
				it.playTogether(ObjectAnimator.ofFloat(borderView, "alpha", 0f, 1f),
					ObjectAnimator.ofFloat(
						borderView,
						"scaleX",
						(focusedRect.width() - 2 * borderMarginFocusedView) / focusedRect.width(),
						1f
					),
					ObjectAnimator.ofFloat(
						borderView,
						"scaleY",
						(focusedRect.height() - 2 * borderMarginFocusedView) / focusedRect.height(),
						1f
					)
				)
			}
		}.apply {
			// Cancelling first makes a repeated focus restart the stored animation from its
			// beginning.
			this.cancel()
			this.start()
		}
	}

	private val strokeMargin: Int by lazy { borderMarginFocusedView.dp2px() }

	/**
	 * Holds one animator per border view.
	 */
	private val strokeAnimatorViewMap: HashMap<View, Animator> by lazy { HashMap<View, Animator>() }

	/**
	 * 双屏模式下单屏的宽度(屏幕宽度的一半)
	 */
	private val singleWindowWidth: Int by lazy {
		// Computed once on first use.
		target.context.getScreenDisplayRect(dynamicDebug).width() / 2
	}

	init {
		decorateStrokeView(borderRootView)
	}

	/**
	 * With focus (100,100,300,200) and strokeMargin 10, targetRect is (90,90,310,210); for Left
	 * with singleWindowWidth 960 the copy is (1050,90,1270,210).
	 */
	override fun createChildBorderRectsBy(focusedView: View, focusedRect: Rect): List<Rect> {
		val targetRect = Rect(
			focusedRect.left - strokeMargin, focusedRect.top - strokeMargin,
			focusedRect.right + strokeMargin, focusedRect.bottom + strokeMargin
		)

		// A view with no stereo type, or any type other than Left or Right, gets only targetRect.
		return focusedView.ofStereoVisionType()?.let { stereoVisionType ->
			when (stereoVisionType) {
				StereoVisionType.Left -> {
					arrayListOf(
						targetRect, Rect(
							targetRect.left + singleWindowWidth, targetRect.top,
							targetRect.right + singleWindowWidth, targetRect.bottom
						)
					)
				}
				StereoVisionType.Right -> {
					arrayListOf(
						targetRect, Rect(
							targetRect.left - singleWindowWidth, targetRect.top,
							targetRect.right - singleWindowWidth, targetRect.bottom
						)
					)
				}
				else -> {
					arrayListOf(targetRect)
				}
			}
		} ?: arrayListOf(targetRect)
	}

	/**
	 * Returns the shape_stroke drawable whatever focusedRect is, and throws IllegalStateException
	 * if it cannot be loaded.
	 */
	override fun getBorderdViewDrawable(context: Context, focusedRect: Rect): Drawable {
		return checkNotNull(
			ContextCompat.getDrawable(context, R.drawable.shape_stroke)
		) {
			"generateBorderdViewDrawable|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git"
		}
	}
}
