/*
 * Draws either the image clipped to a circle or, while a text seed is set, a filled circle with
 * the seed centred in it. onDraw chooses by whether textSeed is null: setTextSeed sets it and
 * setImageDrawable clears it. Both shapes use the smaller of width and height as the diameter and
 * are centred in the view.
 */
package com.cysavan.publiclib.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView

/**
 * A round avatar: the image clipped to a circle, or, after [setTextSeed], the seed's last two
 * characters (a Chinese given name) in white on a coloured circle. Setting an image again ends the
 * text avatar.
 */
class NiceImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    private var textSeed: String? = null
    private val clipPath = Path()
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }

    fun setTextSeed(text: String?) = setTextSeed(text, DEFAULT_BG)

    fun setTextSeed(text: String?, @ColorInt bg: Int) {
        // Keeps at most the last two characters after trimming, so "abcde" gives "de". Null or
        // blank input leaves an empty string, which still takes the text branch and draws only the
        // circle.
        textSeed = text.orEmpty().trim().takeLast(2)
        circlePaint.color = bg
        invalidate()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        textSeed = null
        super.setImageDrawable(drawable)
    }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        val seed = textSeed
        if (seed != null) {
            canvas.drawCircle(cx, cy, radius, circlePaint)
            // A single character is drawn larger than two: with radius 50 the text size is 45 for
            // one character and 35 for two.
            textPaint.textSize = radius * (if (seed.length > 1) 0.7f else 0.9f)
            // ascent is negative and descent positive, so subtracting their average puts the
            // glyphs' vertical middle on cy.
            val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(seed, cx, baseline, textPaint)
            return
        }
        clipPath.reset()
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW)
        // save and restore stop the circular clip from affecting anything drawn after this view.
        canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restore()
    }

    companion object {
        private val DEFAULT_BG = Color.parseColor("#FF2F7CF6")
    }
}
