/*
 * Joins the call's media channel once camera permission is granted. It builds the back and front
 * camera engines and a screen-capture engine, registers them with CameraPlugin, and stores them on
 * the view model. It then looks up the session for the configured session id, stores its room id
 * as channelId, and enters that room with the caller's listeners, quality level and CBR flag. A
 * refused permission shows a toast and ends the call before any engine is created.
 */
package com.cysavan.presentation.ui.viewmodel

import androidx.fragment.app.FragmentActivity
import com.hileia.common.enginer.LeiaBoxEngine
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.mediaengine.MediaEngineHolder
import com.cysavan.mediaengine.api.IMediaEngine
import com.cysavan.mediaengine.engines.CameraPlugin
import com.cysavan.mediaengine.engines.NativeCameraEngine
import com.cysavan.mediaengine.engines.ScreenCaptureEngine
import com.cysavan.presentation.utils.PermissionUtil
import com.cysavan.publiclib.toast.ToastUtils
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.permissions.InlineRequestPermissionException
import com.cysavan.publiclib.utils.permissions.requestPermissionsForResult
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun InCallViewModel.enterChannelBlock(
    context: FragmentActivity,
    statusListener: IMediaEngine.ChannelStatusListener?,
    volumeListener: IMediaEngine.ChannelVolumeListener?,
    qualityLevel: Int,
    enableCBR: Boolean
) = coroutineScope {
    launch {
        //开启 摄像  权限
        try {
            // The request suspends until the user answers, so no engine is built while the answer
            // is pending.
            requestPermissionsForResult(context, *PermissionUtil.cameraPermission)
        } catch (e: InlineRequestPermissionException) {
            ToastUtils.show(LeiaBoxUtils.getContext().getString(R.string.label_camera_permission_refuse_hint))
            endCall()
            return@launch
        }

        try {
            //enterChannel获取引擎及接口
            backCamera = NativeCameraEngine(context, false)
            // The engines are registered before the channel is entered, so they are already in
            // place when the media engine starts.
            CameraPlugin.getInstance().registerCamera(backCamera)
            frontCamera = NativeCameraEngine(context, true)
            CameraPlugin.getInstance().registerCamera(frontCamera)

            screenCapture = ScreenCaptureEngine(context)
            CameraPlugin.getInstance().setScreenCapture(screenCapture);

            val session =
                LeiaBoxEngine.getInstance().callManager().getSessionById(HiLeiaPS.conferenceConfig.mSessionId)
            // If no session matches mSessionId, the channel is not entered and no listeners are
            // set, but the registered engines stay in place.
            session?.let {
                channelId = it.roomId
                DebugUtils.logI("enterChannel channelId:$channelId", 1)
                val arPath = LeiaBoxUtils.getSettingManager().getARDataDir()
                val userId = LeiaBoxEngine.getInstance().accountManager().userInfo.userID
                // Listeners are set before enterChannel, so they are already installed for any
                // status or volume callbacks the join produces.
                MediaEngineHolder.getInstance().setChannelListener(statusListener, volumeListener)
                MediaEngineHolder.getInstance()
                    .enterChannel(userId, channelId, qualityLevel, enableCBR, arPath)
            }
        } catch (e: InlineRequestPermissionException) {
            ToastUtils.show(LeiaBoxUtils.getContext().getString(R.string.label_camera_permission_refuse_hint))
            endCall()
        }
    }
}
