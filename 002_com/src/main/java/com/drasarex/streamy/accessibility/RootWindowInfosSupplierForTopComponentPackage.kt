/*
 * Supplies root window infos for the top component package process by asking the owner's compat
 * again on each call, and stores nothing itself.
 */
package com.drasarex.streamy.accessibility

import android.view.accessibility.AccessibilityWindowInfo

internal class RootWindowInfosSupplierForTopComponentPackage(private val owner: AccessibilityEventProcessList) :
    () -> List<AccessibilityWindowInfo>? {
    override fun invoke(): List<AccessibilityWindowInfo>? {
        return owner.compat.getAccessibilityRootWindowInfos()
    }
}
