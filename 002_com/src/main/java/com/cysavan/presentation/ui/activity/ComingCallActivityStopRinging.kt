/*
 * Stops the incoming call's ring and vibration, passing true to stopRingAndVibrate.
 */
package com.cysavan.presentation.ui.activity

internal fun ComingCallActivity.stopRingingAfterFinish() {
    stopRingAndVibrate(true)
}
