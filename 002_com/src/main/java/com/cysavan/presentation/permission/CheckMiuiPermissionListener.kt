/*
 * Routes every outcome of the background-start permission request (granted, cancelled or denied)
 * to the same floating-window permission check on this activity, logging which outcome arrived.
 */
package com.cysavan.presentation.permission

import android.app.Activity
import com.hileia.common.utils.XLog
import com.cysavan.publiclib.bgstart.api.PermissionListener

class CheckMiuiPermissionListener(private val activity: Activity) : PermissionListener {

    override fun onGranted() {
        XLog.i("PermissionUtils", "BgStart onGranted")
        PermissionUtils.checkFloatPermission(activity)
    }

    override fun cancel() {
        XLog.e("PermissionUtils", "BgStart cancel")
        PermissionUtils.checkFloatPermission(activity)
    }

    override fun onDenied() {
        XLog.e("PermissionUtils", "BgStart onDenied")
        PermissionUtils.checkFloatPermission(activity)
    }

}
