/*
 * Shows the delete-success toast, resets to SETUP_STATE and completes a pending quit via
 * onBackPressed.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.publiclib.toast.ToastUtils

internal fun RecordingActivity.recordEndMain() {
    ToastUtils.show(getString(R.string.delete_success))

    mRecordState = RecordingActivity.SETUP_STATE
    if (isQuiting) {
        isQuiting = false
        onBackPressed()
    }
}
