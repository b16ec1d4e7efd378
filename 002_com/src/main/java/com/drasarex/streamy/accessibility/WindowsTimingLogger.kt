/*
 * Unwraps a timed getWindows lookup and logs the elapsed milliseconds under a fixed tag when the
 * compat's debug flag is on. The log text names the compat class and the getWindows approach, so
 * its timing can be told apart from the other lookups that share the tag.
 */
package com.drasarex.streamy.accessibility

import android.view.accessibility.AccessibilityWindowInfo
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

internal class WindowsTimingLogger(private val compat: AbsAccessibilityServiceCompat) :
    (Pair<Long, List<AccessibilityWindowInfo>>) -> List<AccessibilityWindowInfo> {

    override fun invoke(
        it: Pair<Long, List<AccessibilityWindowInfo>>
    ): List<AccessibilityWindowInfo> {
        if(compat.useDebug()) {
            XLogger.i(
                "inter_common2403071700",
                "${compat.toStringByVeracityClass()}#getAccessibilityRootWindowInfos#super.getWindows()方案耗时 -> ${it.first}"
            )
        }
        // The window list is returned unchanged whether or not the debug log was written.
        return it.second
    }

}
