/*
 * Confirms the chosen recording category: it closes the dialog and starts recording with the
 * chosen content, using an empty string when the dialog or choice is missing. It then registers
 * voice commands keyed to the end-record phrase.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.dialog.EditChooseDialog

class StartRecordCategorySure(private val activity: RecordingActivity) : () -> Unit {
    override fun invoke() {
        activity.findViewById<EditChooseDialog>(R.id.chooseDialog)?.run {
            cancelDilog()
        }
        activity.findViewById<EditChooseDialog>(R.id.chooseDialog)?.choseContent.run {
            activity.sureStartRecord(this ?: "")
        }
        activity.addVoiceCommands(activity.commonVoiceCommand(activity.getString(R.string.bretha_end_record)))
    }
}
