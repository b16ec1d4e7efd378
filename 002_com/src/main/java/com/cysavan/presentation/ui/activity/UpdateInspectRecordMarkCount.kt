/*
 * Writes the current markCount onto inspectRecord through RecordDataUtils.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileiaps.database.utils.RecordDataUtils

private fun RecordingActivity.updateInspectRecordMarkCount() {
    RecordDataUtils.updateMarkCount(inspectRecord,markCount)
}
