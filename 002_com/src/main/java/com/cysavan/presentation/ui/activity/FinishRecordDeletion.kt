package com.cysavan.presentation.ui.activity

internal fun RecordingActivity.recordSaveMain() {
    mRecordState = 1

    // Only a pending quit triggers back navigation; the flag is cleared first.
    if (isQuiting) {
        isQuiting = false
        onBackPressed()
    }
}
