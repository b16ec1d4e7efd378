/*
 * Returns the given nullable accessibility event unchanged, null included, as a reusable function
 * object.
 */
package com.drasarex.streamy.accessibility

import android.view.accessibility.AccessibilityEvent

internal object AccessibilityEventIdentity : (AccessibilityEvent?) -> AccessibilityEvent?{
    override fun invoke(it: AccessibilityEvent?): AccessibilityEvent? = it
}
