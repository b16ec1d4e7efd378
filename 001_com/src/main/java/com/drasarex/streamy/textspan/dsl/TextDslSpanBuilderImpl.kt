package com.drasarex.streamy.textspan.dsl

import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * Text starts as source with no spans. Each setter wraps the current text and adds one more span
 * over all of it.
 */
class TextDslSpanBuilderImpl(private val source: String): IDslSpanBuilder<TextDslSpanBuilderImpl>() {
    override fun placeHolderCharSequence(): CharSequence = source
    
    /**
     * The existing spans are copied, so setting a colour twice keeps both spans. The new value is
     * always stored, and logged only when it is not equal to the value it replaced.
     */
    fun setDslTextColor(color: Int): TextDslSpanBuilderImpl {
        modifyCharSequence.get()?.mutate { cs ->
            SpannableString(cs).apply { setSpan(ForegroundColorSpan(color), 0, cs.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
        }?.let { new ->
            new.takeIf { modifyCharSequence.getAndSet(it) != it }
        }?.let { updated ->
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#setDslTextColor -> ${updated.length}|$updated")
        }
        return this
    }
    
    /**
     * The size is cut down to whole pixels, so 14.9f becomes 14.
     */
    fun setDslTextSize(textSize: Float): TextDslSpanBuilderImpl {
        modifyCharSequence.get()?.mutate { cs ->
            SpannableString(cs).apply { setSpan(AbsoluteSizeSpan(textSize.toInt()), 0, cs.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
        }?.let { new ->
            new.takeIf { modifyCharSequence.getAndSet(it) != it }
        }?.let { updated ->
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#setDslTextSize -> ${updated.length}|$updated")
        }
        return this
    }

    /**
     * A null drawable falls back to the default red ColorDrawable, which becomes a plain
     * BackgroundColorSpan.
     */
    override fun setDslBackground(drawable: Drawable?): TextDslSpanBuilderImpl {
        modifyCharSequence.get()?.mutate { cs ->
            if (drawable != null) cs.toBackgroundSpan(0..cs.length, drawable) else cs.toBackgroundSpan(0..cs.length)
        }?.let { new ->
            new.takeIf { modifyCharSequence.getAndSet(it) != it }
        }?.let { updated ->
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#setDslBackground -> ${updated.length}|$updated")
        }
        return this
    }

    /**
     * style is a Typeface style such as BOLD or ITALIC. Each call adds another StyleSpan.
     */
    fun addDslTextStyle(style: Int): TextDslSpanBuilderImpl {
        modifyCharSequence.get()?.mutate { cs ->
            SpannableString(cs).apply { setSpan(StyleSpan(style), 0, cs.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
        }?.let { new ->
            new.takeIf { modifyCharSequence.getAndSet(it) != it }
        }?.let { updated ->
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#addDslTextStyle -> ${updated.length}|$updated")
        }
        return this
    }
    
    /**
     * With INCLUSIVE_EXCLUSIVE, text inserted at the start takes the span and text appended at the
     * end does not.
     */
    fun setDslTextStrikethrough(): TextDslSpanBuilderImpl {
        modifyCharSequence.get()?.mutate { cs ->
            SpannableString(cs).apply { setSpan(StrikethroughSpan(), 0, cs.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
        }?.let { new ->
            new.takeIf { modifyCharSequence.getAndSet(it) != it }
        }?.let { updated ->
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#setDslTextStrikethrough -> ${updated.length}|$updated")
        }
        return this
    }
    
    fun setDslTextUnderline(): TextDslSpanBuilderImpl {
        modifyCharSequence.get()?.mutate { cs ->
            SpannableString(cs).apply { setSpan(UnderlineSpan(), 0, cs.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
        }?.let { new ->
            new.takeIf { modifyCharSequence.getAndSet(it) != it }
        }?.let { updated ->
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#setDslTextUnderline -> ${updated.length}|$updated")
        }
        return this
    }
}
