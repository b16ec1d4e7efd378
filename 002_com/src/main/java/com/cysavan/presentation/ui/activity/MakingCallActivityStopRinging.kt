package com.cysavan.presentation.ui.activity

internal fun MakingCallActivity.stopRingingAfterFinish() {
    // Uses the default argument of stopRingAndVibrate
    stopRingAndVibrate()
}
