/*
 * Unwraps a timed root-in-active-window lookup and logs the elapsed milliseconds under a fixed tag
 * when the compat's debug flag is on. The input pairs the elapsed time with a window info that may
 * be null. The log text names the compat class and this lookup approach.
 */
package com.drasarex.streamy.accessibility

import android.view.accessibility.AccessibilityWindowInfo
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

internal class RootInActiveWindowTimingLogger(private val compat: AbsAccessibilityServiceCompat) :
    (Pair<Long, AccessibilityWindowInfo?>) -> AccessibilityWindowInfo? {

    override fun invoke(it: Pair<Long, AccessibilityWindowInfo?>): AccessibilityWindowInfo? {
        if(compat.useDebug()) {
            XLogger.i(
                "inter_common2403071700",
                "${compat.toStringByVeracityClass()}#getAccessibilityRootWindowInfos#rootInActiveWindow方案耗时 -> ${it.first}"
            )
        }
        // The window info is returned whether or not anything was logged, and a null value passes
        // through as null.
        return it.second
    }
}
