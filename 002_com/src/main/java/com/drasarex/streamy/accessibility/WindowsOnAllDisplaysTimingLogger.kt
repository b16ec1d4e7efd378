/*
 * Unwraps a timed all-displays window lookup and logs the elapsed milliseconds under a fixed tag
 * when the compat's debug flag is on. The log text names the compat class and the
 * getWindowsOnAllDisplays approach, so its timing can be told apart from the other lookups, which
 * log under the same tag.
 */
package com.drasarex.streamy.accessibility

import android.util.SparseArray
import android.view.accessibility.AccessibilityWindowInfo
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

internal class WindowsOnAllDisplaysTimingLogger(private val compat: AbsAccessibilityServiceCompat) :
    (Pair<Long, SparseArray<List<AccessibilityWindowInfo>>>) -> SparseArray<List<AccessibilityWindowInfo>> {

    override fun invoke(
        it: Pair<Long, SparseArray<List<AccessibilityWindowInfo>>>
    ): SparseArray<List<AccessibilityWindowInfo>> {
        if(compat.useDebug()) {
            XLogger.i(
                "inter_common2403071700",
                "${compat.toStringByVeracityClass()}#getAccessibilityRootWindowInfos#super.getWindowsOnAllDisplays()方案耗时 -> ${it.first}"
            )
        }
        // The sparse array is returned as it is either way, and its type matches what
        // DisplayWindowListsMapper takes for flattening.
        return it.second
    }
}
