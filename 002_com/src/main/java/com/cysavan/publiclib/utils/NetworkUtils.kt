/*
 * Reports connectivity from the active network; no active network counts as disconnected.
 */
package com.cysavan.publiclib.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    @Suppress("DEPRECATION")
    fun isConnected(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null network info compares unequal to true, so it gives false.
        return cm.activeNetworkInfo?.isConnected == true
    }
}
