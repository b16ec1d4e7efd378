/*
 * Reports whether the screen is off by inverting PowerManager's interactive state.
 */
package com.drasarex.streamy.internal_common

import android.os.Build
import android.os.PowerManager

internal val isScreenOffCheck: (PowerManager) -> Boolean = check@ { powerManager ->
    val isScreenOff = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        !powerManager.isInteractive
    } else {
        // Before KITKAT_WATCH, only the deprecated isScreenOn is available.
        @Suppress("DEPRECATION")
        !powerManager.isScreenOn
    }
    return@check isScreenOff
}
