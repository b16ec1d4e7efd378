package com.cysavan.hileiaps.net.model

/**
 * A participant's avatar; [hasUpdate] is set once the contact's details have been fetched.
 */
data class AvatarEntity(
    val no: String,
    val hasUpdate: Boolean = false,
    val leiaID: String,
    val name: String? = null,
    val comment: String? = null,
    val avatar: String? = null,
    val bgColor: String? = null
)
