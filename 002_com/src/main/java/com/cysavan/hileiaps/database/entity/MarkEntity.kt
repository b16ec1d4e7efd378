package com.cysavan.hileiaps.database.entity

/**
 * A mark on a record's video at [tick] seconds: type "vr-point" (a quick mark) or "vr-text".
 */
class MarkEntity {
    var markedRecordId: Long = 0
    var title: String = ""
    var type: String = ""
    var description: String = ""
    var clientTime: String = ""
    var creater: String? = null
    var createrName: String? = null
    var token: String? = null
    var tick: Long = 0
}
