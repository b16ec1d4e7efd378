package com.cysavan.presentation.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

/**
 * Tells its listener when the network comes or goes: connected or not, and the type, 1 mobile, 2 Wi-Fi,
 * 0 any other.
 */
@Suppress("DEPRECATION")
class NetworkBroadReceiver : BroadcastReceiver() {

    private var connectListener: ((isConnect: Boolean, connectType: Int) -> Unit)? = null

    fun setConnectListener(listener: (isConnect: Boolean, connectType: Int) -> Unit) {
        connectListener = listener
    }

    fun registerNetworkReceiver(context: Context) {
        context.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun unregisterNetworkReceiver(context: Context) {
        runCatching { context.unregisterReceiver(this) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ConnectivityManager.CONNECTIVITY_ACTION) return
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        val isConnect = info?.isConnected == true
        val type = if (isConnect) info!!.type else intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1)
        val connectType = when (type) {
            ConnectivityManager.TYPE_MOBILE -> 1
            ConnectivityManager.TYPE_WIFI -> 2
            else -> 0
        }
        connectListener?.invoke(isConnect, connectType)
    }
}
