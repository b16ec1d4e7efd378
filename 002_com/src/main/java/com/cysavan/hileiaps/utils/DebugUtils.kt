package com.cysavan.hileiaps.utils

import android.util.Log

/**
 * The SDK's debug log; level 1 is the call flow, level 2 the details.
 */
object DebugUtils {

    private const val TAG = "HiLeiaPS"

    fun logI(msg: String, level: Int = 1) {
        Log.i(TAG, "[$level] $msg")
    }

    fun loge(msg: String, level: Int = 1) {
        Log.e(TAG, "[$level] $msg")
    }
}
