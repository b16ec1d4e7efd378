/*
 * Formats the accessibility button availability flag as a labeled, comma-terminated log fragment.
 */
package com.drasarex.streamy.accessibility

internal object AccessibilityButtonStateLabel : (Boolean) -> String {
    override fun invoke(it: Boolean): String = "accessibilityButtonController#isAccessibilityButtonAvailable:$it,"
}
