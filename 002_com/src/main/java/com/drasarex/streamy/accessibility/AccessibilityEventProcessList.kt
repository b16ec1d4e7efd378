/*
 * Builds the ordered list of event processes for an accessibility service compat object. The list
 * joins whatever the compat itself supplies with four built-in annotation processes. Each built-in
 * process gets this list as its owner, so its debug flag comes from the same compat. Each also
 * gets a supplier bound to this list, which reads root window infos from that compat only when the
 * supplier is called.
 */
package com.drasarex.streamy.accessibility

import com.drasarex.streamy.accessibility.process.AbsAccessibilityEventProcess
import com.drasarex.streamy.accessibility.process.annotation.AbsAnnotationEventProcess

internal class AccessibilityEventProcessList(
    val compat: AbsAccessibilityServiceCompat
) : () -> List<AbsAccessibilityEventProcess> {
    /**
     * Every call builds new process and supplier instances, so callers should not expect identity
     * to hold between two results.
     */
    override fun invoke(): List<AbsAccessibilityEventProcess> {

        val serviceProcesses =
            compat.getAccessibilityEventProcessBy()

        // The four processes share one compat and differ only in their base class and their
        // supplier object.
        val annotationProcesses: Set<AbsAnnotationEventProcess> =
                setOf(
                    ImmShownStateEventProcess(
                        this,
                        compat,
                        RootWindowInfosSupplierForImmShownState(this)
                    ),
                    StatusBarHeightEventProcess(
                        this,
                        compat,
                        RootWindowInfosSupplierForStatusBarHeight(this)
                    ),
                    TopComponentActivityEventProcess(
                        this,
                        compat,
                        RootWindowInfosSupplierForTopComponentActivity(this)
                    ),
                    TopComponentPackageEventProcess(
                        this,
                        compat,
                        RootWindowInfosSupplierForTopComponentPackage(this)
                    ),
                )

        // The service's own processes first, then the built-in annotation processes.
        return listOf<Iterable<AbsAccessibilityEventProcess>>(serviceProcesses, annotationProcesses).flatten()
    }
}
