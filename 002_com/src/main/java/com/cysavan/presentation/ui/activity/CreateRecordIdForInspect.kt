/*
 * Persists the given record via RecordDataUtils and writes the returned id into inspectRecord,
 * which must be non-null.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileiaps.database.entity.RecordEntity
import com.cysavan.hileiaps.database.utils.RecordDataUtils

internal suspend fun RecordingActivity.createRecordIdForInspect(record: RecordEntity) {
    val recordId = RecordDataUtils.createNewRecord(record)
    inspectRecord!!.id = recordId
}
