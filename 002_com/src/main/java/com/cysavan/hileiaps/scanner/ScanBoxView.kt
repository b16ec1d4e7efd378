/*
 * Draws a green square centred in the view, its side 60% of the shorter edge, with the centred tip
 * wrapped to the view's width beneath it.
 */
package com.cysavan.hileiaps.scanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View

/**
 * The square the code is aimed at, with a tip below it.
 */
class ScanBoxView(context: Context) : View(context) {

    var tipText: String = "将二维码放入框内，即可自动扫描"
        set(value) {
            field = value
            invalidate()
        }

    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
        color = Color.GREEN
    }

    private val tipPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 16 * resources.displayMetrics.scaledDensity
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For example, a 1080 x 1920 view gives a side of 648, a left of 216 and a top of 636.
        val side = minOf(width, height) * 0.6f
        val left = (width - side) / 2
        val top = (height - side) / 2
        canvas.drawRect(left, top, left + side, top + side, boxPaint)
        val layout = StaticLayout(tipText, tipPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
        canvas.save()
        // StaticLayout draws from its own origin, so the canvas is shifted one text size below the
        // box and restored afterwards.
        canvas.translate(0f, top + side + tipPaint.textSize)
        layout.draw(canvas)
        canvas.restore()
    }
}
