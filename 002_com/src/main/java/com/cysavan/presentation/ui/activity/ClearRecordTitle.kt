/*
 * Empties the activity's recordTitle, discarding any title previously entered.
 */
package com.cysavan.presentation.ui.activity

private fun RecordingActivity.clearRecordTitle() {
    recordTitle = ""
}
