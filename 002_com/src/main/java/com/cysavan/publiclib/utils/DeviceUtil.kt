package com.cysavan.publiclib.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.WindowManager

object DeviceUtil {

    /**
     * Shows or hides the status bar of the activity's window.
     */
    @Suppress("DEPRECATION")
    fun switchStatusBar(activity: Activity, show: Boolean) {
        if (show) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * True when the url opens one of this app's own activities (a VIEW intent filter of its
     * manifest matches its scheme and host).
     */
    fun schemeValid(ctx: Context, url: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(ctx.packageName)
        return ctx.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }
}
