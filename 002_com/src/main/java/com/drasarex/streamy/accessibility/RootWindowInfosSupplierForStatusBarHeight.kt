/*
 * Supplies root window infos for the status bar height process by asking the owner's compat again
 * on each call, and keeps no copy.
 */
package com.drasarex.streamy.accessibility

import android.view.accessibility.AccessibilityWindowInfo

internal class RootWindowInfosSupplierForStatusBarHeight(private val owner: AccessibilityEventProcessList) :
    () -> List<AccessibilityWindowInfo>? {
    override fun invoke(): List<AccessibilityWindowInfo>? = owner.compat.getAccessibilityRootWindowInfos()
}
