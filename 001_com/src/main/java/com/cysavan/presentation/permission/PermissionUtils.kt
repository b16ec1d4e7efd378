/*
 * Checks and requests the permission the app needs to show floating content or start from the
 * background, posting the work to the activity's UI thread. MIUI devices go through BgStart's
 * start-permission request; all other devices use H100FloatPermissionManager.
 */
package com.cysavan.presentation.permission

import android.app.Activity
import com.hileia.common.utils.XLog
import com.cysavan.presentation.utils.H100FloatPermissionManager
import com.cysavan.publiclib.bgstart.impl.BgStart
import com.cysavan.publiclib.bgstart.utils.Miui

object PermissionUtils {

    private const val TAG = "PermissionUtils"



    fun checkFloatPermissions(activity: Activity) {

        activity.runOnUiThread {
            // This result is only logged and does not choose the branch below.
            val hasBgStartPermission = BgStart.getInstance().hasBgStartPermission(activity)

            XLog.e(TAG, "current permission: $hasBgStartPermission")

            when {
                Miui.isMIUI() -> {
                    checkMiuiPermission(activity)
                }

                else -> {
                    checkFloatPermission(activity)
                }
            }

        }
    }

    private fun checkMiuiPermission(activity: Activity) {
        // Requests permission with a listener built on the same activity.
        BgStart.getInstance().requestStartPermission(activity,
            CheckMiuiPermissionListener(activity),
            arrayOf("xiaomi"))
    }

    /**
     * Requests the permission only when checkPermission returns false, so an already granted
     * permission triggers no request.
     */
    fun checkFloatPermission(activity: Activity) {
        val hasPermission = H100FloatPermissionManager.getInstance().checkPermission(activity)
        if (!hasPermission) {
            H100FloatPermissionManager.getInstance().applyPermission(activity)
        }
    }

}
