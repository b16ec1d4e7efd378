/*
 * Collects span builders in the order they are added and, on build, joins their output sequences
 * into one SpannableStringBuilder. Callers add the pieces and configure each returned builder
 * before calling build.
 */
package com.drasarex.streamy.textspan

import android.text.SpannableStringBuilder
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.textspan.dsl.IDslSpanBuilder
import com.drasarex.streamy.textspan.dsl.ImageDslSpanBuilderImpl
import com.drasarex.streamy.textspan.dsl.TextDslSpanBuilderImpl

class DslSpannableStringBuilderImpl {
    private val dslBuilders: ArrayList<IDslSpanBuilder<*>> by lazy { ArrayList<IDslSpanBuilder<*>>() }

    /**
     * Null or blank text returns null and stores nothing. ArrayList.add always returns true, so an
     * accepted builder is both stored and returned.
     */
    fun addDslText(text: String?): TextDslSpanBuilderImpl? = text
        ?.takeIf { it.isNotBlank() }
        ?.mutate { TextDslSpanBuilderImpl(it) }
        ?.takeIf { dslBuilders.add(it) }

    fun addDslImage(model: Any?): ImageDslSpanBuilderImpl? = model
        ?.mutate { ImageDslSpanBuilderImpl(it) }
        ?.takeIf { dslBuilders.add(it) }
    
    /**
     * Null and blank outputs are dropped, so an empty list yields an empty builder.
     */
    fun build(): SpannableStringBuilder {
        return dslBuilders
            .map { builder -> builder.build() }
            .filterNotNull()
            .filterNot { characterSequence -> characterSequence.isBlank() }
            .toTypedArray()
            .let { charSequence -> SpannableStringBuilder().append(*charSequence) }
    }
}
