package com.cysavan.hileiaps.manager.data

/**
 * What a sent channel file's url holds: [text] is the file's path on the backend, from "/".
 */
data class SendFileEntity(val text: String = "")
