package com.cysavan.hileiaps.net.model

/**
 * A conference: [id] its room id, [creater] the creator's employee number, [startTime]
 * "yyyy-MM-dd HH:mm:ss", [autoAnswer] "1" when invitees answer by themselves.
 */
data class ConferenceRes(
    val id: String = "",
    val creater: String = "",
    val startTime: String? = null,
    val autoAnswer: String = "0",
    val members: ArrayList<MemberRes> = arrayListOf()
)
