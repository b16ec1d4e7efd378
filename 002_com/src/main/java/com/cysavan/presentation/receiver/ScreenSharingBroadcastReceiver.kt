package com.cysavan.presentation.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * The screen-sharing service's reports (started, failed with its error code, cancelled by the user,
 * stopped), handed to a listener.
 */
class ScreenSharingBroadcastReceiver : BroadcastReceiver() {

    interface OnScreenSharingStatusListener {
        fun onStarted()
        fun onError(err: Int)
        fun onStopped()
        fun onCancelled()
    }

    private var listener: OnScreenSharingStatusListener? = null

    fun setScreenSharingListener(listener: OnScreenSharingStatusListener) {
        this.listener = listener
    }

    fun registerScreenSharingReceiver(context: Context) {
        val filter = IntentFilter()
        listOf(ACTION_START, ACTION_ERROR, ACTION_CANCEL, ACTION_STOP).forEach { filter.addAction(it) }
        context.registerReceiver(this, filter)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_START -> listener?.onStarted()
            ACTION_ERROR -> listener?.onError(intent.getIntExtra("errorCode", -1))
            ACTION_CANCEL -> listener?.onCancelled()
            ACTION_STOP -> listener?.onStopped()
        }
    }

    companion object {
        const val ACTION_START = "com.cysavan.hileia.action.START_SCREENSHARING"
        const val ACTION_ERROR = "com.cysavan.hileia.action.SCREENSHARING_ERROR"
        const val ACTION_CANCEL = "com.cysavan.hileia.action.SCREENSHARING_CANCEL"
        const val ACTION_STOP = "com.cysavan.hileia.action.STOP_SCREENSHARING"
    }
}
