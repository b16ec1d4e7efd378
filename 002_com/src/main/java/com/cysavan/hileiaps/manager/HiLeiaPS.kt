package com.cysavan.hileiaps.manager

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.cysavan.hileiaps.manager.data.Caller
import com.cysavan.hileiaps.manager.data.PSConferenceModel
import com.cysavan.hileiaps.manager.enums.ConferenceUserState
import com.cysavan.hileiaps.manager.enums.PSState
import com.cysavan.hileiaps.manager.interfaces.IFloatPermission
import com.cysavan.hileiaps.navigation.NavigatorEngine
import com.cysavan.hileiaps.net.api.apiService
import com.cysavan.hileiaps.net.model.AvatarEntity
import com.cysavan.hileiaps.net.model.ConferenceRes
import com.cysavan.hileiaps.net.model.ContactResponse
import com.cysavan.hileiaps.net.model.MemberRes
import com.cysavan.hileiaps.ui.base.BasePSActivity
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.hileiaps.utils.requestObservable
import com.cysavan.publiclib.base.AppManager
import com.cysavan.publiclib.livedatabus.LiveDataBus
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.TimeUtils
import com.hileia.common.enginer.LeiaBoxEngine
import com.hileia.common.entity.proto.EntityOuterClass.Entity
import com.hileia.common.entity.proto.Sync.CSync
import com.hileia.common.listener.ILeiaBoxEventListener

/**
 * The SDK's platform service: its configuration and the call-flow state machine over [PSState].
 *
 * - Caller: [call] opens the ringing screen in CallerConferenceStart; its entry animation moves to
 *   CallerLeiaAccountApply, from where the account, conference and member steps run one after another
 *   (each checks the hang-up flag; CallerConferenceApply makes this client's own conference the current
 *   one) up to CallerConferenceAddMember, which opens the call screen
 *   (call type 1) and waits in CallerConferenceWaitingJoinChannel. Joining the media channel closes the
 *   ringing screen and the call is talking; CallerConferenceCancel and CallerConferenceEndTalking end it.
 * - Callee: an incoming call of the engine opens the ringing screen in CalleeConferenceComingCall;
 *   [answer] enters the call (call type 0), [refuse] declines it, a caller who gives up closes it.
 * - Join meeting: [joinMeeting] runs the callee's account and conference steps, then opens the joining
 *   screen in CalleeConferenceComingCall; its entry animation moves to CalleeConferenceComing, which opens
 *   the call screen on the room (call type 2).
 *
 * The engine's notifications are handed on to the screens through [LiveDataBus].
 */
object HiLeiaPS {

    object SDKConfig {
        var autoAnswerEnabled = false
        var token: String? = null
        var currentInfo = ContactResponse()
        var navigatorEngine: NavigatorEngine? = null
        var aecOnOff = true
        var volume = 100

        /**
         * Asked before an incoming call's screen is brought up from the background.
         */
        var floatPermission: IFloatPermission? = null
    }

    class ConferenceConfig {
        var mSessionId: String = ""
        var selfUserId: String = ""

        /**
         * 0..2 picks the call resolution; anything else leaves it to the user's setting.
         */
        var callResolution: Int = -1
        var mInviteList: MutableList<String> = mutableListOf()
        var mTotalCallList: MutableList<MemberRes> = mutableListOf()
        var mTotalAvatarList: MutableList<AvatarEntity> = mutableListOf()
        var currentConference: ConferenceRes = ConferenceRes()
        var roomId: String = ""
        var roomKey: String = ""
        var hangup: Boolean = false
        var isHangup: Boolean
            get() = hangup
            @JvmName("setIsHangup") set(value) {
                hangup = value
            }
    }

    class ExternalConfig {
        var showAvatarAndInvitation: Boolean = true
        var autoPreviewMode: Boolean = true
        var needRecord: Boolean = true
    }

    class RecordConfig {
        var categoryList: List<String> = emptyList()
    }

    class CallingState {
        var mControlMode: Int = 0
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @get:JvmName("instanceProp")
    val instance: HiLeiaPS get() = this

    @JvmStatic
    fun getInstance(): HiLeiaPS = this

    /**
     * The state machine's entry: every change is logged, and the step of the new state runs on the main
     * looper after the caller's own code, as long as no other state was set meanwhile.
     */
    var state: PSState = PSState.Idle
        @JvmName("getStateProp") get
        @JvmName("setStateProp") set(value) {
            DebugUtils.logI("PSState $field -> $value", 1)
            field = value
            mainHandler.post { if (field == value) onState(value) }
        }

    fun getState(): PSState = state

