/*
 * Each builder holds one current CharSequence, which starts from a subclass placeholder, and
 * setters replace it with span-decorated copies. build returns the current value. The self-typed
 * parameter lets chained setters return the concrete subclass. An extension adds a background span
 * to text, as either a colour or a fixed-width drawable.
 */
package com.drasarex.streamy.textspan.dsl

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.view.View
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.concurrent.atomic.AtomicReference

abstract class IDslSpanBuilder<T: IDslSpanBuilder<T>> {
    /**
     * The reference is created on first access, so placeHolderCharSequence runs then. It may leave
     * the reference holding null, and setDslClick then does nothing.
     */
    protected val modifyCharSequence: AtomicReference<CharSequence> by lazy {
        AtomicReference<CharSequence>(placeHolderCharSequence())
    }
    
    fun setDslClick(onClick: (() -> Unit)?): T {
        // Wraps the whole current sequence, from 0 to its length, in a click span. A null callback
        // still adds the span.
        modifyCharSequence.get()?.mutate { characterSequence ->
            SpannableString(characterSequence).apply {
                setSpan(
                    object: ClickableSpan() {
                        override fun onClick(widget: View) { onClick?.invoke() }
                    },
                    0,
                    characterSequence.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
                )
            }
        }?.let { spannableString ->
            spannableString.takeIf { modifyCharSequence.getAndSet(it) != it }
        }?.let { updated ->
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#setDslClick -> ${updated.length}|$updated")
        }
        // This is an unchecked cast, and subclasses must pass their own type as T.
        return (this as T)
    }

    protected abstract fun placeHolderCharSequence(): CharSequence?
    
    abstract fun setDslBackground(drawable: Drawable?): T
    
    fun build(): CharSequence? = modifyCharSequence.get()
}

fun CharSequence.toBackgroundSpan(range: IntRange, drawable: Drawable = ColorDrawable(Color.RED)): CharSequence {
    val cs = this
    return SpannableString(cs)
        .apply {
            setSpan(
                if (drawable is ColorDrawable) {
                    BackgroundColorSpan(drawable.color)
                } else {
                    object : DynamicDrawableSpan() {
                        /**
                         * The reported width is fixed in pixels and ignores how wide the text
                         * really is.
                         */
                        private val drawableWidth = 1000
                        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
                            return drawableWidth
                        }
                        override fun draw(
                            canvas: Canvas,
                            text: CharSequence?,
                            start: Int,
                            end: Int,
                            x: Float,
                            top: Int,
                            y: Int,
                            bottom: Int,
                            paint: Paint
                        ) {
                            drawable.setBounds(x.toInt(), top, x.toInt() + drawableWidth, bottom)
                            drawable.draw(canvas)
                            // Draws the whole receiver text, not just the spanned part, with its
                            // baseline halfway down. For top 0 and bottom 40, the baseline is at
                            // 20.
                            canvas.drawText(cs.toString(), x, (top + bottom) / 2f, paint)
                        }
                        override fun getDrawable(): Drawable = drawable
                    }
                },
                range.first,
                range.last,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
            )
        }
}
