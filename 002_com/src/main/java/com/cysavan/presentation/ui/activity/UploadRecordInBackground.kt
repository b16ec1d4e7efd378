/*
 * Marks the record for uploadId as queued, logs its video path, then uploads it on the main
 * dispatcher.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileiaps.database.utils.RecordDataUtils
import com.cysavan.hileiaps.utils.DebugUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun RecordingActivity.uploadRecordInBackground(uploadId: Long) {
    val record = RecordDataUtils.getRecordById(uploadId)
    RecordDataUtils.updateRecordStatus(record, RecordDataUtils.STATUS_QUEUED)
    DebugUtils.logI("uploadRecord:${record?.localVideoFilePath}", 1)
    // 在主线程中更新 UI，包括网络请求
    withContext(Dispatchers.Main) {
        // A null lookup result still reaches here and is then ignored by uploadRecordIfConnected.
        uploadRecordIfConnected(record)
    }
}
