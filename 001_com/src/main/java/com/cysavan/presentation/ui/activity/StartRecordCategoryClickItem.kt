/*
 * Voice-command action that selects the item at its stored index in the category choice dialog; it
 * does nothing without the dialog.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.dialog.EditChooseDialog

class StartRecordCategoryClickItem(private val activity: RecordingActivity, private val index: Int) : () -> Unit {
    override fun invoke() {
        activity.findViewById<EditChooseDialog>(R.id.chooseDialog)?.run {
            clickItem(index)
        }
    }
}
