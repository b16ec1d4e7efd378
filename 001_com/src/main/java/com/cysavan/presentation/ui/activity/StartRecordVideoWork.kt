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
