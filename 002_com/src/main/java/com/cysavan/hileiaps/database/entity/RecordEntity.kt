package com.cysavan.hileiaps.database.entity

/**
 * An inspection video record; [status] is one of RecordDataUtils' STATUS_ numbers, [duration] in
 * seconds.
 */
class RecordEntity {
    var id: Long = 0
    var title: String = ""
    var category: String = ""
    var creater: String? = null
    var createrName: String? = null
    var startTimeLong: Long = 0
    var startTime: String = ""
    var duration: Long = 0
    var localVideoFilePath: String? = null
    var markCount: Int = 0
    var status: Int = 0
}