    fun setState(s: PSState) {
        state = s
    }

    var cancelCode: ConferenceUserState? = null
        @JvmName("setCancelCodeProp") set

    fun setCancelCode(c: ConferenceUserState) {
        cancelCode = c
    }

    var calleeCancelState: ConferenceUserState? = null

    @get:JvmName("conferenceConfigProp")
    val conferenceConfig = ConferenceConfig()

    fun getConferenceConfig() = conferenceConfig

    @get:JvmName("sdkConfigUpper")
    val sDKConfig get() = SDKConfig
    val sdkConfig get() = SDKConfig

    fun getSDKConfig() = SDKConfig

    fun getExternalConfig() = HiLeiaPSManager.EXTERNAL_CONFIG

    private val recordConfig = RecordConfig()

    fun getRecordConfig() = recordConfig

    val callingState = CallingState()

    /**
     * Features the host switches on: 64 records meeting tags, 128 shows mute-all to the conference's creator.
     */
    var flags: Int = 0

    fun hasFlag(flag: Int): Boolean = flags and flag == flag

    /**
     * The signed-in user's number and name.
     */
    @get:JvmName("currentNoProp")
    var currentNo: String = ""

    fun getCurrentNo() = currentNo

    @get:JvmName("currentNameProp")
    var currentName: String? = null

    fun getCurrentName() = currentName

    /**
     * The conference of the current call: its room id.
     */
    @get:JvmName("conferenceIdProp")
    var conferenceId: String = ""

    fun getConferenceId() = conferenceId

    private val callers = arrayListOf<Caller>()
    private var roomKeyToJoin = 0

    /**
     * The files of the current call (board captures, received files): the engine's channel folder.
     */
    fun getSDKFileDir(): String? = runCatching { LeiaBoxUtils.getSettingManager().channelDir }.getOrNull()

    val sdkFileDir: String? get() = getSDKFileDir()

    fun isInCalling(): Boolean = state != PSState.Idle

    /**
     * An incoming call or an invitation waits for this client's answer.
     */
    private fun isRinging(): Boolean =
        state == PSState.CalleeConferenceComingCall || state == PSState.CalleeConferenceComing

    /**
     * Registers the SDK with the conference engine; called once by the Application, so no call is going on.
     */
    fun init(application: Application) {
        reset()
        LeiaBoxEngine.getInstance().init(application)
        LeiaBoxEngine.getInstance().setEventListener(engineListener)
    }

    /**
     * Signs the user in to the conference engine and keeps who they are.
     */
    fun login(no: String, name: String?): Int {
        SDKConfig.currentInfo = ContactResponse(no = no, name = name)
        currentNo = no
        currentName = name
        conferenceConfig.selfUserId = no
        return LeiaBoxUtils.getAccountManager().login(no, name)
    }

    /**
     * Calls [callerList]: opens the ringing screen, from where the caller steps run.
     */
    fun call(activity: Activity, callerList: ArrayList<Caller>) {
        reset()
        callers.addAll(callerList)
        state = PSState.CallerConferenceStart
        SDKConfig.navigatorEngine?.navigateToMakingCall(activity, callerList)
    }

    /**
     * Joins the conference in room [roomId] by invitation.
     */
    fun joinMeeting(roomId: String, roomKey: Int) {
        reset()
        conferenceId = roomId
        roomKeyToJoin = roomKey
        state = PSState.CalleeLeiaAccountApply
    }

    /**
     * Answers the ringing incoming call: the call screen enters its channel.
     */
    fun answer(activity: Activity) {
        if (!isRinging()) return
        LeiaBoxUtils.getCallManager().accept(conferenceConfig.mSessionId)
        state = PSState.CalleeConferenceWaitingJoinChannel
        SDKConfig.navigatorEngine?.navigateToInComingCall(activity)
    }

    /**
     * Declines the ringing incoming call.
     */
    fun refuse() {
        if (!isRinging()) return
        calleeCancelState = ConferenceUserState.ConferenceUserStateRefused
        LeiaBoxUtils.getCallManager().hangup(conferenceConfig.mSessionId)
        reset()
    }

    /**
     * Mutes every other member of the current conference.
     */
    fun openMuteAll() {
        LeiaBoxUtils.getCallManager().curCallSession?.muteAll()
    }

    /**
     * The conference's members and the names they chose, from the backend; null when it cannot tell.
     */
    fun getConferenceDetail(conferenceId: String, flag: Boolean, callback: (PSConferenceModel?) -> Unit) {
        DebugUtils.logI("getConferenceDetail $conferenceId|$flag", 2)
        requestObservable({ apiService.getConferenceDetail(conferenceId) }, callback, { callback(null) })
    }

