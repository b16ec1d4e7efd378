/*
 * Callable with no arguments that closes the end save dialog, if the layout has one, then resumes
 * recording.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.dialog.SaveRecordDialog

internal class DismissAndResumeRecording(
    private val activity: RecordingActivity,
) : () -> Unit {
    override fun invoke() {
        // The safe call skips closing when the dialog view is not found.
        activity.findViewById<SaveRecordDialog?>(R.id.endSaveDialog)?.cancelDilog()
        activity.resumeRecordingVideo()
    }
}
