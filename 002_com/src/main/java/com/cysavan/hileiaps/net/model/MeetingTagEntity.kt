package com.cysavan.hileiaps.net.model

/**
 * The tags taken during one conference, kept as JSON in the settings.
 */
data class MeetingTagEntity(
    val targetEntity: TargetEntity = TargetEntity(),
    val tags: ArrayList<TagEntity> = arrayListOf()
)
