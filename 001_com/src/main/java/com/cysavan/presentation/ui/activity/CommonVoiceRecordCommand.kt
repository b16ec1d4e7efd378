/*
 * Voice-command action that starts or ends recording based on the phrase it was built with; any
 * phrase other than the begin-record string opens the end-record dialog.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R

class CommonVoiceRecordCommand(private val recordCommand: String, private val activity: RecordingActivity) : () -> Unit {
    override fun invoke() {
        if (recordCommand == activity.getString(R.string.bretha_begin_record)) {
            activity.tripRecord()
        } else {
            activity.voiceEndRecordShowDialog()
        }
    }
}
