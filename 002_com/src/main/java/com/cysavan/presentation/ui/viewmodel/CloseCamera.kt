/*
 * Turns off the local user's camera during a call. It first asks for camera permission, and a
 * refusal shows a toast and ends the call. Otherwise it asks the current session to switch the
 * user's camera off and reports the result through setCameraStatus. Because the work is launched
 * inside coroutineScope, the suspend call returns only after that launched job finishes.
 */
package com.cysavan.presentation.ui.viewmodel

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.hileia.common.enginer.LeiaBoxEngine
import com.cysavan.hileia.R
import com.cysavan.mediaengine.MediaEngineHolder
import com.cysavan.presentation.Constants
import com.cysavan.presentation.utils.PermissionUtil
import com.cysavan.publiclib.toast.ToastUtils
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.permissions.InlineRequestPermissionException
import com.cysavan.publiclib.utils.permissions.requestPermissionsForResult
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun InCallViewModel.closeCameraBlock(activity: FragmentActivity) = coroutineScope {
    launch {

        try {
            // This suspends until the permission answer comes back. A refusal arrives as
            // InlineRequestPermissionException, so nothing below runs and the camera is left as it
            // was.
            requestPermissionsForResult(activity, *PermissionUtil.cameraPermission)
        } catch (e: InlineRequestPermissionException) {
            ToastUtils.show(LeiaBoxUtils.getContext().getString(R.string.label_camera_permission_refuse_hint))
            endCall()
            return@launch
        }

        try {
            val selfUserId = LeiaBoxEngine.getInstance().accountManager().userInfo.userID
            LeiaBoxEngine.getInstance().callManager().curCallSession?.apply {
                val retCode = switchCamera(selfUserId, false)
                // Only a zero return code closes the device camera; any other code leaves it open
                // but is still reported below.
                if (retCode == 0) {
                    MediaEngineHolder.getInstance().closeCamera()
                }

                // The bundle carries the session's return code with status false, so observers of
                // setCameraStatus see the attempted off state and whether it worked.
                val bundle = Bundle()
                bundle.putInt(Constants.MEDIA_CONTROL_RETCODE, retCode)
                bundle.putBoolean(Constants.MEDIA_CONTROL_STATUS, false)
                setCameraStatus(bundle)
            }
        } catch (e: InlineRequestPermissionException) {
            ToastUtils.show(LeiaBoxUtils.getContext().getString(R.string.label_camera_permission_refuse_hint))
            endCall()
        }
    }
}
