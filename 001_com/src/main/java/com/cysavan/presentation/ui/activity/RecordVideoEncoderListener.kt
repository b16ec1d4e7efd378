package com.cysavan.presentation.ui.activity

import com.hileia.common.utils.XLog
import com.cysavan.mediaengine.encoder.MediaEncoder
import com.cysavan.mediaengine.encoder.MediaVideoEncoder

class RecordVideoEncoderListener(
    private val activity: RecordingActivity,
) : MediaEncoder.MediaEncoderListener {

    override fun onPrepared(encoder: MediaEncoder?) {
        XLog.i(activity.TAG, "video record onPrepared")
    }

    override fun onStopped(encoder: MediaEncoder?) {
        XLog.i(activity.TAG, "video record onStopped")
        // Only the video encoder's stop ends the recording and shows the tip; other encoders only
        // log.
        if (encoder is MediaVideoEncoder) {
            activity.endRecordAndDialogTip()
        }
    }
}
