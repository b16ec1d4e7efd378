package com.cysavan.hileiaps.net.model

/**
 * One conference tag. A tag set by voice fills the first group, a sent file the second;
 * [spanDuration] and [beginTime] are "HH:mm:ss" from the conference start.
 */
data class TagEntity(
    val tagName: String? = null,
    val targetName: String? = null,
    val curUserID: String? = null,
    val curUserName: String? = null,
    val timeStamp: String? = null,
    val spanDuration: String? = null,
    val extendField: String? = null,
    val streamCode: String? = null,
    val beginTime: String? = null,
    val target: String? = null,
    val operationId: String? = null,
    val operationName: String? = null,
    val createTime: String? = null,
    val extra: String? = null,
    val token: String? = null
)
