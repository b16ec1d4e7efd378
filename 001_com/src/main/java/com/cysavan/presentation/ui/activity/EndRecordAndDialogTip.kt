/*
 * Ends a recording as a suspend extension of the recording activity: each branch does its
 * IO-dispatcher work first, then its main-thread UI work, so the UI step sees the finished file
 * work.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.publiclib.toast.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 处理录制结束的逻辑 并给与用户提示 如果没有进入录制状态 直接给与toast提示
 */
internal suspend fun RecordingActivity.recordEndTip() {
    if (mRecordState == RecordingActivity.DELETING_STATE) {
        withContext(Dispatchers.IO) {
            recordEndIo()
        }
        withContext(Dispatchers.Main) {
            recordEndMain()
        }
    } else {
        // An empty path means no file was written, so the duration resets to 0 and only the
        // main-thread save step runs.
        if (mLocalVideoPath.isEmpty()) {
            recordTimeLong = 0
            ToastUtils.show(getString(R.string.video_recording_error))
            withContext(Dispatchers.Main) {
                recordSaveMain()
            }
        } else {
            ToastUtils.show(getString(R.string.video_record_end))
            DebugUtils.logI("record end:$mLocalVideoPath", 1)
            withContext(Dispatchers.IO) {
                recordSaveIo()
            }
            withContext(Dispatchers.Main) {
                recordSaveMain()
            }
        }
    }
}
