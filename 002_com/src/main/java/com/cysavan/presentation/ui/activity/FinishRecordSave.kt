/*
 * Resets to SETUP_STATE, then completes a pending quit via onBackPressed.
 */
package com.cysavan.presentation.ui.activity

internal fun RecordingActivity.recordSaveMain() {
    mRecordState = RecordingActivity.SETUP_STATE

    if (isQuiting) {
        isQuiting = false
        onBackPressed()
    }
}
