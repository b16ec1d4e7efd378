/*
 * Styles a plain string as a whole. Each setter reads the current text from modifyCharSequence,
 * copies it into a new SpannableString with one more span covering every character, and stores the
 * copy back. Because the copy keeps earlier spans, calls stack, so color, size, style,
 * strikethrough and underline can be chained on one builder. If no current text is stored, or a
 * background drawable is null, nothing is written and the builder is returned unchanged. A log
 * line is written only when getAndSet shows that the stored value actually changed.
 */
package com.drasarex.streamy.textspan.dsl

import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import com.drasarex.streamy.external_common.sp2px
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * 【文字Span】建造者模式的dsl实现
 */
class TextDslSpanBuilderImpl(private val source: String) : IDslSpanBuilder<TextDslSpanBuilderImpl>() {
    /**
     * The raw string is the starting text, and spans are added only by the setters.
     */
    override fun placeHolderCharSequence(): CharSequence = source

    /**
     * 【文字Span】设置字体颜色
     */
    fun setDslTextColor(color: Int) : TextDslSpanBuilderImpl{
        modifyCharSequence.get()?.let {
            it.mutate { spannableString ->
                SpannableString(spannableString).apply {
                    // SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at the start take this color
                    // while text appended at the end does not.
                    setSpan(ForegroundColorSpan(color), 0, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }?.takeIf {
            // getAndSet returns the previous value, so the log below runs only when the new text
            // differs from what was stored.
            modifyCharSequence.getAndSet(it) != it
        }?.let { XLogger.i("inter_common2403071700","${toStringByVeracityClass()}#setDslTextColor -> ${it.length}|$it") }
        return this
    }

    /**
     * 【文字Span】设置字体大小
     *
     * @param textSize sp单位
     */
    fun setDslTextSize(textSize: Float) : TextDslSpanBuilderImpl{
        modifyCharSequence.get()?.let {
            it.mutate { spannableString ->
                SpannableString(spannableString).apply {
                    // AbsoluteSizeSpan with a single argument takes pixels, so the sp value is
                    // converted first, and passing sp directly would make text too small on dense
                    // screens.
                    setSpan(AbsoluteSizeSpan(sp2px(textSize)), 0, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }?.takeIf {
            modifyCharSequence.getAndSet(it) != it
        }?.let { XLogger.i("inter_common2403071700","${toStringByVeracityClass()}#setDslTextSize -> ${it.length}|$it") }
        return this
    }

    /**
     * 【文字Span】设置背景
     */
    override fun setDslBackground(drawable: Drawable?) : TextDslSpanBuilderImpl{
        // A null drawable makes the block below yield null, leaving no background to store.
        modifyCharSequence.get()?.let {
            it.mutate { spannableString ->
                drawable?.let { background ->
                    spannableString.toBackgroundSpan(
                        0..spannableString.length,
                        background
                    )
                }
            }
        }?.takeIf { backgroundSpan ->
            modifyCharSequence.getAndSet(
                backgroundSpan
            ) != backgroundSpan
        }?.let { XLogger.i("inter_common2403071700","${toStringByVeracityClass()}#setDslBackground -> ${it.length}|$it") }
        return this
    }

    /**
     * 【文字Span】添加文字样式
     */
    fun addDslTextStyle(style: Int) : TextDslSpanBuilderImpl{
        modifyCharSequence.get()?.let {
            it.mutate { spannableString ->
                SpannableString(spannableString).apply {
                    // style takes Typeface constants such as Typeface.BOLD, and calling again adds
                    // another StyleSpan rather than replacing the first.
                    setSpan(StyleSpan(style), 0, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }?.takeIf {
            modifyCharSequence.getAndSet(it) != it
        }?.let { XLogger.i("inter_common2403071700","${toStringByVeracityClass()}#addDslTextStyle -> ${it.length}|$it") }
        return this
    }

    /**
     * 【文字Span】设置删除线样式
     */
    fun setDslTextStrikethrough() : TextDslSpanBuilderImpl{
        modifyCharSequence.get()?.let {
            it.mutate { spannableString ->
                SpannableString(spannableString).apply {
                    // Strikethrough takes no parameters, so repeated calls only add identical
                    // spans over the full range.
                    setSpan(StrikethroughSpan(), 0, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }?.takeIf {
            modifyCharSequence.getAndSet(it) != it
        }?.let { XLogger.i("inter_common2403071700","${toStringByVeracityClass()}#setDslTextStrikethrough -> ${it.length}|$it") }
        return this
    }

    /**
     * 【文字Span】设置下划线样式
     */
    fun setDslTextUnderline() : TextDslSpanBuilderImpl{
        modifyCharSequence.get()?.let {
            it.mutate { spannableString ->
                SpannableString(spannableString).apply {
                    setSpan(UnderlineSpan(), 0, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }?.takeIf {
            modifyCharSequence.getAndSet(it) != it
        }?.let { XLogger.i("inter_common2403071700","${toStringByVeracityClass()}#setDslTextUnderline -> ${it.length}|$it") }
        return this
    }
}
