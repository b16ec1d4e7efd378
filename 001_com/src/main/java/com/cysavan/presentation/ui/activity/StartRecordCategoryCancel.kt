/*
 * Voice-command action that dismisses the category choice dialog, if present, and restores the
 * common voice commands even when no dialog is found.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.dialog.EditChooseDialog

class StartRecordCategoryCancel(private val activity: RecordingActivity) : () -> Unit {
    override fun invoke() {
        activity.findViewById<EditChooseDialog>(R.id.chooseDialog)?.run {
            cancelDilog()
        }
        activity.addVoiceCommands(activity.commonVoiceCommand())
    }
}
