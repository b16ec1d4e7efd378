package com.cysavan.presentation.ui.activity

import com.hileia.common.utils.XLog
import com.cysavan.hileiaps.database.utils.RecordDataUtils
import com.cysavan.presentation.utils.VideoUtils

internal fun RecordingActivity.recordSaveIo() {
    var millis = VideoUtils.getDuration(mLocalVideoPath)
    XLog.i(TAG, "path：%s Duration：%d", mLocalVideoPath, millis)
    // A zero duration from the file falls back to the timer, e.g. recordTimeLong 90000 (ms) is
    // saved as 90.
    if (millis == 0L) {
        millis = recordTimeLong
    }
    inspectRecord = RecordDataUtils.endRecord(inspectRecord, millis / 1000)
    val uploadId = RecordDataUtils.saveRecordFile(inspectRecord, mLocalVideoPath)
    recordTimeLong = 0
    uploadRecord(uploadId)
}
