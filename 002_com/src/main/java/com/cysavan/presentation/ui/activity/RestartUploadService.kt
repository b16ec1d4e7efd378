/*
 * Restarts RecordUploadService in the foreground.
 */
package com.cysavan.presentation.ui.activity

import android.content.Intent
import androidx.core.content.ContextCompat
import com.cysavan.hileiaps.service.RecordUploadService

internal fun RecordingActivity.startMediaUploadService() {
    val intent = Intent(this, RecordUploadService::class.java)
    // Any running instance is stopped before the start call, so an active service is restarted.
    stopService(intent)
    ContextCompat.startForegroundService(this, intent)
}
