/*
 * Flattens a per-display sparse array of window lists into a plain list, following the array's
 * index order, which is ascending key order. Null values are dropped by mapNotNull, so the result
 * can be shorter than the array, and an empty array gives an empty list.
 */
package com.drasarex.streamy.accessibility

import android.util.SparseArray
import android.view.accessibility.AccessibilityWindowInfo

internal object DisplayWindowListsMapper :
    (SparseArray<List<AccessibilityWindowInfo>>) -> List<List<AccessibilityWindowInfo>> {

    override fun invoke(
        windowsOnAllDisplays: SparseArray<List<AccessibilityWindowInfo>>
    ): List<List<AccessibilityWindowInfo>> =
        (0 until windowsOnAllDisplays.size()).mapNotNull { index: Int ->
            windowsOnAllDisplays.valueAt(index)
        }
}
