/*
 * Formats the fingerprint gesture detection availability flag as a labeled, comma-terminated log
 * fragment.
 */
package com.drasarex.streamy.accessibility

internal object GestureDetectionStateLabel : (Boolean) -> String {
    override fun invoke(it: Boolean): String = "fingerprintGestureController#isGestureDetectionAvailable:$it,"
}
