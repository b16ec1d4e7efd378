package com.cysavan.hileiaps.manager.core

import com.cysavan.hileiaps.utils.DebugUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells the host how a call went and what a scan found. The host reads [reported] (oldest first); each entry is
 * the event's name followed by its arguments, e.g. ["callStateCancelled", "123", 1].
 */
object EventManager {

    val reported: MutableList<List<Any?>> = CopyOnWriteArrayList()

    private fun report(vararg event: Any?) {
        DebugUtils.logI("EventManager -> ${event.joinToString()}", 1)
        reported.add(event.toList())
    }

    fun callStateCancelled(conferenceId: String, reason: Int) = report("callStateCancelled", conferenceId, reason)

    fun callStateDeclined(conferenceId: String, employeeNo: String, reason: Int) =
        report("callStateDeclined", conferenceId, employeeNo, reason)

    fun callStateFinished(conferenceId: String) = report("callStateFinished", conferenceId)

    fun callStateStopped(conferenceId: String, reason: Int) = report("callStateStopped", conferenceId, reason)

    fun qrCodeResult(result: String) = report("qrCodeResult", result)
}
