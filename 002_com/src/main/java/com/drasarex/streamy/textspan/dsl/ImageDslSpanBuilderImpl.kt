/*
 * Turns a Drawable source into a one-character text drawn entirely by an ImageSpan, and can later
 * put a background behind that image. placeHolderCharSequence builds the starting text.
 * setDslBackground reads the current text from modifyCharSequence, builds a replacement, swaps it
 * in and logs only when the stored value changed. A ColorDrawable background goes through
 * toBackgroundSpan, and any other drawable is layered under the image. A source that is not a
 * Drawable gives no placeholder and is only logged.
 */
package com.drasarex.streamy.textspan.dsl

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * 【图片Span】建造者模式的dsl实现
 */
class ImageDslSpanBuilderImpl(private val source: Any) : IDslSpanBuilder<ImageDslSpanBuilderImpl>() {
    override fun placeHolderCharSequence(): CharSequence? = ".".mutate {
        when (source) {
            is Drawable -> SpannableString(it).apply {
                // ImageSpan draws the drawable within its bounds, so the drawable is sized to its
                // intrinsic width and height before it is wrapped.
                source.setBounds(0, 0, source.intrinsicWidth, source.intrinsicHeight)
                setSpan(
                    ImageSpan(source),
                    0,
                    it.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            else -> {
                // Any non-Drawable source yields a null placeholder instead of text.
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#build -> 不支持的数据源:$source")
                null
            }
        }
    }

    /**
     * 【图片Span】设置背景
     */
    override fun setDslBackground(drawable: Drawable?): ImageDslSpanBuilderImpl {
        modifyCharSequence.get()?.let {
            it.mutate { spannableString ->
                drawable?.let { background ->
                    if (background is ColorDrawable) spannableString.toBackgroundSpan(
                        0..spannableString.length,
                        background
                    )
                    // A second replacement span would cover the image, so any other background is
                    // drawn behind the image within its own span.
                    else SpannableString(spannableString).apply {
                        // The old ImageSpan is removed so that only the layered drawable is drawn
                        // over the character.
                        getSpans(0, length, ImageSpan::class.java).forEach(::removeSpan)
                        // LayerDrawable draws its first layer first, so the background lies under
                        // the image, and copying the source bounds keeps the size unchanged.
                        setSpan(
                            ImageSpan(LayerDrawable(arrayOf(background, source as Drawable)).apply { bounds = source.bounds }),
                            0,
                            length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        }?.takeIf { backgroundSpan ->
            modifyCharSequence.getAndSet(
                backgroundSpan
            ) != backgroundSpan
        }?.let { XLogger.i("inter_common2403071700","${toStringByVeracityClass()}#setDslBackground -> $it") }
        return this
    }
}
