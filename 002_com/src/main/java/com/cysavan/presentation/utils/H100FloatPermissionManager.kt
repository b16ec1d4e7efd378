package com.cysavan.presentation.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.hileia.common.utils.XLog

/**
 * The permission to draw over other apps (the float window of a call, a ringing screen from the
 * background): checked, and asked for on the system's settings page.
 */
class H100FloatPermissionManager private constructor() {

    fun checkPermission(activity: Activity): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)

    fun applyPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        XLog.i(TAG, "applyPermission")
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}"))
        runCatching { activity.startActivity(intent) }.onFailure { XLog.e(TAG, "no overlay settings: ${it.message}") }
    }

    companion object {
        private const val TAG = "H100FloatPermission"
        private val manager by lazy { H100FloatPermissionManager() }

        @JvmStatic
        fun getInstance() = manager
    }
}
