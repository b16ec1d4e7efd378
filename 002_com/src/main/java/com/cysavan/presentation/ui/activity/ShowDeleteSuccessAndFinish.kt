package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.publiclib.toast.ToastUtils

private fun RecordingActivity.showDeleteSuccessAndFinish() {
    ToastUtils.show(getString(R.string.delete_success))

    setMRecordState(1)
    // Back navigation happens only for a pending quit; the flag is cleared first.
    if (isQuiting) {
        isQuiting = false
        onBackPressed()
    }
}
