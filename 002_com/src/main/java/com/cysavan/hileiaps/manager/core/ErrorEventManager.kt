package com.cysavan.hileiaps.manager.core

import androidx.annotation.StringRes
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.publiclib.utils.LeiaBoxUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells the host about failures, as code and message; the host reads [reported] (oldest first).
 */
object ErrorEventManager {

    val reported: MutableList<Pair<Int, String>> = CopyOnWriteArrayList()

    fun sendErrorMessage(code: Int, message: String) {
        DebugUtils.loge("ErrorEventManager -> $code|$message", 1)
        reported.add(code to message)
    }

    fun sendErrorMessage(code: Int, @StringRes msgRes: Int) =
        sendErrorMessage(code, LeiaBoxUtils.getContext().getString(msgRes))
}
