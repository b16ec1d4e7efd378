package com.cysavan.presentation.ui.activity

import androidx.lifecycle.whenResumed
import com.cysavan.hileia.R
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.publiclib.toast.ToastUtils

/**
 * The voice help of the record screen ([title]: the record it is about, for the log): once the screen
 * is resumed a toast names the words its hint bar takes now.
 */
internal suspend fun RecordingActivity.voiceHelp(title: String) {
    DebugUtils.logI("voiceHelp:$title", 1)
    lifecycle.whenResumed {
        val words = VoicesCommandViewLookup(this@voiceHelp)()?.voices?.joinToString("、") { it.command }
        if (!words.isNullOrEmpty()) ToastUtils.show(getString(R.string.voice_help, words))
    }
}
