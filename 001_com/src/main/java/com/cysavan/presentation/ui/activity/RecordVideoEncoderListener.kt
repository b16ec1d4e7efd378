/*
 * Encoder listener that logs each prepare and stop event and, once a video encoder stops, shows
 * the recording-end tip.
 */
package com.cysavan.presentation.ui.activity

import androidx.lifecycle.lifecycleScope
import com.hileia.common.utils.XLog
import com.cysavan.mediaengine.encoder.MediaEncoder
import com.cysavan.mediaengine.encoder.MediaVideoEncoder
import kotlinx.coroutines.launch

class RecordVideoEncoderListener(
    private val activity: RecordingActivity,
) : MediaEncoder.MediaEncoderListener {

    override fun onPrepared(encoder: MediaEncoder?) {
        XLog.i(activity.TAG, "video record onPrepared")
    }

    override fun onStopped(encoder: MediaEncoder?) {
        XLog.i(activity.TAG, "video record onStopped")
        // Other encoder types, and a null encoder, only log the stop.
        if (encoder is MediaVideoEncoder) {
            // The coroutine runs in the activity's lifecycle scope, so it is cancelled if the
            // activity is destroyed.
            activity.lifecycleScope.launch { activity.recordEndTip() }
        }
    }
}
