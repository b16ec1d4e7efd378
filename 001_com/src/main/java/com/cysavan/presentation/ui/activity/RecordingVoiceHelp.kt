package com.cysavan.presentation.ui.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.whenCreated
import androidx.lifecycle.whenResumed
import com.cysavan.hileia.R
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.publiclib.toast.ToastUtils
import kotlinx.coroutines.delay

/**
 * The voice help of the record screen ([title]: the record it is about, for the log): once the screen
 * is resumed a toast names the words its hint bar takes now. With [untilRecordEnded] it then waits,
 * while [lifecycle] lasts, for a recording to start and end, and runs [onDone]: the end-of-recording
 * choices.
 */
internal suspend fun RecordingActivity.voiceHelp(
    title: String,
    lifecycle: Lifecycle = this.lifecycle,
    untilRecordEnded: Boolean = false,
    onDone: () -> Unit = {}
) {
    DebugUtils.logI("voiceHelp:$title", 1)
    lifecycle.whenResumed {
        val words = VoicesCommandViewLookup(this@voiceHelp)()?.voices?.joinToString("、") { it.command }
        if (!words.isNullOrEmpty()) ToastUtils.show(getString(R.string.voice_help, words))
    }
    if (!untilRecordEnded) return
    lifecycle.whenCreated {
        val surfaceCallback = mViewModel.getSurfaceCallback(this@voiceHelp)
        while (!surfaceCallback.isRecording) delay(HELP_POLL_MS)
        while (surfaceCallback.isRecording) delay(HELP_POLL_MS)
        onDone()
    }
}

private const val HELP_POLL_MS = 500L
