package com.drasarex.streamy.textspan.dsl

import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View

import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

import java.util.concurrent.atomic.AtomicReference

abstract class IDslSpanBuilder<T : IDslSpanBuilder<T>> {

  /**
   * Lazy so the subclass placeholder is read on first use, after subclass fields are initialised,
   * not during base construction. May hold null.
   */
  protected val modifyCharSequence: AtomicReference<CharSequence> by lazy {
    AtomicReference<CharSequence>(placeHolderCharSequence())
  }

  abstract fun setDslBackground(drawable: Drawable?): T

  /**
   * The cast holds only when T is the concrete subclass itself.
   */
  @Suppress("UNCHECKED_CAST")
  fun setDslClick(onClick: (() -> Unit)?): T = apply {
    modifyCharSequence.get()?.mutate {
      with(SpannableString(it)) {
        // The click span covers the whole current sequence. INCLUSIVE_EXCLUSIVE lets text inserted
        // at the start join it.
        setSpan(object : ClickableSpan() {
          override fun onClick(view: View) {
            onClick?.invoke()
          }
        }, 0, it.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        this
      }
    }?.takeIf { newSeq ->
      modifyCharSequence.getAndSet(newSeq) != newSeq
    }?.let { newSeq ->
      XLogger.i(
        "inter_common2403071700", "${toStringByVeracityClass()}#setDslClick -> ${newSeq.length}|${newSeq}"
      )
    }
  } as T

  /**
   * Null when the placeholder was null, since a null sequence is never replaced.
   */
  fun build(): CharSequence? = modifyCharSequence.get()

  protected abstract fun placeHolderCharSequence(): CharSequence?
}
