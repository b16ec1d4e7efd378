package com.drasarex.streamy.textspan.dsl

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.DynamicDrawableSpan

import kotlin.ranges.IntRange

/**
 * A ColorDrawable becomes a plain background colour. Any other drawable is drawn behind the text
 * at a fixed width.
 */
fun CharSequence.toBackgroundSpan(
  range: IntRange, drawable: Drawable = ColorDrawable(Color.RED),
): CharSequence {
  val seq = this
  return SpannableString(seq).apply {
    val span: Any = if (drawable is ColorDrawable) {
      BackgroundColorSpan(drawable.color)
    } else {
      object : DynamicDrawableSpan() {
        /**
         * The width is fixed whatever the text length, so long text can overflow the drawable.
         */
        private val drawableWidth: Int = 1000

        override fun getSize(
          paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?,
        ): Int {
          return drawableWidth
        }

        override fun draw(
          canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
          top: Int, y: Int, bottom: Int, paint: Paint,
        ) {
          drawable.setBounds(x.toInt(), top, x.toInt() + drawableWidth, bottom)
          drawable.draw(canvas)
          // This draws the whole receiver text, not just start..end, with its baseline at the
          // vertical middle.
          canvas.drawText(seq.toString(), x, (top + bottom) / 2f, paint)
        }

        override fun getDrawable(): Drawable = drawable
      }
    }
    // range.last is used as the exclusive end, so 0..3 covers characters 0 to 2.
    setSpan(span, range.first, range.last, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
  }
}
