/*
 * Uploads the given record when online and otherwise shows the net_error toast; a null record is
 * ignored.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.hileiaps.database.entity.RecordEntity
import com.cysavan.hileiaps.upload.RetrofitUploadRequest
import com.cysavan.publiclib.toast.ToastUtils
import com.cysavan.publiclib.utils.NetworkUtils

internal fun RecordingActivity.uploadRecordIfConnected(record: RecordEntity?) {
    record?.let {
        if (NetworkUtils.isConnected(this)) {
            // The activity is passed as both the context and the owner of the subscription.
            RetrofitUploadRequest(this, it).subscribe(context = this, owner = this)
        } else {
            ToastUtils.show(getString(R.string.net_error))
        }
    }

}
