/*
 * Formats the soft keyboard show mode integer as a labeled, comma-terminated log fragment.
 */
package com.drasarex.streamy.accessibility

internal object SoftKeyboardShowModeLabel : (Int) -> String {
    override fun invoke(it: Int): String = "softKeyboardController#showMode:$it,"
}