    private fun onState(s: PSState) {
        when (s) {
            PSState.CallerLeiaAccountApply -> step(s) {
                if (LeiaBoxUtils.getAccountManager().userInfo.userID.isEmpty()) login(currentNo, currentName)
                state = PSState.CallerLeiaAccountLogin
            }

            PSState.CallerLeiaAccountLogin -> step(s) { state = PSState.CallerConferenceApply }
            PSState.CallerConferenceApply -> step(s) {
                // the conference of a call this client places is its own; its id is the call's room, once joined
                conferenceConfig.currentConference = ConferenceRes(creater = currentNo, startTime = TimeUtils.getCurTimeString())
                state = PSState.CallerConferenceAddMember
            }
            PSState.CallerConferenceAddMember -> step(s) {
                val ids = ArrayList(callers.map { it.userID })
                conferenceConfig.mInviteList.clear()
                conferenceConfig.mInviteList.addAll(ids)
                state = PSState.CallerConferenceWaitingJoinChannel
                topActivity()?.let { SDKConfig.navigatorEngine?.navigateToInCall(it, ids) }
            }

            PSState.CallerConferenceJoinChannelSucceeded -> {
                conferenceConfig.currentConference = conferenceConfig.currentConference.copy(id = conferenceConfig.roomId)
                finishScreen(SDKConfig.navigatorEngine?.isMakingCallActivityExistsInStack(), false)
                state = PSState.CallerConferenceTalking
            }

            PSState.CallerConferenceCancel -> {
                if (conferenceConfig.mSessionId.isNotEmpty()) {
                    LeiaBoxUtils.getCallManager().hangup(conferenceConfig.mSessionId)
                }
                finishScreen(SDKConfig.navigatorEngine?.isMakingCallActivityExistsInStack(), true)
                reset()
            }

            PSState.CalleeLeiaAccountApply -> step(s) {
                if (LeiaBoxUtils.getAccountManager().userInfo.userID.isEmpty()) login(currentNo, currentName)
                state = PSState.CalleeLeiaAccountLogin
            }

            PSState.CalleeLeiaAccountLogin -> step(s) { state = PSState.CalleeConferenceEnter }
            PSState.CalleeConferenceEnter -> step(s) {
                loadConference {
                    if (state != PSState.CalleeConferenceEnter) return@loadConference
                    if (conferenceConfig.hangup) return@loadConference cancelJoin()
                    state = PSState.CalleeConferenceComingCall
                    topActivity()?.let { SDKConfig.navigatorEngine?.navigateToJoinMeeting(it) }
                }
            }

            PSState.CalleeConferenceComing -> if (callers.isEmpty() && conferenceConfig.mSessionId.isEmpty()) {
                // only a joined meeting goes on from here; an incoming call waits for answer or refuse
                if (calleeCancelState == ConferenceUserState.ConferenceUserStateRefused) return cancelJoin()
                state = PSState.JoinMeetingWaitingJoinChannel
                topActivity()?.let {
                    SDKConfig.navigatorEngine?.navigateToInCallByChannelId(it, conferenceId, roomKeyToJoin)
                }
            }

            PSState.CalleeConferenceJoinChannelSucceeded -> state = PSState.CalleeConferenceTalking
            PSState.JoinMeetingLaunchLeiaTalkSucceeded -> {
                finishScreen(SDKConfig.navigatorEngine?.isJoinMeetingActivityExistsInStack(), false)
                state = PSState.JoinMeetingTalking
            }

            PSState.CallerConferenceEndTalking, PSState.CalleeConferenceEndTalking -> reset()
            else -> {}
        }
    }

    /**
     * Runs an early step unless the user hung up meanwhile, which cancels the flow instead.
     */
    private inline fun step(s: PSState, next: () -> Unit) {
        if (!conferenceConfig.hangup) return next()
        DebugUtils.logI("hang-up during $s", 1)
        if (s.name.startsWith("Caller")) {
            cancelCode = ConferenceUserState.ConferenceUserStateTerminate
            state = PSState.CallerConferenceCancel
        } else {
            cancelJoin()
        }
    }

    private fun cancelJoin() {
        finishScreen(SDKConfig.navigatorEngine?.isJoinMeetingActivityExistsInStack(), true)
        reset()
    }

    private fun loadConference(then: () -> Unit) {
        requestObservable({ apiService.checkConferenceState(conferenceId, currentNo) }, {
            it?.conference?.let { conference -> conferenceConfig.currentConference = conference }
            then()
        }, {
            DebugUtils.loge("checkConferenceState $conferenceId -> ${it.errorMsg}")
            then()
        })
    }

