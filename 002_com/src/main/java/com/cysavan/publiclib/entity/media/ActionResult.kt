package com.cysavan.publiclib.entity.media

/**
 * The outcome of a channel operation, posted to LiveDataBus "channel_operation_result".
 */
class ActionResult {

    enum class ACTION_TYPE {
        ZOOM, FOCUS, REMOTE_CONTROL, TRANSFER_HOST
    }

    lateinit var type: ACTION_TYPE

    /** The text shown in the in-call message list. */
    var description: String? = null
}
