/*
 * Deletes the stored record matching inspectRecord's id and does nothing when inspectRecord is
 * null.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileiaps.database.utils.RecordDataUtils

private fun RecordingActivity.deleteInspectRecordIfPresent() {
    inspectRecord?.let {
        RecordDataUtils.deleteByRecordId(it.id)
    }
}
