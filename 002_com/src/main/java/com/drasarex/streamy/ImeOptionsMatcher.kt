/*
 * Predicate on field-to-value map entries, true when an entry's value equals the text view's
 * current IME options.
 */
package com.drasarex.streamy

import android.widget.TextView
import java.lang.reflect.Field

private class ImeOptionsMatcher(
    private val textView: TextView
) : (MutableMap.MutableEntry<Field,*>) -> Boolean {
    override fun invoke(entry: MutableMap.MutableEntry<Field, *>): Boolean {

        return textView.getImeOptions() == entry.value
    }
}
