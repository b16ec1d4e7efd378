/*
 * Builds styled text from a DSL block, puts it on the TextView, logs its length and each span,
 * then turns on link handling if any span is clickable.
 */
package com.drasarex.streamy.textspan

import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView

import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

fun TextView.buildSpannableString(init: DslSpannableStringBuilderImpl.() -> Unit) {
  val dslSpanBuilder = DslSpannableStringBuilderImpl()
    .apply(init)
    .build()
  text = dslSpanBuilder
  XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#buildSpannableString -> ${dslSpanBuilder.length}")
  // Querying with Any over the full length returns every span attached to the built text.
  dslSpanBuilder.getSpans(0, dslSpanBuilder.length, Any::class.java).forEachIndexed { index: Int, item: Any? ->
    XLogger.i(
      "inter_common2403071700", "${toStringByVeracityClass()}#buildSpannableString -> [$index]${item}"
    )
  }
  val spans = dslSpanBuilder.getSpans(0, dslSpanBuilder.length, Any::class.java)
  // Clickable spans only react to touches when a link movement method is set
  if (spans.any { it is ClickableSpan }) {
    XLogger.i(
      "inter_common2403071700",
      "${toStringByVeracityClass()}#buildSpannableString -> 存在${ClickableSpan::class.java.name},启用TextView#MovementMethod"
    )
    movementMethod = LinkMovementMethod.getInstance()
  }
}
