/*
 * Wraps one window info in a single-element list, so that a single-window result takes the same
 * list shape as a multi-window result.
 */
package com.drasarex.streamy.accessibility

import android.view.accessibility.AccessibilityWindowInfo

internal object SingleWindowListWrapper : (AccessibilityWindowInfo) -> List<AccessibilityWindowInfo> {
    override fun invoke(it: AccessibilityWindowInfo): List<AccessibilityWindowInfo> = listOf(it)
}
