/*
 * Only when the video path is non-empty, removes that file and the stored record keyed by
 * inspectRecord's id.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileiaps.database.utils.RecordDataUtils
import com.cysavan.publiclib.utils.FileUtils

internal fun RecordingActivity.recordEndIo() {
    // 删除掉整条巡检记录和视频
    if (mLocalVideoPath.isNotEmpty()) {
        FileUtils.deleteFile(mLocalVideoPath)
        inspectRecord?.let {
            RecordDataUtils.deleteByRecordId(it.id)
        }
    }
}
