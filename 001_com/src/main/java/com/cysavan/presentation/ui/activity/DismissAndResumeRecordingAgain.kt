/*
 * Callable that cancels the end save dialog when the layout contains it and then resumes video
 * recording.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.dialog.SaveRecordDialog

internal class DismissAndResumeRecordingAgain(
    private val activity: RecordingActivity,
) : () -> Unit {
    override fun invoke() {
        activity.findViewById<SaveRecordDialog?>(R.id.endSaveDialog)?.cancelDilog()
        // Resuming happens whether or not a dialog was found.
        activity.resumeRecordingVideo()
    }
}
