/*
 * Voice-command action that clicks the stored index in the on-screen category choice dialog, doing
 * nothing when that view is missing.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.dialog.EditChooseDialog

class StartRecordCategoryClickItemByIndex(private val activity: RecordingActivity, private val index: Int) : () -> Unit {
    override fun invoke() {
        activity.findViewById<EditChooseDialog>(R.id.chooseDialog)?.run {
            clickItem(index)
        }
    }
}
