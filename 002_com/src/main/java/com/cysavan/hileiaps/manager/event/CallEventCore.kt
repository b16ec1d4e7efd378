package com.cysavan.hileiaps.manager.event

import com.cysavan.hileiaps.utils.DebugUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells the host why a call could not go on; the host reads [failures] (oldest first).
 */
object CallEventCore {

    val failures: MutableList<String> = CopyOnWriteArrayList()

    fun sendFailMessage(message: String) {
        DebugUtils.loge("CallEventCore -> $message", 1)
        failures.add(message)
    }
}
