/*
 * Starts the camera preview when the activity starts, unless recording is already running. Once
 * camera permissions are granted, it either opens the camera from scratch or reopens the existing
 * engine with the saved call resolution and reattaches the frame listener. It then marks the state
 * as set up; a permission denial ends in a toast.
 */
package com.cysavan.presentation.ui.activity

import android.graphics.SurfaceTexture
import com.cysavan.hileia.R
import com.cysavan.presentation.utils.PermissionUtil
import com.cysavan.publiclib.storage.SettingShared
import com.cysavan.publiclib.toast.ToastUtils
import com.cysavan.publiclib.utils.permissions.InlineRequestPermissionException
import com.cysavan.publiclib.utils.permissions.requestPermissionsForResult

internal suspend fun RecordingActivity.startCameraOnStart() {
    try {
        /**** 在没有进行录制的时候让相机开始工作 ****/
        if (mViewModel.getSurfaceCallback(this).isRecording) return
        requestPermissionsForResult(this, *PermissionUtil.cameraPermission)
        if (cameraEngine == null) openCamera()
        else {
            cameraEngine?.openCamera(SettingShared.getCallResolution(this), SurfaceTexture(-1))
            cameraEngine?.setOnNewFrameListener(mViewModel.onFrameListener)
        }
        mRecordState = RecordingActivity.SETUP_STATE
    } catch (e: InlineRequestPermissionException) {
        ToastUtils.show(R.string.permission_denied)
    }
}
