/*
 * Draws three balls whose sizes follow a sine of one shared phase. show starts an endless 750 ms
 * linear animator whose updates store the phase and redraw the view. hide and detaching from the
 * window cancel the animator.
 */
package com.cysavan.publiclib.widget.loadingView

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * A loading indicator: three white balls pulsing one after another while shown.
 */
class AVLoadingIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var phase = 0f

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 750
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }

    fun show() {
        visibility = VISIBLE
        animator.start()
    }

    fun hide() {
        animator.cancel()
        visibility = GONE
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val spacing = width / 12f
        // Fits three diameters and two gaps into the width, capped by three times the height.
        // Width 120 and height 40 give spacing 10 and radius (120 - 20) / 6 ≈ 16.7.
        val radius = (minOf(width, height * 3) - spacing * 2) / 6f
        val cy = height / 2f
        for (i in 0..2) {
            // Each ball is a third of a cycle behind the one before it, and its scale runs between
            // 0.4 and 1.0.
            val scale = 0.4f + 0.6f * abs(sin(PI * (phase + i / 3f))).toFloat()
            // The last term centres the row when the height caps the radius. Width 120 and height
            // 20 give radius 6.67 and an offset of 30; otherwise the term is 0.
            val cx = radius + i * (radius * 2 + spacing) + (width - 6 * radius - 2 * spacing) / 2
            canvas.drawCircle(cx, cy, radius * scale, paint)
        }
    }
}
