/*
 * Voice-command action whose invocation triggers the recording activity's quick mark.
 */
package com.cysavan.presentation.ui.activity

class CommonVoiceQuickMarkCommand(private val activity: RecordingActivity) : () -> Unit {

    override fun invoke() {
        activity.quickMark()
    }

}
