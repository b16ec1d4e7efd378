/*
 * Resets the stored record statuses and then starts the media upload service on the main thread.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileiaps.database.utils.RecordDataUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StartUploadServiceWork(private val activity: RecordingActivity) {
    suspend fun run() {
        // This runs in the caller's coroutine context and finishes before the service is started.
        RecordDataUtils.resumeAllStatus()
        withContext(Dispatchers.Main) {
            activity.startMediaUploadService()
        }
    }
}
