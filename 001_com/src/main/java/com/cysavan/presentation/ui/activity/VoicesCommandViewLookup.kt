/*
 * Callable that finds the voice command view in the activity's layout, or returns null when it is
 * absent.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.voice.VoicesCommandView

internal class VoicesCommandViewLookup(
    private val activity: RecordingActivity,
) : () -> VoicesCommandView? {
    override fun invoke(): VoicesCommandView? = activity.findViewById<VoicesCommandView?>(R.id.vcv)
}
