/*
 * Voice-command action whose invocation runs the recording activity's back handling.
 */
package com.cysavan.presentation.ui.activity

class CommonVoiceBackCommand(private val activity: RecordingActivity) : () -> Unit {
    override fun invoke() {
        activity.onBackClick()
    }
}
