/*
 * Tells whether the device runs MIUI, from a system property or from a Xiaomi maker or brand.
 */
package com.cysavan.publiclib.bgstart.utils

import android.annotation.SuppressLint
import android.os.Build

object Miui {

    /**
     * MIUI sets the ro.miui.ui.version.name system property; a Xiaomi brand counts too.
     */
    @JvmStatic
    fun isMIUI(): Boolean =
        !systemProperty("ro.miui.ui.version.name").isNullOrEmpty() ||
                Build.MANUFACTURER.equals("xiaomi", true) || Build.BRAND.equals("xiaomi", true)

    @SuppressLint("PrivateApi")
    private fun systemProperty(key: String): String? = kotlin.runCatching {
        // SystemProperties is hidden, so it is reached by reflection; any failure yields null,
        // which isMIUI treats like an unset property.
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, key) as String?
    }.getOrNull()
}
