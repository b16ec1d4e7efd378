package com.drasarex.streamy.textspan

import android.text.SpannableStringBuilder

import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.textspan.dsl.IDslSpanBuilder
import com.drasarex.streamy.textspan.dsl.ImageDslSpanBuilderImpl
import com.drasarex.streamy.textspan.dsl.TextDslSpanBuilderImpl

class DslSpannableStringBuilderImpl {

  private val dslBuilders: ArrayList<IDslSpanBuilder<*>> by lazy { arrayListOf() }

  /**
   * Null or blank text adds nothing and returns null. ArrayList.add always returns true, so any
   * builder that is created is kept and returned.
   */
  fun addDslText(text: String?): TextDslSpanBuilderImpl? = text?.takeIf { it.isNotBlank() }?.mutate {
    TextDslSpanBuilderImpl(it)
  }?.takeIf { builder -> dslBuilders.add(builder) }

  fun addDslImage(model: Any?): ImageDslSpanBuilderImpl? = model?.mutate {
    ImageDslSpanBuilderImpl(it)
  }?.takeIf { builder -> dslBuilders.add(builder) }

  /**
   * Builders are appended in the order they were added. Null or blank results are dropped.
   */
  fun build(): SpannableStringBuilder = SpannableStringBuilder().append(
    *dslBuilders.mapNotNull { builder -> builder.build() }
      .filterNot { seq -> seq.isBlank() }.toTypedArray(),
  )

}
