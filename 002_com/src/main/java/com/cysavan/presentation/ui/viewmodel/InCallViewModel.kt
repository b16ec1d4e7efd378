/*
 * Drives a call from the calling screen: it starts, joins, invites into and hangs up calls through
 * LeiaBoxEngine's call manager, and stores the resulting session id and room id in HiLeiaPS, where
 * later methods read them back. Mic, speaker, camera and screen sharing are switched first on the
 * current call session and then on the local MediaEngineHolder; results are posted as Bundles on
 * LiveDataBus keys that the UI observes. Drawing and sync actions run their suspend helpers in
 * viewModelScope, while camera, mic and channel entry launch in a new Main-thread CoroutineScope
 * that is not tied to this view model. The init methods install the media engine and view into the
 * holders that the channel, camera and speaker calls then use.
 */
package com.cysavan.presentation.ui.viewmodel

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.hileia.common.enginer.LeiaBoxEngine
import com.hileia.common.entity.proto.EntityOuterClass
import com.hileia.common.entity.proto.Enums
import com.hileia.common.entity.proto.Sync
import com.hileia.common.utils.XLog
import com.cysavan.hileiaps.extensions.hiLeiaPSGlobalExceptionHandler
import com.cysavan.hileiaps.extensions.hiLeiaPSGlobalScope
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.data.UpdateUiState
import com.cysavan.hileiaps.net.model.MemberRes
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.hileiaps.utils.requestObservable
import com.cysavan.mediaengine.MediaEngineHolder
import com.cysavan.mediaengine.MediaViewHolder
import com.cysavan.mediaengine.api.ICameraEngine
import com.cysavan.mediaengine.api.IMediaEngine
import com.cysavan.mediaengine.api.IMediaView
import com.cysavan.mediaengine.engines.CameraPlugin
import com.cysavan.mediaengine.engines.ScreenCaptureEngine
import com.cysavan.mediaengine.entity.EngineConfigInfo
import com.cysavan.mediaengine.leiartcimpl.LeiaRtcMediaEngine
import com.cysavan.mediaengine.leiartcimpl.LeiaRtcViewManager
import com.cysavan.presentation.Constants
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.publiclib.entity.reqresult.CtrlResult
import com.cysavan.publiclib.livedatabus.LiveDataBus
import com.cysavan.publiclib.storage.SettingShared
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.liveData.EventMutableLiveData
import io.reactivex.disposables.CompositeDisposable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class InCallViewModel : ViewModel() {
    /**
     * Passed as the session source to both call and join; nothing in this class reassigns it.
     */
    private var mSource = Enums.SessionSource.SESSION_MULTI
    
    /**
     * Callee list for startCall; it is filled only by initMakingView from the launching Bundle.
     */
    private val sCalledUserIds: ArrayList<String> = ArrayList()
    
    val TAG: String = javaClass.simpleName
    
    /**
     * Holds the Rx request started by checkConferenceState so that onCleared can dispose it and no
     * result is posted after the view model ends.
     */
    private val compositeDisposable = CompositeDisposable()
    
    /**
     * Private backing for memberList; checkConferenceState posts one success or failure state into
     * it per request.
     */
    private val memberListLiveData = EventMutableLiveData<UpdateUiState<ArrayList<MemberRes>>>()
    /**
     * leaveChannel unregisters backCamera and frontCamera from CameraPlugin even when they are
     * null, but unregisters usbCamera only when it is set.
     */
    var backCamera: ICameraEngine? = null
    var frontCamera: ICameraEngine? = null
    private var usbCamera: ICameraEngine? = null
    var screenCapture: ScreenCaptureEngine? = null
    var channelId: String = ""

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.clear()
    }

    /**
     * [bundle] 包含有的参数 retCode 和 isOpen
     */
    fun setCameraStatus(bundle: Bundle) {
        // Observers must use the exact key "camera_state"; postValue lets this be called from a
        // non-main thread.
        LiveDataBus.get("camera_state").postValue(bundle)
    }

    /**
     * [bundle] 包含有的参数 retCode 和 isOpen
     */
    fun setSpeakerStatus(bundle: Bundle) {
        LiveDataBus.get("speaker_state").postValue(bundle)
    }

    /**
     * [bundle] 包含有的参数 retCode 和 isOpen
     */
    fun setMicStatus(bundle: Bundle) {
        LiveDataBus.get("mic_state").postValue(bundle)
    }

    /**
     * Posts a control-request result to the "ctrl_data" key, using the same bus as the media
     * status methods.
     */
    fun setCtrlLiveData(ctrlResult: CtrlResult<String>) {
        LiveDataBus.get("ctrl_data").postValue(ctrlResult)
    }

    fun startCall(){
        // sCalledUserIds must already be filled by initMakingView, otherwise the call is placed
        // with an empty callee array.
        DebugUtils.logI("startCall 呼叫人Id:${sCalledUserIds.toTypedArray().contentToString()}", 1)
        // The session id returned by call is stored first, because the room lookup on the next
        // line reads it back; if no session is found for that id, conferenceId becomes an empty
        // string.
        HiLeiaPS.conferenceConfig.mSessionId =  LeiaBoxEngine.getInstance().callManager().call(mSource,"",sCalledUserIds.toTypedArray())
        HiLeiaPS.conferenceId = LeiaBoxEngine.getInstance().callManager().getSessionById(HiLeiaPS.conferenceConfig.mSessionId)?.roomId ?: ""
        DebugUtils.logI("startCall end mSessionId:${HiLeiaPS.conferenceConfig.mSessionId}", 1)
    }

    fun endCall(){
        // An empty session id means no call was started or joined, so hangup is skipped; the
        // stored id is not cleared afterwards.
        if(HiLeiaPS.conferenceConfig.mSessionId.isNotEmpty()){
            DebugUtils.logI("endCall mSessionId:${HiLeiaPS.conferenceConfig.mSessionId}", 1)
            LeiaBoxEngine.getInstance().callManager().hangup(HiLeiaPS.conferenceConfig.mSessionId)
        }
    }

    fun inviteUsers(userIds: ArrayList<String>){
        // Reading userIds[0] throws on an empty list, so invite is never reached in that case.
        DebugUtils.logI("邀请加入 inviteUser的第一个:${userIds[0]}", 1)
        LeiaBoxEngine.getInstance().callManager().invite(HiLeiaPS.conferenceConfig.mSessionId, userIds.toTypedArray())
    }

    fun joinCall(roomId:String,roomKey:Int){
        DebugUtils.logI("joinCall roomId:$roomId,roomKey:$roomKey", 1)
        // conferenceId is set to the requested room before join runs, so it holds that room even
        // if the join does not succeed.
        HiLeiaPS.conferenceId = roomId
        HiLeiaPS.conferenceConfig.mSessionId =  LeiaBoxEngine.getInstance().callManager().join(mSource,"",roomId,roomKey,false)
    }

    fun sendFile(path:String) {
        // viewModelScope cancels the upload block when the view model is cleared.
        viewModelScope.launch {
            sendFileBlock(path)
        }
    }

    fun sendBoardImageFile(path: String) {
        viewModelScope.launch {
            sendBoardImageFileBlock(path)
        }
    }

    /**
     * Restores the devices after entering a call, without notifying the session (needSend is
     * false); a false flag leaves that device as it is instead of switching it off.
     */
    fun syncMediaStates(activity: FragmentActivity,isOpenMic:Boolean,isOpenSpeaker:Boolean,isOpenCamera:Boolean) {
        if(isOpenMic) {
            switchMic(activity,isOpenMic,false)
        }
        if(isOpenSpeaker) {
            switchSpeaker(isOpenSpeaker,false)
        }
        if(isOpenCamera) {
            var resolution = HiLeiaPS.conferenceConfig.callResolution
            // Only levels 0 to 2 are accepted; for example, a stored callResolution of -1 or 3
            // falls back to the resolution kept in SettingShared.
            if(resolution < 0 || resolution >= 3){
                resolution = SettingShared.getCallResolution(LeiaBoxUtils.getContext()) // 视频分辨率
            }
            openCamera(activity,resolution,false)
        }
    }

    /**
     * This and the following sync helpers run in viewModelScope, so a pending block is cancelled
     * when the screen's view model is cleared.
     */
    fun switchMark(onOff: Boolean, id: String) {
        viewModelScope.launch {
            switchMarkBlock(onOff, id)
        }
    }

    fun switchSlam(onOff: Boolean, id: String) {
        viewModelScope.launch {
            switchSlamBlock(onOff, id)
        }
    }

    fun switchFreeze(context: Context, onOff: Boolean, id: String) {
        viewModelScope.launch {
            switchFreezeBlock(onOff, context, id)
        }
    }

    fun switchBoard(onOff: Boolean) {
        viewModelScope.launch {
            switchBoardBlock(onOff)
        }
    }

    fun mark(markNotify: Sync.CSync.SyncMarkNotify) {
        viewModelScope.launch {
            markBlock(markNotify)
        }
    }

    fun slamMark(slamMarkNotify: Sync.CSync.SlamMarkNotify) {
        viewModelScope.launch {
            slamMarkBlock(slamMarkNotify)
        }
    }

    //web端多选框（标签、框选等）的同步
    fun drawData(dataWebNotify: Sync.CSync.DrawDataWebNotify) {
        viewModelScope.launch {
            drawDataBlock(dataWebNotify)
        }
    }

    fun eraseData() {
        viewModelScope.launch {
            eraseDataBlock()
        }
    }

    fun clearData() {
        viewModelScope.launch {
            clearDataBlock()
        }
    }

    /**
     * A new Main-thread scope is used, so the camera block keeps running even if the view model is
     * cleared; needPermission defaults to true.
     */
    fun openCamera(activity: FragmentActivity, qualityLevel: Int, needSend:Boolean, needPermission:Boolean = true) {
        DebugUtils.logI("openCamera needSend:$needSend", 1)
        CoroutineScope(Dispatchers.Main).launch {
            openCameraBlock(needPermission,activity, needSend, qualityLevel, this@InCallViewModel)
        }
    }

    /**
     * Same detached Main scope as openCamera; it reopens the camera with the engine supplied by
     * the caller.
     */
    fun restoreCamera(activity: FragmentActivity,qualityLevel: Int,engine: ICameraEngine) {
        DebugUtils.logI("restoreCamera ", 1)
        CoroutineScope(Dispatchers.Main).launch {
            restoreCameraBlock(activity, qualityLevel,engine ,this@InCallViewModel)
        }
    }

    /**
     * Goes straight to the holder on the calling thread, with no permission step and no session
     * notification.
     */
    fun openCamera(qualityLevel: Int, engine: ICameraEngine) {
        DebugUtils.logI("openCamera ", 1)
        MediaEngineHolder.getInstance().openCamera(qualityLevel, engine)
    }

    /**
     * Launched in the same detached Main scope as the other camera calls.
     */
    fun closeCamera(activity: FragmentActivity) {
        CoroutineScope(Dispatchers.Main).launch {
            closeCameraBlock(activity)
        }
    }

    fun reverseCamera(qualityLevel: Int) {
        MediaEngineHolder.getInstance().reverseCamera(qualityLevel)
    }

    /**
     * Returns null when no camera is active; handleZoom and handleFocus then return without doing
     * anything.
     */
    private fun getCameraEngine(): ICameraEngine? {
        return MediaEngineHolder.getInstance().cameraEngine
    }

    /**
     * The mic block runs in a detached Main scope; needSend decides whether the session is told
     * about the change.
     */
    fun switchMic(activity: FragmentActivity,onOff: Boolean,needSend:Boolean) {
        DebugUtils.logI("switchMic needSend:$needSend", 1)
        CoroutineScope(Dispatchers.Main).launch {
            switchMicBlock(activity,needSend, onOff, this@InCallViewModel)
        }
    }

    fun switchSpeaker(onOff: Boolean,needSend: Boolean) {
        DebugUtils.logI("switchSpeaker needSend:$needSend", 1)
        // With needSend, the session is asked first and the local speaker changes only when it
        // returns 0, but the status Bundle carries the return code either way; with no current
        // session nothing is posted.
        if(needSend) {
            val userId: String = LeiaBoxEngine.getInstance().accountManager().userInfo.userID
            val session = LeiaBoxEngine.getInstance().callManager().curCallSession
            if (session != null) {
                val retCode = session.switchSpeaker(userId, onOff)
                if (retCode == 0) {
                    // muteSpeaker takes the inverse flag: onOff true gives muteSpeaker(false),
                    // which turns the speaker on.
                    MediaEngineHolder.getInstance().mediaEngine.muteSpeaker(!onOff)
                }
                val data = Bundle()
                data.putInt(Constants.MEDIA_CONTROL_RETCODE, retCode)
                data.putBoolean(Constants.MEDIA_CONTROL_STATUS, onOff)
                this.setSpeakerStatus(data)
            }
        } else {
            // Local-only path: the speaker changes at once and success (code 0) is reported
            // without asking the session.
            MediaEngineHolder.getInstance().mediaEngine.muteSpeaker(!onOff)
            val data = Bundle()
            data.putInt(Constants.MEDIA_CONTROL_RETCODE, 0)
            data.putBoolean(Constants.MEDIA_CONTROL_STATUS, onOff)
            this.setSpeakerStatus(data)
        }
    }

    /**
     * Waits for zoomBlock, so the result is the zoom request's code (0 with no session).
     */
    fun zoom(userId: String, ratio: Int): Int {
        // IntRef lets the suspend block write its result back, and runBlocking holds the caller's
        // thread until zoomBlock finishes.
        val res = Ref.IntRef()
        runBlocking(Dispatchers.Default) {
            zoomBlock(res, userId, ratio)
        }
        return res.element
    }

    fun focus(x: Int, y: Int, userId: String): Int {
        // Stays 0 when there is no current session; otherwise it is the session's focus return
        // code.
        var res = 0
        val session = LeiaBoxEngine.getInstance().callManager().curCallSession
        if (session != null) {
            res = session.focus(userId, x, y)
        }
        return res
    }

    fun processCameraZoom(notify: Sync.CSync.CameraZoomNotify) {
        // Zoom is applied only while CallingActivity allows focusing and only when the
        // notification targets this user.
        if (CallingActivity.isCanFocus && notify.toUserId
                .equals(LeiaBoxEngine.getInstance().accountManager().userInfo.userID)
        ) {
            XLog.i(TAG, "handleZoom ratio = %s", notify.zoom)
            handleZoom(notify.zoom)
        }
    }


    fun handleZoom(ratio: Float) {
        XLog.i(TAG, "handleZoom ratio: $ratio")
        // Without an active camera engine, no coroutine is launched.
        val cameraEngine = getCameraEngine() ?: return
        viewModelScope.launch {
            handleZoomBlock(cameraEngine, ratio)
        }
    }

    fun handleFocus(x: Int, y: Int, callback: ICameraEngine.FocusCallback) {
        XLog.i(TAG, "handleFocus x = %s; y = %s", x, y)
        // Without an active camera engine, the callback is never invoked.
        val cameraEngine = getCameraEngine() ?: return
        viewModelScope.launch {
            handleFocusBlock(cameraEngine, x, y, callback)
        }
    }

    fun enterChannel(
        context: FragmentActivity,
        qualityLevel: Int, enableCBR: Boolean,
        statusListener: IMediaEngine.ChannelStatusListener,
        volumeListener: IMediaEngine.ChannelVolumeListener
    ) {
        XLog.i(TAG, "enterChannel")
        // Joins the media channel in a detached Main scope, passing the status and volume
        // listeners and the quality and CBR settings.
        CoroutineScope(Dispatchers.Main).launch {
            enterChannelBlock(
                context,
                statusListener,
                volumeListener,
                qualityLevel,
                enableCBR
            )
        }
    }

    /**
     * Stops screen capture and the view's channel, closes the camera and unregisters the cameras,
     * then detaches the channel listeners before the engine itself leaves the channel.
     */
    fun leaveChannel(){
        XLog.i(TAG, "leaveChannel")
        screenCapture?.release()
        MediaViewHolder.getInstance().leaveChannel()
        MediaEngineHolder.getInstance().closeCamera()
        CameraPlugin.getInstance().unRegisterCamera(backCamera)
        CameraPlugin.getInstance().unRegisterCamera(frontCamera)
        if (usbCamera != null) {
            CameraPlugin.getInstance().unRegisterCamera(usbCamera)
        }
        MediaEngineHolder.getInstance().setChannelListener(null, null)
        MediaEngineHolder.getInstance().leaveChannel()
    }

    /**
     * Orders the session's channel users by user ID as strings and returns this user's position,
     * e.g. users c, a, b with self b sort to a, b, c and give 1. The result is -1 if self is not
     * listed and 0 when no session matches the stored id.
     */
    val myIndexInChannel: Int get() {
        var myIndex = 0
        val callSession = LeiaBoxEngine.getInstance().callManager().getSessionById(HiLeiaPS.conferenceConfig.mSessionId)
        if(callSession != null) {
            val myId = LeiaBoxEngine.getInstance().accountManager().userInfo.userID
            val channelUserArrayList = callSession.channelUserData.channelUserArrayList
            val userIdList = channelUserArrayList.map {
                it.userID
            }
            val sortList = userIdList.sorted()
            myIndex = sortList.indexOf(myId)
        }
        return myIndex
    }

    /**
     * Saves the SLAM scene of [beCtrlId] when it runs on this device ([userId]): SLAM stops and its marks
     * stay where they are (leaving the mode drops them).
     */
    suspend fun saveSlamScene(beCtrlId: String, userId: String) = withContext(Dispatchers.IO) {
        saveSlamSceneOnIo(beCtrlId, userId)
    }

    /**
     * Does nothing unless the controlled user is this device's user; it does not switch threads
     * itself, so saveSlamScene is the IO-thread entry.
     */
    fun saveSlamSceneOnIo(beCtrlId: String, userId: String) {
        if (beCtrlId == userId) MediaEngineHolder.getInstance().stopSlam(true)
    }

    /**
     * Reads the id stored by startCall or joinCall, which is an empty string before either has
     * run.
     */
    val sessionId: String get() {
        return HiLeiaPS.conferenceConfig.mSessionId
    }

    /**
     * The safe call makes this a no-op when no media engine has been installed.
     */
    fun pauseChannel() {
        MediaEngineHolder.getInstance().mediaEngine?.pauseChannel()
    }

    fun resumeChannel() {
        MediaEngineHolder.getInstance().mediaEngine?.resumeChannel()
    }

    /**
     * A null Bundle keeps the previous callee list, while a Bundle without the id list still
     * clears it, because clear runs before the list is read.
     */
    fun initMakingView(bundle: Bundle?) {
        XLog.i(TAG, "setCallerBundle: ")
        bundle?.let {
            sCalledUserIds.clear()
            val userIds = it.getStringArrayList(Constants.INTENT_EXTRA_PARAM_CALL_ID_LIST)
            userIds?.forEach { userId ->
                sCalledUserIds.add(userId)
            }
        }
    }

    val memberList: EventMutableLiveData<UpdateUiState<ArrayList<MemberRes>>> get() {
        return memberListLiveData
    }
    
    /**
     * A successful but null response posts nothing; a failure posts a state carrying the error
     * message.
     */
    fun checkConferenceState(conferenceId: String, employeeNo: String) {
        compositeDisposable.add(requestObservable({ checkConferenceStateRequest(conferenceId, employeeNo) }, {
            if (it != null) {
                val uiState = UpdateUiState(isSuccess = true, memberList = it.conference.members)
                memberListLiveData.postValue(uiState)
            }
        }, {
            val uiState = UpdateUiState<ArrayList<MemberRes>>(isSuccess = false, errorMsg = it.errorMsg)
            memberListLiveData.postValue(uiState)
        }))
    }

    /**
     * Builds the engine from the account's stored media configuration rather than from a call
     * session.
     */
    fun initMediaEngineWithLocalConfig(context:Context) {
        XLog.i(TAG,"initMediaEngineWithLocalConfig")
        val userId: String = HiLeiaPS.conferenceConfig.selfUserId
        val local = LeiaBoxUtils.getAccountManager().mediaEngineConfigInfo
        setUpMediaEngine(context, userId, local)
    }

    /**
     * Uses the current session's media configuration; when there is no session, nothing is set up.
     */
    fun initMediaEngineWithSessionConfig(context: Context) {
        XLog.i(TAG,"initMediaEngineWithSessionConfig")
        val callSession = LeiaBoxEngine.getInstance().callManager().curCallSession
        callSession?.let {
            val userId: String = HiLeiaPS.conferenceConfig.selfUserId
            val config = it.mediaEngineConfigInfo
            setUpMediaEngine(context, userId, config);
        }
    }

    /**
     * Only mediaType 3 builds an engine, a view and a config. For any other type all three stay
     * null, so the holders keep their previous engine and view, while the context and volume below
     * are still applied.
     */
    private fun setUpMediaEngine(context: Context?, userId: String, config: EntityOuterClass.Entity.MediaEngineConfigInfo) {
        XLog.i(TAG, "setUpMediaEngine userId=%s", userId)
        var engine: IMediaEngine? = null
        var view: IMediaView? = null
        var engineConfigInfo: EngineConfigInfo? = null

        if (config.mediaType == 3) {//leiartc
            engine = LeiaRtcMediaEngine(context, HiLeiaPS.sDKConfig.aecOnOff)
            view = LeiaRtcViewManager(context, userId)
            engineConfigInfo = EngineConfigInfo(3)
            engineConfigInfo.appKey = config.leiartc.appKey
            engineConfigInfo.appSecret = config.leiartc.appId
            engineConfigInfo.serverAddressCount = config.leiartc.serverAddressCount
            engineConfigInfo.serverAddressList = config.leiartc.serverAddressList
            val settingManager = LeiaBoxUtils.getSettingManager()
            engineConfigInfo.logPath = settingManager.leiartcLogPath
        }
        
        XLog.i(TAG,"setUpMediaEngine mediaType:" + config.mediaType)
        engineConfigInfo?.rootPath = LeiaBoxUtils.getSettingManager().rootDir

        // The old engine is destroyed before the new one is stored and initialised with the config
        // built above.
        if (engine != null) {
            val oldEngine = MediaEngineHolder.getInstance().mediaEngine
            oldEngine?.destroy()
            MediaEngineHolder.getInstance().setMediaEngine(engine)
            MediaEngineHolder.getInstance().mediaEngine.init(engineConfigInfo)
            XLog.i(TAG, "setUpMediaEngine mediaEngine init finish version: %s", engine.version)
        }
        // The old view's child views are removed before it is replaced and the new view is
        // initialised.
        if (view != null) {
            val oldView = MediaViewHolder.getInstance().mediaView
            oldView?.removeAllView()
            MediaViewHolder.getInstance().mediaView = view
            MediaViewHolder.getInstance().mediaView.init()
            XLog.i(TAG, "setUpMediaEngine mediaView init finish")
        }
        // The holder always receives the context from LeiaBoxUtils, not the context argument, and
        // the volume is applied to whichever engine the holder now holds.
        MediaEngineHolder.getInstance().setContext(LeiaBoxUtils.getContext())
        MediaEngineHolder.getInstance().mediaEngine?.adjustPlaybackSignalVolume(HiLeiaPS.sDKConfig.volume)
    }

    fun releaseMediaEngine() {
        XLog.i(TAG,"releaseMediaEngine")
        // Runs in the global scope with its exception handler, so it outlives this view model and
        // returns before the engine is destroyed.
        hiLeiaPSGlobalScope.launch(hiLeiaPSGlobalExceptionHandler) {
            destroyMediaEngine()
        }
    }

    private fun destroyMediaEngine() {
        MediaEngineHolder.getInstance().destroy()
    }


    fun switchScreenSharing(onOff: Boolean, id: String) {
        viewModelScope.launch {
            switchScreenSharingBlock(onOff, id)
        }
    }

    /**
     * Posts the screen-share result on the "screen_share_state" key, in the same Bundle format as
     * the camera and speaker results.
     */
    private fun setScreenShareStatus(bundle: Bundle) {
        LiveDataBus.get("screen_share_state").postValue(bundle)
    }

    /**
     * Screen sharing is reported to the session through switchCamera for the local user; capture
     * starts or stops only when that call returns 0. The posted status is the requested state
     * along with its return code, and nothing is posted when there is no current session.
     */
    fun switchScreenSharingEngine(qualityLevel: Int, onOff: Boolean) {
        val session = LeiaBoxUtils.getCallManager().curCallSession
        if (session != null) {
            if (onOff) {
                val retCode = session.switchCamera(HiLeiaPS.conferenceConfig.selfUserId, true)
                if (retCode == 0) {
                    MediaEngineHolder.getInstance()
                        .startScreenCapture(
                            qualityLevel,
                            CameraPlugin.getInstance().getScreenCapture()
                        )
                }
                val data = Bundle()
                data.putInt(Constants.MEDIA_CONTROL_RETCODE, retCode)
                data.putBoolean(Constants.MEDIA_CONTROL_STATUS, true)
                this.setScreenShareStatus(data)
            } else {
                val retCode = session.switchCamera(HiLeiaPS.conferenceConfig.selfUserId, false)
                if (retCode == 0) {
                    MediaEngineHolder.getInstance().stopScreenCapture()
                }
                val data = Bundle()
                data.putInt(Constants.MEDIA_CONTROL_RETCODE, retCode)
                data.putBoolean(Constants.MEDIA_CONTROL_STATUS, false)
                this.setScreenShareStatus(data)
            }
        }
    }

}
