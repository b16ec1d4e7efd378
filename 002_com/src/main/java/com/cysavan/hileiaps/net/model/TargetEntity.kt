/*
 * What a conference's tags refer to: session id, host name, start time.
 */
package com.cysavan.hileiaps.net.model

data class TargetEntity(
    val sessionID: String = "",
    val hostName: String? = null,
    val startTime: String? = null
)
