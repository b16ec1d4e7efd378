/*
 * Turns screen-sharing broadcast events into a toast plus a switchScreenSharing call for the local
 * user id. A start switches sharing on. Error, stop and cancel switch it off.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.presentation.receiver.ScreenSharingBroadcastReceiver
import com.cysavan.publiclib.toast.ToastUtils

class ScreenSharingStatusListener(private val activity: CallingActivity) :
    ScreenSharingBroadcastReceiver.OnScreenSharingStatusListener {

    override fun onStarted() {
        ToastUtils.show(activity.getString(R.string.label_start_screenshare))
        activity.mViewModel.switchScreenSharing(
            true,
            HiLeiaPS.conferenceConfig.selfUserId
        )
    }

    /**
     * Error and cancel also call stopScreenSharing on the activity before switching off, while a
     * normal stop only switches the state off.
     */
    override fun onError(err: Int) {
        ToastUtils.show(activity.getString(R.string.label_error_screenshare))
        activity.stopScreenSharing()
        activity.mViewModel.switchScreenSharing(
            false,
            HiLeiaPS.conferenceConfig.selfUserId
        )
    }

    override fun onStopped() {
        ToastUtils.show(activity.getString(R.string.label_stop_screenshare))
        activity.mViewModel.switchScreenSharing(
            false,
            HiLeiaPS.conferenceConfig.selfUserId
        )
    }

    override fun onCancelled() {
        ToastUtils.show(activity.getString(R.string.label_cancel_screenshare))
        activity.stopScreenSharing()
        activity.mViewModel.switchScreenSharing(
            false,
            HiLeiaPS.conferenceConfig.selfUserId
        )
    }
}
