/*
 * Voice-command action that closes the category choice dialog when one is on screen and always
 * re-registers the common voice commands.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.dialog.EditChooseDialog

class StartRecordCategoryCancelCopy(private val activity: RecordingActivity) : () -> Unit {
    override fun invoke() {
        activity.findViewById<EditChooseDialog>(R.id.chooseDialog)?.run {
            cancelDilog()
        }
        activity.addVoiceCommands(activity.commonVoiceCommand())
    }
}
