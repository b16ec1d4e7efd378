package com.cysavan.hileiaps.manager.data

import com.cysavan.hileiaps.net.model.MemberRes

/**
 * A conference's details from the backend: its members and their IM identities.
 */
data class PSConferenceModel(
    val members: List<MemberRes> = emptyList(),
    val selfMessageList: List<SelfMessage> = emptyList()
)

/** A member's IM account and the nickname shown for it. */
data class SelfMessage(val imUserID: String = "", val nickName: String = "")
