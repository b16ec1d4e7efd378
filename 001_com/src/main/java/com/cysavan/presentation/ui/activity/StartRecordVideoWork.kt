package com.cysavan.presentation.ui.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StartRecordVideoWork(private val activity: RecordingActivity) {

    suspend fun run() {
        // The main-thread start runs only after the IO step returns.
        withContext(Dispatchers.IO) {
            recordVideoInBackground(activity)
        }
        withContext(Dispatchers.Main) {
            startRecordingOnMain(activity)
        }
    }
}

/**
 * The record about to be recorded gets its id in the local database.
 */
private suspend fun recordVideoInBackground(activity: RecordingActivity) {
    activity.inspectRecord?.let { activity.createRecordIdForInspect(it) }
}

/**
 * The camera's frames start going into the record's video file.
 */
private fun startRecordingOnMain(activity: RecordingActivity) = activity.startRecordVideo()
