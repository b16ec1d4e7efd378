/*
 * Callable that closes the end save dialog, if present, and then stops video recording in the
 * activity.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.dialog.SaveRecordDialog

internal class DismissAndStopRecording(
    private val activity: RecordingActivity,
) : () -> Unit {
    override fun invoke() {
        activity.findViewById<SaveRecordDialog?>(R.id.endSaveDialog)?.cancelDilog()
        // Stopping runs even when no dialog view was found.
        activity.stopRecordingVideo()
    }
}
