/*
 * Voice-command action that pages the category choice dialog forward; nothing happens when the
 * dialog view is not found.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.dialog.EditChooseDialog

class StartRecordCategoryNextPage(private val activity: RecordingActivity) : () -> Unit {
    override fun invoke() {
        activity.findViewById<EditChooseDialog>(R.id.chooseDialog)?.run {
            nextPage()
        }
    }
}
