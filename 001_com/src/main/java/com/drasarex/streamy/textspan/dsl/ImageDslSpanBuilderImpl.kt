package com.drasarex.streamy.textspan.dsl

import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

class ImageDslSpanBuilderImpl(private val source: Any): IDslSpanBuilder<ImageDslSpanBuilderImpl>() {
    /**
     * "." is the single character that the ImageSpan replaces. A source that is not a Drawable
     * yields null, so setters skip this piece and build drops it.
     */
    override fun placeHolderCharSequence() : CharSequence? = ".".mutate { char ->
        if (source is Drawable) {
            SpannableString(char).apply {
                // ImageSpan sizes and draws from the bounds. A drawable with empty bounds would
                // take no space.
                source.setBounds(0, 0, source.intrinsicWidth, source.intrinsicHeight) // 必须设置
                setSpan(ImageSpan(source), 0, char.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        else {
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#build -> 不支持的数据源:$source")
            null
        }
    }
    
    /**
     * A null drawable falls back to the red ColorDrawable default. The background covers the one
     * placeholder character.
     */
    override fun setDslBackground(drawable: Drawable?): ImageDslSpanBuilderImpl {
        modifyCharSequence.get()?.mutate { cs ->
            if (drawable != null) cs.toBackgroundSpan(0..cs.length, drawable) else cs.toBackgroundSpan(0..cs.length)
        }?.let { new ->
            new.takeIf { modifyCharSequence.getAndSet(it) != it }
        }?.let { updated ->
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#setDslBackground -> $updated")
        }
        return this
    }
}
