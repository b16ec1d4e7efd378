/*
 * Adapts the IMM shown state annotation process so that it takes its debug flag from the compat of
 * its owning process list. The compat and the window supplier go straight to the base class, and
 * only the owner is kept here.
 */
package com.drasarex.streamy.accessibility

import android.view.accessibility.AccessibilityWindowInfo
import com.drasarex.streamy.accessibility.process.annotation.ImmShownStateAnnotationEventProcess

class ImmShownStateEventProcess internal constructor(
    private val owner: AccessibilityEventProcessList,
    compat: AbsAccessibilityServiceCompat,
    rootWindowInfosSupplier: () -> List<AccessibilityWindowInfo>?
) : ImmShownStateAnnotationEventProcess(compat, rootWindowInfosSupplier) {
    override fun useDebug(): Boolean {
        return owner.compat.useDebug()
    }
}
