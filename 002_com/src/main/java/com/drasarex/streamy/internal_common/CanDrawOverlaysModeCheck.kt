/*
 * True only for the app-op modes MODE_ALLOWED and MODE_IGNORED; every other mode gives false.
 */
package com.drasarex.streamy.internal_common

import android.app.AppOpsManager.MODE_ALLOWED
import android.app.AppOpsManager.MODE_IGNORED

internal val canDrawOverlaysModeCheck: (Int) -> Boolean = {
    listOf(MODE_ALLOWED, MODE_IGNORED).any { mode -> mode == it }
}
