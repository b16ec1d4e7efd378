package com.cysavan.presentation.ui.activity

private fun RecordingActivity.finishRecordDeletion() {
    setMRecordState(1)

    // Only a pending quit triggers back navigation; the flag is cleared first.
    if (isQuiting) {
        isQuiting = false
        onBackPressed()
    }
}