    private fun topActivity(): Activity? = AppManager.getAppManager().currentActivity()

    private fun finishScreen(activity: Activity?, endCall: Boolean) {
        (activity as? BasePSActivity)?.finishCallActivity(endCall)
    }

    /**
     * Back to no call: the flow's state and the conference it was about are forgotten.
     */
    private fun reset() {
        state = PSState.Idle
        callers.clear()
        roomKeyToJoin = 0
        conferenceId = ""
        cancelCode = null
        calleeCancelState = null
        conferenceConfig.mSessionId = ""
        conferenceConfig.hangup = false
        conferenceConfig.roomId = ""
        conferenceConfig.roomKey = ""
        conferenceConfig.currentConference = ConferenceRes()
    }

    private fun onIncomingCall(sessionId: String, caller: Entity.UserInfo) {
        if (isInCalling()) {
            DebugUtils.logI("busy, incoming call $sessionId from ${caller.userID} declined", 1)
            LeiaBoxUtils.getCallManager().hangup(sessionId)
            return
        }
        reset()
        conferenceConfig.mSessionId = sessionId
        conferenceId = LeiaBoxUtils.getCallManager().getSessionById(sessionId)?.roomId ?: ""
        state = PSState.CalleeConferenceComingCall
        loadConference {
            if (state != PSState.CalleeConferenceComingCall || conferenceConfig.mSessionId != sessionId) return@loadConference
            topActivity()?.let {
                SDKConfig.floatPermission?.checkPermission(it)
                SDKConfig.navigatorEngine?.navigateToComingCall(it)
            }
        }
    }

    private fun onSessionStateChanged(info: Entity.SessionStateInfo) {
        if (info.sessionState == 5 && isRinging() && info.sessionId == conferenceConfig.mSessionId) {
            // the caller gave up before this client answered
            finishScreen(SDKConfig.navigatorEngine?.isComingCallActivityExistsInStack(), true)
            reset()
        }
        LiveDataBus.get("call_session_state_changed").setValue(info)
    }

    private val engineListener = object : ILeiaBoxEventListener {
        override fun onIncomingCall(sessionId: String, caller: Entity.UserInfo) = this@HiLeiaPS.onIncomingCall(sessionId, caller)
        override fun onSessionStateChanged(info: Entity.SessionStateInfo) = this@HiLeiaPS.onSessionStateChanged(info)
        override fun onUserJoined(info: Entity.ChannelUserStateInfo) = LiveDataBus.get("call_user_joined").setValue(info)
        override fun onUserStateChanged(info: Entity.ChannelUserStateInfo) = LiveDataBus.get("call_user_state_changed").setValue(info)
        override fun onUserQuit(info: Entity.ChannelUserStateInfo) = LiveDataBus.get("call_user_quited").setValue(info)
        override fun onChannelMessageStatusChanged(info: Entity.ChannelMsgInfo) = LiveDataBus.get("channel_message_status_change").setValue(info)
        override fun onProgress(progress: String) = LiveDataBus.get("channel_progress_notify").setValue(progress)
        override fun onMark(mark: CSync.SyncMarkNotify) = LiveDataBus.get("channel_notify_mark").setValue(mark)
        override fun onDrawData(draw: CSync.DrawDataWebNotify) = LiveDataBus.get("channel_notify_draw_data").setValue(draw)
        override fun onDrawClear(clear: CSync.DrawDataArrayNotify) = LiveDataBus.get("channel_notify_draw_clear").setValue(clear)
        override fun onDrawRevoke(left: CSync.DrawDataArrayNotify) = LiveDataBus.get("channel_notify_draw_revoke").setValue(left)
        override fun onSlam2DMark(mark: CSync.SlamMarkNotify) = LiveDataBus.get("channel_notify_slam_2d_mark").setValue(mark)
        override fun onSlam2DMarkRemove(removed: CSync.DrawRevokeNotify?) = LiveDataBus.get("channel_notify_slam_2d_mark_remove").setValue(removed)
        override fun onCooperationModeChanged(info: Entity.ChannelCooperationInfo) = LiveDataBus.get("channel_cooperation_mode_change").setValue(info)
        override fun onRemoteControl(control: CSync.RemoteControl) = LiveDataBus.get("channel_notify_remote_control").setValue(control)
        override fun onCameraZoom(zoom: CSync.CameraZoomNotify) = LiveDataBus.get("channel_notify_camera_zoom").setValue(zoom)
    }
}
