package com.cysavan.presentation.ui.viewmodel

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.hileia.common.entity.proto.EntityOuterClass.Entity.CooperationType
import com.hileia.common.entity.proto.Sync
import com.cysavan.hileia.R
import com.cysavan.hileiaps.net.api.apiService
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.mediaengine.MediaEngineHolder
import com.cysavan.mediaengine.api.ICameraEngine
import com.cysavan.mediaengine.engines.CameraPlugin
import com.cysavan.presentation.Constants
import com.cysavan.presentation.utils.PermissionUtil
import com.cysavan.publiclib.toast.ToastUtils
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.permissions.InlineRequestPermissionException
import com.cysavan.publiclib.utils.permissions.requestPermissionsForResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withContext

/*
 * The work behind InCallViewModel's methods: each runs in the coroutine its method launched and talks to
 * the conference engine's current session (nothing happens without one), the media engine and the
 * status channels of LiveDataBus.
 */

private val session get() = LeiaBoxUtils.getCallManager().curCallSession

private val selfUserId: String get() = LeiaBoxUtils.getAccountManager().userInfo.userID

private val CAMERA_HINT = R.string.label_camera_permission_refuse_hint

/**
 * Strokes, marks and their erase/clear go to the session one at a time, in the order they were made:
 * each member's board must end up as it was drawn.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal val boardRelay = Dispatchers.IO.limitedParallelism(1)

internal suspend fun sendFileBlock(path: String) = withContext(Dispatchers.IO) { session?.sendFile(path, 2) }

internal suspend fun sendBoardImageFileBlock(path: String) = withContext(Dispatchers.IO) { session?.sendFile(path, 1) }

/**
 * Starts a cooperation mode of this client on [beCtrlId], or ends the running one; the change comes back
 * to every member as channel_cooperation_mode_change. It runs on its caller's thread, one of the io threads.
 */
private fun switchCooperationOnIo(type: CooperationType, beCtrlId: String) {
    val retCode = session?.switchCooperation(type, beCtrlId, "")
    DebugUtils.logI("switchCooperation $type beCtrlId:$beCtrlId retCode:$retCode", 1)
}

private suspend fun switchCooperation(type: CooperationType, beCtrlId: String) =
    withContext(Dispatchers.IO) { switchCooperationOnIo(type, beCtrlId) }

internal suspend fun switchMarkBlock(onOff: Boolean, id: String) =
    switchCooperation(if (onOff) CooperationType.RealTimeAnnotation else CooperationType.Normal, id)

internal fun switchSlamOnIo(onOff: Boolean, id: String) =
    switchCooperationOnIo(if (onOff) CooperationType.SlamAnnotation else CooperationType.Normal, id)

/**
 * A freeze needs no more than the user to freeze; [context] is the caller's and not needed here.
 */
internal suspend fun switchFreezeBlock(onOff: Boolean, @Suppress("UNUSED_PARAMETER") context: Context, id: String) =
    switchCooperation(if (onOff) CooperationType.Freeze else CooperationType.Normal, id)

internal suspend fun switchBoardBlock(onOff: Boolean) =
    switchCooperation(if (onOff) CooperationType.WhiteBoard else CooperationType.Normal, "")

internal suspend fun switchScreenSharingBlock(onOff: Boolean, id: String) =
    switchCooperation(if (onOff) CooperationType.ScreenShare else CooperationType.Normal, id)

internal suspend fun markBlock(mark: Sync.CSync.SyncMarkNotify) = withContext(boardRelay) { session?.mark(mark) }

internal suspend fun slamMarkBlock(mark: Sync.CSync.SlamMarkNotify) = withContext(boardRelay) { session?.slamMark(mark) }

/**
 * Asks for [permissions]; a refusal shows [hint] and ends the call, as entering the channel does.
 */
private suspend fun granted(activity: FragmentActivity, vm: InCallViewModel, hint: Int, vararg permissions: String): Boolean = try {
    requestPermissionsForResult(activity, *permissions)
    true
} catch (e: InlineRequestPermissionException) {
    ToastUtils.show(LeiaBoxUtils.getContext().getString(hint))
    vm.endCall()
    false
}

private fun status(retCode: Int, isOpen: Boolean) = Bundle().apply {
    putInt(Constants.MEDIA_CONTROL_RETCODE, retCode)
    putBoolean(Constants.MEDIA_CONTROL_STATUS, isOpen)
}

/**
 * Opens the selected camera; [needSend] first tells the session, and the camera opens only when it agrees.
 * The result goes to camera_state either way.
 */
internal suspend fun openCameraBlock(
    needPermission: Boolean, activity: FragmentActivity, needSend: Boolean, qualityLevel: Int, vm: InCallViewModel
) {
    if (needPermission && !granted(activity, vm, CAMERA_HINT, *PermissionUtil.cameraPermission)) return
    val engine = MediaEngineHolder.getInstance().cameraEngine ?: CameraPlugin.getInstance().nextCameraEngine(false)
        ?: return vm.setCameraStatus(status(-1, true))
    val retCode = if (needSend) session?.switchCamera(selfUserId, true) ?: return else 0
    if (retCode == 0) MediaEngineHolder.getInstance().openCamera(qualityLevel, engine)
    vm.setCameraStatus(status(retCode, true))
}

/**
 * Opens [engine] again as it was before (back from the float window), without telling the session.
 */
internal suspend fun restoreCameraBlock(activity: FragmentActivity, qualityLevel: Int, engine: ICameraEngine, vm: InCallViewModel) {
    if (!granted(activity, vm, CAMERA_HINT, *PermissionUtil.cameraPermission)) return
    MediaEngineHolder.getInstance().openCamera(qualityLevel, engine)
    vm.setCameraStatus(status(0, true))
}

/**
 * Opens or closes the mic ([needSend]: in the session, which the other members hear by); the result goes
 * to mic_state.
 */
internal suspend fun switchMicBlock(activity: FragmentActivity, needSend: Boolean, onOff: Boolean, vm: InCallViewModel) {
    if (onOff && !granted(activity, vm, R.string.permission_denied, *PermissionUtil.recordAudioPermission)) return
    val retCode = if (needSend) withContext(Dispatchers.IO) { session?.switchMic(selfUserId, onOff) } ?: return else 0
    vm.setMicStatus(status(retCode, onOff))
}

internal fun handleZoomBlock(engine: ICameraEngine, ratio: Float) = engine.handleZoom(ratio)

internal fun handleFocusBlock(engine: ICameraEngine, x: Int, y: Int, callback: ICameraEngine.FocusCallback) =
    engine.handleFocus(x, y, callback)

internal fun checkConferenceStateRequest(conferenceId: String, employeeNo: String) =
    apiService.checkConferenceState(conferenceId, employeeNo)
