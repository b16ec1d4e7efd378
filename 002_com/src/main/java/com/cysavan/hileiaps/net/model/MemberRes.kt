package com.cysavan.hileiaps.net.model

/**
 * A conference member: [leiaID] its conference account, [memberID] its employee number.
 */
data class MemberRes(
    val leiaID: String = "",
    val memberID: String = "",
    val name: String = "",
    val memberName: String = ""
)
