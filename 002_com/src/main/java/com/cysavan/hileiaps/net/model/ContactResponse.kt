package com.cysavan.hileiaps.net.model

/**
 * A person by employee number: [avatar] is an image URL or a text for a text avatar on [bgColor].
 */
data class ContactResponse(
    val no: String = "",
    val name: String? = null,
    val comment: String? = null,
    val avatar: String? = null,
    val bgColor: String? = null
)
