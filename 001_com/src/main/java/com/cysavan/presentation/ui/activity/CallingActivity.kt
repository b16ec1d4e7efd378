/*
 * Runs the landscape in-call screen. It reads how the call was started from the launching intent,
 * prepares the media engine, then starts, joins or enters the call, and mirrors channel, media and
 * cooperation events onto a single CallingVideoFragment. Channel events arrive through LiveDataBus
 * observers that initListener registers with observeForever and destroyCall removes. Avatar and
 * member-list results come from the two view models and chain into each other through the
 * userStateChange flag. requestData depends on callType, channelId and channelKey, which
 * initViewModel sets from initData, and the media controls stay disabled until
 * MyChannelStatusListener reports a successful channel join. Ending a call goes through
 * closeSession, latched by isNeedClose, and teardown goes through destroyCall, latched by
 * isDestroy, so each runs at most once per instance even though several paths reach it.
 */
package com.cysavan.presentation.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.drasarex.command.collector.LifecycleCommand
import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.drasarex.command.collector.callback.handle.ViewVoiceHandle
import com.drasarex.command.collector.h100.ViewVoiceConfig
import com.hileia.common.enginer.LeiaBoxEngine
import com.hileia.common.entity.proto.EntityOuterClass
import com.hileia.common.entity.proto.Retcode
import com.hileia.common.entity.proto.Sync
import com.hileia.common.utils.XLog
import com.cysavan.hileia.R
import com.cysavan.hileiaps.floatview.CysavanFloat
import com.cysavan.hileiaps.floatview.enums.ShowPattern
import com.cysavan.hileiaps.floatview.enums.SidePattern
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.HiLeiaPSManager
import com.cysavan.hileiaps.manager.core.ErrorEventManager
import com.cysavan.hileiaps.manager.core.EventManager
import com.cysavan.hileiaps.manager.enums.ConferenceUserState
import com.cysavan.hileiaps.manager.enums.PSState
import com.cysavan.hileiaps.net.model.AvatarEntity
import com.cysavan.hileiaps.net.model.MeetingTagEntity
import com.cysavan.hileiaps.net.model.TagEntity
import com.cysavan.hileiaps.net.model.TargetEntity
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.hileiaps.utils.ExtUtils
import com.cysavan.mediaengine.MediaEngineHolder
import com.cysavan.mediaengine.api.IMediaEngine
import com.cysavan.mediaengine.entity.MediaAudioVolumeInfo
import com.cysavan.mediaengine.entity.MediaConfig
import com.cysavan.mediaengine.entity.NetworkLost
import com.cysavan.mediaengine.entity.NetworkQuality
import com.cysavan.presentation.Constants
import com.cysavan.presentation.receiver.NetworkBroadReceiver
import com.cysavan.presentation.receiver.ScreenSharingBroadcastReceiver
import com.cysavan.presentation.ui.adapter.MainViewPagerAdapter
import com.cysavan.presentation.ui.base.BaseActivity
import com.cysavan.presentation.ui.base.BaseLazyFragment
import com.cysavan.presentation.ui.fragment.CallingVideoFragment
import com.cysavan.presentation.ui.viewmodel.ComingCallViewModel
import com.cysavan.presentation.ui.viewmodel.InCallViewModel
import com.cysavan.presentation.ui.widget.HiAlphaImageButton
import com.cysavan.publiclib.entity.media.ActionResult
import com.cysavan.publiclib.entity.reqresult.CtrlResult
import com.cysavan.publiclib.event.CysavanEvent
import com.cysavan.publiclib.livedatabus.LiveDataBus
import com.cysavan.publiclib.storage.SettingShared
import com.cysavan.publiclib.toast.ToastUtils
import com.cysavan.publiclib.utils.DeviceUtil
import com.cysavan.publiclib.utils.GsonUtils
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.SoundPlayUtil
import com.cysavan.publiclib.utils.SpKeyUtil
import com.cysavan.publiclib.utils.TimeUtils
import com.cysavan.publiclib.widget.viewpager.ControlSlidingViewPager
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 呼叫相关Activity
 */
open class CallingActivity : BaseActivity(), IVoiceHandle {


    /**
     * Holds the control-mode and ringing constants plus flags that live at class level. The flags
     * are shared by every CallingActivity instance and can be read without an instance. The
     * instance init block resets them, so a new activity does not inherit the screen-sharing,
     * camera or focus values of an earlier one.
     */
    companion object {
        /**
         * 正常模式
         */
        const val NORMAL_MODE = 0

        /**
         * 冻屏模式
         */
        const val FREEZE_MODE = 1

        /**
         * 白板模式
         */
        const val WHITEBOARD_MODE = 2

        /**
         * 远端标注模式
         */
        const val MARK_MODE = 3

        /**
         * SLAM标注模式
         */
        const val SLAM_MODE = 4

        /**
         * 屏幕共享模式
         */
        const val SCREENSHARING_MODE = 5

        /**
         * Has no backing field: every read and write goes straight to HiLeiaPS.callingState. A
         * mode set here is therefore visible to any code holding that state object, and a change
         * made there is seen here. The ControlMode marker has SOURCE retention, so it adds nothing
         * at runtime.
         */
        @ControlMode
        var mControlMode: Int
            get() = HiLeiaPS.callingState.mControlMode
            set(value) { HiLeiaPS.callingState.mControlMode = value }

        /**
         * 正在振铃
         */
        const val STATE_RINGING = 1

        /**
         * 没有振铃
         */
        const val STATE_UNRINGING = 0
        /**
         * Set from the screen-share result only when the engine returns code 0, and cleared by
         * closeSession and by the init block. onStop, onRestart, onBackPressed and
         * onActivityResult all branch on it to show, hide or re-show the floating window.
         */
        var isScreenSharing: Boolean = false
        /**
         * Updated from a successful camera result and from the server state in
         * loadChannelUserState. switchCamera chooses between close and open by it, and
         * stopScreenSharing only switches the engine while it is false.
         */
        var isCameraOpen: Boolean = false
        /**
         * Cleared by autoOpenH100Camera while it waits to open the camera, and set back to true by
         * CameraStatusLiveDataObserver on every camera result, whether it succeeded or failed.
         */
        var isCanFocus: Boolean = true
    }

    /**
     * 协作模式
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ControlMode

    /**
     * Log tag used in this class's XLog and DebugUtils calls. The nested listeners log with their
     * own literal tag because they do not hold the activity directly.
     */
    override var TAG = "CallingActivity"

    /**
     * Request code sent with the overlay-permission settings screen. onActivityResult compares
     * against it to decide whether to try showing the screen-share floating window again.
     */
    private val REQ_PERMISSION_OVERLAY: Int = 20

    /**
     * Obtained through viewModels(), so it is scoped to this activity and shared with anything
     * that asks for the same activity-scoped model. It drives the call, the channel, the media
     * engine and the member list.
     */
    val mViewModel: InCallViewModel by viewModels()
    /**
     * Used only to fetch avatar details one member at a time. Its avatar LiveData feeds the
     * placeholder-filling chain set up in registerForeverObserver.
     */
    val mAvatarViewModel: ComingCallViewModel by viewModels()

    
    /**
     * The only page of the view pager and the target of nearly every channel observer.
     * LazyThreadSafetyMode.NONE skips locking. The field initializer of mCurFragment reads this
     * property, so the fragment is in fact created while the activity is constructed.
     */
    internal val mCallingVideoFragment: CallingVideoFragment by lazy(LazyThreadSafetyMode.NONE) {
        CallingVideoFragment()
    }

    /**
     * Each observer is a lazily created single instance. This is what lets registerForeverObserver
     * and unregisterForeverObserver pass the same object to observeForever and removeObserver; a
     * fresh object on removal would leave the registered one attached.
     */
    private val mJoinChannelObserver: JoinChannelUserStateDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        JoinChannelUserStateDataObserver()
    }

    
    private val mUpdateChannelObserver: UpdateChannelUserStateDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        UpdateChannelUserStateDataObserver()
    }

    
    private val mQuitChannelObserver: QuitChannelUserStateDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        QuitChannelUserStateDataObserver()
    }

    
    private val mCtrlLiveDataObserver: CtrlLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        CtrlLiveDataObserver()
    }

    
    private val mSessionStateObserver: SessionStateDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        SessionStateDataObserver()
    }
    
    private val mChannelMsgLiveDataObserver: ChannelMsgLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        ChannelMsgLiveDataObserver()
    }

    
    private val mSyncMarkLiveDataObserver: SyncMarkLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        SyncMarkLiveDataObserver()
    }

    
    private val mSlamMarkLiveDataObserver: SlamMarkLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        SlamMarkLiveDataObserver()
    }

    
    private val mDrawLiveDataObserver: DrawLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        DrawLiveDataObserver()
    }

    
    private val mDrawRevokeLiveDataObserver: DrawRevokeLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        DrawRevokeLiveDataObserver()
    }

    
    private val mDrawClearLiveDataObserver: DrawClearLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        DrawClearLiveDataObserver()
    }

    
    private val mProgressLiveDataObserver: ProgressLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        ProgressLiveDataObserver()
    }

    
    private val mOperationResultLiveDataObserver: OperationResultLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        OperationResultLiveDataObserver()
    }

    
    private val mSlamMarkUpdateObserver: SlamMarkUpdateObserver by lazy(LazyThreadSafetyMode.NONE) {
        SlamMarkUpdateObserver()
    }

    
    private val mCameraStatusLiveDataObserver: CameraStatusLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        CameraStatusLiveDataObserver()
    }

    
    private val mScreenShareLiveDataObserver: ScreenShareLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        ScreenShareLiveDataObserver()
    }

    
    private val mMicStatusLiveDataObserver: MicStatusLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        MicStatusLiveDataObserver()
    }

    
    private val mSpeakerStatusLiveDataObserver: SpeakerStatusLiveDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        SpeakerStatusLiveDataObserver()
    }

    
    private val mCooperationInfoObserver: CooperationObserver by lazy(LazyThreadSafetyMode.NONE) {
        CooperationObserver()
    }

    
    private val mRemoteControlDataObserver: RemoteControlDataObserver by lazy(LazyThreadSafetyMode.NONE) {
        RemoteControlDataObserver()
    }

    
    private val mChannelNtyCameraZoomObserver: ChannelNtyCameraZoomObserver by lazy(LazyThreadSafetyMode.NONE) {
        ChannelNtyCameraZoomObserver()
    }

    /**
     * Created in initViewPager; the page-change listener reads it to update mCurFragment, so it
     * must exist before any page is selected.
     */
    lateinit private var mPagerAdapter: MainViewPagerAdapter
    /**
     * Created in registerBroadcastReceiver, which initListener calls, and unregistered in
     * unregisterReceiver.
     */
    lateinit private var mNetworkBroadReceiver: NetworkBroadReceiver
    /**
     * False until onJoinChannelSuccess calls enterCooperationMode. Until then processCooperation
     * drops every notification. enterCooperationMode then replays the session's current
     * cooperation info, so a mode already running before the join is still applied.
     */
    private var isCooperationInfoValid = false
    /**
     * The fragment of the currently selected page. onActivityResult and the volume listener
     * forward to it. With a single-page adapter it stays the video fragment.
     */
    private var mCurFragment: BaseLazyFragment = mCallingVideoFragment
    /**
     * Resolution index 0, 1 or 2 chosen in initView. It is passed to every openCamera call and to
     * the screen-sharing engine switch.
     */
    var mQualityLevel = 0
    var isFrontCamera = false
    /**
     * Mirror the last successful mic and speaker results, or the server's values as read in
     * loadChannelUserState. A failed switch leaves them unchanged.
     */
    var isMicOpen = false
    var isSpeakerOpen = false
    /**
     * The three enable flags start true, are forced false in initData by disableMediaControlView,
     * and become true again when the channel join succeeds. Each status observer also sets its own
     * flag back to true on any result.
     */
    var isMicEnable = true
    var isCameraEnable = true
    var isSpeakerEnable = true
    /**
     * Written by the network receiver's listener with the latest connectivity value.
     */
    private var isNetworkConnected = false
    /**
     * 0 直接进入通道  1 发起呼叫  2 被邀请加入
     */
    var callType = 0

    /**
     * One-shot latch for closeSession: the first call sets it and every later call returns right
     * away, so the hang-up tip, the end sound and the delayed finish happen once.
     */
    private var isNeedClose = false
    /**
     * Set only for JOIN_CALL from the intent extras. requestData joins the channel with it only
     * when it is non-null and non-empty.
     */
    private var channelId: String? = null
    /**
     * Read with Bundle.getInt, which yields 0 for a missing key, so it is non-null whenever the
     * JOIN_CALL branch has run.
     */
    private var channelKey: Int? = null
    /**
     * Cleared in destroyCall, which disposes everything added to it.
     */
    internal val compositeDisposable = CompositeDisposable()

    /**
     * Runs on every construction and resets the shared companion state, including the control mode
     * held in HiLeiaPS.callingState, to its starting values.
     */
    init {
        isCameraOpen = false
        isCanFocus = true
        isScreenSharing = false
        mControlMode = NORMAL_MODE
    }

    /**
     * Tracks whether a cellular call is ringing, so the phone listener can ignore repeated ringing
     * events and off-hook events that did not follow a ring.
     */
    private var mCurrentState = STATE_UNRINGING

    /**
     * Guards destroyCall. Both onPause, when the activity is finishing, and onDestroy call it, and
     * only the first call does any work.
     */
    var isDestroy = false

    /**
     * 电话状态监听器
     */
    private val customerPhoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        // Example of a cellular call that is answered and then hung up. RINGING sets the state to
        // ringing and pauses the channel. OFFHOOK sees the ringing state, resets it and pauses
        // again. IDLE turns the speakerphone on and resumes the channel. An OFFHOOK without a
        // prior ring returns early, and IDLE resumes whether or not anything was paused.
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    XLog.i(TAG, "CALL_STATE_IDLE!!!!!!!!!!")
                    mCurrentState = STATE_UNRINGING
                    // The speakerphone is switched on before resumeChannel, so audio continues
                    // through the speaker once the cellular call ends.
                    setSpeakerphoneOn()
                    mViewModel.resumeChannel()
                }

                TelephonyManager.CALL_STATE_RINGING //电话号码被响铃
                -> {
                    XLog.i(TAG, "CALL_STATE_RINGING!!!!!!!!!!")
                    // A second RINGING event while already ringing does nothing, so pauseChannel
                    // is not repeated.
                    if (STATE_RINGING == mCurrentState) {
                        return
                    }
                    mCurrentState = STATE_RINGING
                    mViewModel.pauseChannel()
                }

                TelephonyManager.CALL_STATE_OFFHOOK //电话号码处于接通状态
                -> {
                    XLog.i(TAG, "CALL_STATE_OFFHOOK!!!!!!!!!!")
                    // OFFHOOK without a preceding ring, for example when the user places a call,
                    // leaves the channel running.
                    if (mCurrentState == STATE_UNRINGING) {
                        return
                    }
                    mCurrentState = STATE_UNRINGING
                    mViewModel.pauseChannel()

                }

                else -> mCurrentState = STATE_UNRINGING
            }
        }
    }

    lateinit private var mScreenSharingStatusReceiver: ScreenSharingBroadcastReceiver

    private var userStateChange = false
    private var userStateChangeInfo: EntityOuterClass.Entity.ChannelUserStateInfo? = null
    private var floatVideoIntent: Intent? = null

    /**
     * initWindowAttributes runs before super.onCreate, so the window flags are already set when
     * the base class's setup runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initWindowAttributes()
        super.onCreate(savedInstanceState)
    }

    override val isCallingActivity: Boolean
        get() = true

    /**
     * The new flags are ORed into the existing ones, so flags already set stay on. They keep the
     * screen on, turn it on, show the window over and dismiss the keyguard, and lay out past the
     * screen limits. The attributes are assigned back to window.attributes so the window applies
     * them.
     */
    private fun initWindowAttributes() {
        val attrs = window.attributes
        attrs.flags = (attrs.flags
                or (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS))
        window.attributes = attrs
    }

    override fun getLayoutId() = R.layout.activity_incall

    /**
     * Forces landscape and picks the quality level. A conference callResolution of 0 to 2 is used
     * directly; any other value, for example 5, falls back to the stored resolution setting.
     */
    override fun initView() {
        // 横屏展示视频
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        val resolution = HiLeiaPS.getConferenceConfig().callResolution
        mQualityLevel = if (resolution in 0..2) resolution else SettingShared.getCallResolution(LeiaBoxUtils.getContext())
        initViewPager()

        // Registers this screen's voice-command handle. The per-button commands are configured
        // later by the status observers through ViewVoiceConfig.
        val mainVoiceHandle = ViewVoiceHandle()
        ViewVoiceCommand(this, mainVoiceHandle).registerComplete()
    }

    /**
     * Order matters: initViewModel fills callType and the channel fields that requestData reads,
     * the media controls are disabled until the channel join, and initMediaConfig runs after the
     * engine has been initialised inside initViewModel.
     */
    override fun initData() {
        CysavanEvent.get().register(this)

        initViewModel()
        disableMediaControlView()

        initMediaConfig()

        // Clears earlier commands for this lifecycle owner and registers only "showImg", which
        // arrives in handleVoiceResult as the key.
        val lifecycleCommand = LifecycleCommand(this)
        lifecycleCommand.clear()

        lifecycleCommand.register("showImg", this, "打开图片显示")

        lifecycleCommand.registerComplete()
    }


    /**
     * Returns true for every key, including unknown keys and keys that are not strings; only
     * "showImg" triggers an action.
     */
    override fun handleVoiceResult(key: Any, command: String): Boolean {

        if (key is String) {
            when (key) {
                "showImg" -> {
                    // If navigatorEngine is null, the safe call skips navigation silently.
                    HiLeiaPS.getSDKConfig().navigatorEngine?.navigationToPreview(this)

                }
            }
        }
        return true

    }

    /**
     * Called once from initData. enableMediaView, run from onJoinChannelSuccess, reverses it.
     */
    private fun disableMediaControlView() {
        DebugUtils.logI("disableMediaControlView", 1)
        isCameraEnable = false
        isMicEnable = false
        isSpeakerEnable = false
    }

    private fun enableMediaView() {

        DebugUtils.logI("enableMediaView", 1)
        isCameraEnable = true
        isMicEnable = true
        isSpeakerEnable = true
    }

    /**
     * Media engine setup depends on callType: OUTGOING_CALL uses the local config, and every other
     * value, including incoming calls, joins and an intent without extras (callType stays 0), uses
     * the session config.
     */
    private fun initViewModel() {
        if (intent.extras != null) {
            val bundle = intent.extras!!
            callType = bundle.getInt(Constants.INTENT_EXTRA_PARAM_CALL_TYPE)
            DebugUtils.logI("initViewModel callType:$callType", 1)
            if (Constants.OUTGOING_CALL == callType) {
                mViewModel.initMakingView(intent.extras)
            } else if (Constants.JOIN_CALL == callType) {
                channelId = bundle.getString(Constants.INTENT_EXTRA_PARAM_CALL_CHANNEL_ID)
                // JOIN_CALL stores the channel to join. requestData passes it to joinCall later.
                channelKey = bundle.getInt(Constants.INTENT_EXTRA_PARAM_CALL_CHANNEL_KEY)
                DebugUtils.logI("被邀请人 Join channelId:$channelId ,$channelKey", 1)
            }
        }
        if (Constants.OUTGOING_CALL == callType) {
            mViewModel.initMediaEngineWithLocalConfig(LeiaBoxUtils.getContext())
        } else {
            mViewModel.initMediaEngineWithSessionConfig(LeiaBoxUtils.getContext())
        }
    }

    /**
     * Each resume takes audio focus and shows the status bar. If the engine reports a positive
     * cameraErrorCode, it reopens the camera at the current quality level.
     */
    override fun onResume() {
        super.onResume()

        requestAudioFocus(true)
        switchStatusBar(true)

        if (MediaEngineHolder.getInstance().cameraErrorCode > 0) {
            mViewModel.openCamera(this, mQualityLevel, true)
        }
    }

    /**
     * Ignores endCall and always closes with code 108. closeSession skips endConferenceState for
     * that code, and getHintByReasonCode maps it to the call-terminated text.
     */
    override fun finishCallActivity(endCall: Boolean) {
        closeSession(108)
    }

    /**
     * Tears the call down in a fixed order: disposables, channel observers, event registration,
     * the shared conference lists, the channel and media engine, the receivers, then the status
     * bar, audio focus, floating window and orientation.
     */
    private fun destroyCall() {
        DebugUtils.logI("$TAG, destroy", 1)

        if (isDestroy) {
            return
        }

        isDestroy = true

        compositeDisposable.clear()

        // 取消注册通道监听
        unregisterForeverObserver()

        CysavanEvent.get().unregister(this)
        // These lists live in the shared conference config, so they are cleared here to keep
        // members, invitees and avatars from this call out of the next one.
        HiLeiaPS.getConferenceConfig().mInviteList.clear()
        HiLeiaPS.getConferenceConfig().mTotalCallList.clear()
        HiLeiaPS.getConferenceConfig().mTotalAvatarList.clear()
        mViewModel.leaveChannel()
        mViewModel.releaseMediaEngine()

        unregisterReceiver()

        switchStatusBar(false)
        //释放音频焦点
        requestAudioFocus(false)


        // Stops the floating video service only if an intent for it is held, then drops the
        // reference so a second stop is not attempted.
        if (floatVideoIntent != null) {
            stopService(floatVideoIntent)
            floatVideoIntent = null
        }
        CysavanFloat.dismiss(Constants.SCREEN_SHARE_TAG)
        // Restores portrait orientation, undoing the landscape request made in initView.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Mirrors registerForeverObserver key by key. observeForever observers are not tied to a
     * lifecycle, so without this they would keep receiving events and keep the activity referenced
     * after it is gone.
     */
    private fun unregisterForeverObserver() {
        LiveDataBus.get("channel_notify_remote_control").removeObserver(mRemoteControlDataObserver)
        LiveDataBus.get("call_user_joined").removeObserver(mJoinChannelObserver)
        LiveDataBus.get("call_user_state_changed").removeObserver(mUpdateChannelObserver)
        LiveDataBus.get("call_user_quited").removeObserver(mQuitChannelObserver)
        LiveDataBus.get("call_session_state_changed").removeObserver(mSessionStateObserver)
        LiveDataBus.get("ctrl_data").removeObserver(mCtrlLiveDataObserver)
        LiveDataBus.get("channel_message_status_change").removeObserver(mChannelMsgLiveDataObserver)
        LiveDataBus.get("channel_notify_mark").removeObserver(mSyncMarkLiveDataObserver)
        LiveDataBus.get("channel_notify_slam_2d_mark").removeObserver(mSlamMarkLiveDataObserver)
        LiveDataBus.get("channel_notify_draw_data").removeObserver(mDrawLiveDataObserver)
        LiveDataBus.get("channel_notify_draw_clear").removeObserver(mDrawClearLiveDataObserver)
        LiveDataBus.get("channel_notify_draw_revoke").removeObserver(mDrawRevokeLiveDataObserver)
        LiveDataBus.get("channel_progress_notify").removeObserver(mProgressLiveDataObserver)
        LiveDataBus.get("channel_operation_result").removeObserver(mOperationResultLiveDataObserver)
        LiveDataBus.get("channel_notify_slam_2d_mark_remove").removeObserver(mSlamMarkUpdateObserver)
        LiveDataBus.get("mic_state").removeObserver(mMicStatusLiveDataObserver)
        LiveDataBus.get("camera_state").removeObserver(mCameraStatusLiveDataObserver)
        LiveDataBus.get("speaker_state").removeObserver(mSpeakerStatusLiveDataObserver)
        LiveDataBus.get("screen_share_state").removeObserver(mScreenShareLiveDataObserver)
        LiveDataBus.get("channel_notify_camera_zoom").removeObserver(mChannelNtyCameraZoomObserver)
        LiveDataBus.get("channel_cooperation_mode_change").removeObserver(mCooperationInfoObserver)
    }

    /**
     * Runs destroyCall after super.onDestroy. If onPause already ran it while finishing, the
     * isDestroy guard makes this a no-op.
     */
    override fun onDestroy() {
        super.onDestroy()
        DebugUtils.logI("$TAG onDestroy", 1)
        destroyCall()
    }

    /**
     * Registers the broadcast receivers, the phone-state listener and the channel observers, then
     * tracks page selection.
     */
    override fun initListener() {
        registerBroadcastReceiver()
        registerPhoneStateReceiver()
        registerForeverObserver()
        findViewById<ControlSlidingViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                mCurFragment = mPagerAdapter.getItem(position)
            }
        })
    }

    /**
     * First refreshes the conference state when both a current number and a conference id exist.
     * Then it acts on callType: incoming enters the media channel at once, outgoing starts the
     * call, a join uses the stored channel. Any other value does nothing here.
     */
    override fun requestData() {
        if (!ExtUtils.isNullString(HiLeiaPS.getCurrentNo()) && HiLeiaPS.getConferenceId().isNotEmpty()) {
            mViewModel.checkConferenceState(HiLeiaPS.getConferenceId().toString(), HiLeiaPS.getCurrentNo())
        }
        DebugUtils.logI("requestData callType:$callType", 1)
        when (callType) {
            Constants.INCOMING_CALL -> {
                enterMediaChannel()
            }

            Constants.OUTGOING_CALL -> mViewModel.startCall()
            Constants.JOIN_CALL -> {
                // A null or empty channelId skips the join, leaving the screen waiting.
                channelId?.let { it ->
                    if (it.isNotEmpty()) {
                        mViewModel.joinCall(it, channelKey!!)
                    }
                }
            }
        }
    }

    /**
     * The channel observers use observeForever and so must be removed explicitly. The avatar and
     * memberList observers below use observe(this) and stop with the activity's lifecycle.
     */
    private fun registerForeverObserver() {
        LiveDataBus.get("channel_notify_remote_control").observeForever(mRemoteControlDataObserver)
        LiveDataBus.get("call_user_joined").observeForever(mJoinChannelObserver)
        LiveDataBus.get("call_user_state_changed").observeForever(mUpdateChannelObserver)
        LiveDataBus.get("call_user_quited").observeForever(mQuitChannelObserver)
        LiveDataBus.get("call_session_state_changed").observeForever(mSessionStateObserver)
        LiveDataBus.get("ctrl_data").observeForever(mCtrlLiveDataObserver)
        LiveDataBus.get("channel_message_status_change").observeForever(mChannelMsgLiveDataObserver)
        LiveDataBus.get("channel_notify_mark").observeForever(mSyncMarkLiveDataObserver)
        LiveDataBus.get("channel_notify_slam_2d_mark").observeForever(mSlamMarkLiveDataObserver)
        LiveDataBus.get("channel_notify_draw_data").observeForever(mDrawLiveDataObserver)
        LiveDataBus.get("channel_notify_draw_clear").observeForever(mDrawClearLiveDataObserver)
        LiveDataBus.get("channel_notify_draw_revoke").observeForever(mDrawRevokeLiveDataObserver)
        LiveDataBus.get("channel_progress_notify").observeForever(mProgressLiveDataObserver)
        LiveDataBus.get("channel_operation_result").observeForever(mOperationResultLiveDataObserver)
        LiveDataBus.get("channel_notify_slam_2d_mark_remove").observeForever(mSlamMarkUpdateObserver)
        //媒体状态
        LiveDataBus.get("mic_state").observeForever(mMicStatusLiveDataObserver)
        LiveDataBus.get("camera_state").observeForever(mCameraStatusLiveDataObserver)
        LiveDataBus.get("speaker_state").observeForever(mSpeakerStatusLiveDataObserver)
        LiveDataBus.get("screen_share_state").observeForever(mScreenShareLiveDataObserver)
        //zoom
        LiveDataBus.get("channel_notify_camera_zoom").observeForever(mChannelNtyCameraZoomObserver)
        LiveDataBus.get("channel_cooperation_mode_change").observeForever(mCooperationInfoObserver)
        // Fills avatar placeholders one at a time. For example, with entries A and B both not
        // updated, the result for A replaces A with a filled entry, B is found next and fetched,
        // its result replaces B, no placeholder remains and the chain ends by clearing
        // userStateChange. A failed result or an unknown member also ends the chain.
        mAvatarViewModel.avatar.observe(this) { avatar ->
            if (avatar.isSuccess && avatar.data != null) {
                val currentAvatarEntity = HiLeiaPS.getConferenceConfig().mTotalAvatarList.firstOrNull {
                    it.no == avatar.data!!.no
                }
                if (currentAvatarEntity != null) {
                    // An entry already marked updated is not replaced again, but the search for
                    // the next placeholder still runs.
                    if (!currentAvatarEntity.hasUpdate) {
                        val newEntity = AvatarEntity(
                                avatar.data!!.no,
                                true,
                                currentAvatarEntity.leiaID,
                                avatar.data!!.name,
                                avatar.data!!.comment,
                                avatar.data!!.avatar,
                                avatar.data!!.bgColor
                        )
                        // Replacement is remove-then-add, so the updated entry moves to the end of
                        // the shared list.
                        HiLeiaPS.getConferenceConfig().mTotalAvatarList.remove(currentAvatarEntity)
                        HiLeiaPS.getConferenceConfig().mTotalAvatarList.add(newEntity)

                        // The fragment is updated only while it is attached; the list itself is
                        // updated either way.
                        if (mCallingVideoFragment.isAdded) {
                            mCallingVideoFragment.updateAdapter(newEntity)
                        }
                    }

                    val nextAvatar = HiLeiaPS.getConferenceConfig().mTotalAvatarList.firstOrNull {
                        !it.hasUpdate
                    }
                    if (nextAvatar != null) {
                        mAvatarViewModel.getAvatar(nextAvatar.no)
                        // Returns with userStateChange still true, so loadChannelUserState and the
                        // user-update observer see the chain running and only add placeholders
                        // instead of starting a parallel fetch.
                        return@observe
                    }
                }
            }
            // Reached when the chain ends, after a failure, or when no matching entry was found;
            // it frees the next caller to start a fetch.
            if (userStateChange) {
                userStateChange = false
            }
        }

        // Each successful result replaces the shared member list as a whole. If a user update
        // arrived for a member who was not yet listed, the stored userStateChangeInfo is applied
        // now.
        mViewModel.memberList.observe(this) {
            if (it.isSuccess && it.data != null) {
                val data = it.data
                if (data != null) {
                    HiLeiaPS.getConferenceConfig().mTotalCallList.clear()
                    HiLeiaPS.getConferenceConfig().mTotalCallList.addAll(data)
                    if (userStateChange) {
                        val state = userStateChangeInfo
                        if (state != null) {
                            val currentUser = HiLeiaPS.getConferenceConfig().mTotalCallList.firstOrNull {
                                it.leiaID == state.userID
                            }
                            val currentAvatar = HiLeiaPS.getConferenceConfig().mTotalAvatarList.firstOrNull {
                                it.leiaID == state.userID
                            }

                            // Member now known: apply the stored update, then continue avatar
                            // fetching when avatars are shown. The early returns keep
                            // userStateChange set while a fetch is pending.
                            if (currentUser != null) {

                                processUpdateChannelUser(state)
                                // With no avatar entry for this user, the fetch is requested by
                                // member id; no placeholder is added here.
                                if (HiLeiaPS.getExternalConfig().showAvatarAndInvitation) {
                                    if (currentAvatar == null) {
                                        mAvatarViewModel.getAvatar(currentUser.memberID)
                                        return@observe
                                    }

                                    // Otherwise the next placeholder is fetched, and when none
                                    // remain the pending change is cleared.
                                    val nextAvatar = HiLeiaPS.getConferenceConfig().mTotalAvatarList.firstOrNull {
                                        !it.hasUpdate
                                    }
                                    if (nextAvatar != null) {
                                        mAvatarViewModel.getAvatar(nextAvatar.no)
                                        return@observe
                                    }
                                    userStateChange = false
                                }

                                return@observe

                            }
                            // The user is still missing after the refresh: the update is applied
                            // anyway and the pending flag is cleared.
                            processUpdateChannelUser(state)
                            userStateChange = false
                            return@observe
                        }
                    }

                }
            } else {
                // A failed member list shows its error text and clears any pending user change, so
                // later updates can start their own refresh.
                ToastUtils.show(it.errorMSg)
                if (userStateChange) {
                    userStateChange = false
                }
            }
        }
    }

    /**
     * Acts only while the camera is closed. It passes the negation of isScreenSharing, so while
     * sharing (true) the engine is switched with false. With the camera open the call does
     * nothing.
     */
    fun stopScreenSharing() {
        XLog.i(TAG, "stopScreenSharing")
        if (!isCameraOpen) {
            mViewModel.switchScreenSharingEngine(mQualityLevel,!isScreenSharing)
        }
    }

    /**
     * The adapter holds just the video fragment, and setScrollable(false) stops the user from
     * swiping the pager.
     */
    private fun initViewPager() {
        // 设置adapter
        mPagerAdapter = MainViewPagerAdapter(supportFragmentManager)
        mPagerAdapter.addFragment(mCallingVideoFragment)
        val viewPager = findViewById<ControlSlidingViewPager>(R.id.view_pager)
        viewPager.adapter = mPagerAdapter

        findViewById<ControlSlidingViewPager>(R.id.view_pager).setScrollable(false)
    }

    /**
     * The listener object passed here is the same one unregisterReceiver later passes with
     * LISTEN_NONE, which is what detaches it.
     */
    private fun registerPhoneStateReceiver() {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(customerPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * The screen-sharing receiver is registered on the context from LeiaBoxUtils.getContext(), the
     * same context unregisterReceiver uses. Each event shows a toast and reports the sharing state
     * for this user.
     */
    private fun registerBroadcastReceiver() {
        mScreenSharingStatusReceiver = ScreenSharingBroadcastReceiver().apply {
            registerScreenSharingReceiver(LeiaBoxUtils.getContext())
            setScreenSharingListener(object : ScreenSharingBroadcastReceiver.OnScreenSharingStatusListener {
                override fun onStarted() {
                    ToastUtils.show(getString(R.string.label_start_screenshare))
                    mViewModel.switchScreenSharing(true, HiLeiaPS.getConferenceConfig().selfUserId)
                }

                override fun onError(err: Int) {
                    ToastUtils.show(getString(R.string.label_error_screenshare))
                    // Error and cancel also call stopScreenSharing to switch the engine back;
                    // onStopped only reports the state.
                    stopScreenSharing()
                    mViewModel.switchScreenSharing(false, HiLeiaPS.getConferenceConfig().selfUserId)
                }

                override fun onStopped() {
                    ToastUtils.show(getString(R.string.label_stop_screenshare))
                    mViewModel.switchScreenSharing(false, HiLeiaPS.getConferenceConfig().selfUserId)
                }

                override fun onCancelled() {
                    ToastUtils.show(getString(R.string.label_cancel_screenshare))
                    stopScreenSharing()
                    mViewModel.switchScreenSharing(false, HiLeiaPS.getConferenceConfig().selfUserId)
                }
            })
        }
        // connectType 1 and 2 choose a logged hint for mobile data or Wi-Fi; any other type leaves
        // the hint empty. The visible hint does not depend on the type and only toggles on connect
        // or disconnect.
        mNetworkBroadReceiver = NetworkBroadReceiver().apply {
            registerNetworkReceiver(LeiaBoxUtils.getContext())
            setConnectListener { isConnect, connectType ->
                isNetworkConnected = isConnect
                var hint = ""
                when (connectType) {
                    1 -> {
                        hint = if (isConnect) "移动网络已连接！"
                        else "移动网络已断开！"
                    }
                    2 -> {
                        hint = if (isConnect) "Wifi网络已连接！"
                        else "Wifi网络已断开！"
                    }
                }
                XLog.i(TAG, "NetworkStatusChanged, type:$connectType, hint:$hint")
                if (isConnect) {
                    findViewById<TextView>(R.id.txt_network_hint).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.txt_network_hint).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txt_network_hint).text = getString(R.string.label_network_unavailable)
                }
            }
        }
    }

    /**
     * 开关摄像头
     */
    fun switchCamera(
        qualityLevel: Int
    ) {
        // The direction comes from isCameraOpen, which changes only when the camera observer
        // reports back. qualityLevel is used only when opening.
        if (isCameraOpen) {
            mViewModel.closeCamera(this)
        } else {
            mViewModel.openCamera(this, qualityLevel, true)
        }
    }

    /**
     * 取消注册广播
     */
    private fun unregisterReceiver() {
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(customerPhoneStateListener, PhoneStateListener.LISTEN_NONE)
        // Guarded because destroy can run before initListener has created the receivers.
        if (this::mNetworkBroadReceiver.isInitialized) {
            mNetworkBroadReceiver.unregisterNetworkReceiver(LeiaBoxUtils.getContext())
        }
        if (this::mScreenSharingStatusReceiver.isInitialized) {
            LeiaBoxUtils.getContext().unregisterReceiver(mScreenSharingStatusReceiver)
        }
    }

    /**
     * 检查是否可以反转摄像头
     */
    private fun checkReverseCameraCondition(): Boolean {
        // True when the camera is open and the mode is any of the six defined modes, except
        // SCREENSHARING_MODE while sharing is active. For example, SCREENSHARING_MODE with
        // isScreenSharing true returns false.
        return isCameraOpen && (mControlMode == NORMAL_MODE
                || (mControlMode == SCREENSHARING_MODE && !isScreenSharing) || mControlMode == MARK_MODE || mControlMode == WHITEBOARD_MODE || mControlMode == FREEZE_MODE || mControlMode == SLAM_MODE)
    }

    /**
     * Routes call audio to the speaker through AudioManager; used after a cellular call ends.
     */
    private fun setSpeakerphoneOn() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.isSpeakerphoneOn = true
    }

    /**
     * 显示状态栏
     * @param show 是否显示
     */
    private fun switchStatusBar(
        show: Boolean
    ) {
        DeviceUtil.switchStatusBar(this, show)
    }

    /**
     * The hang-up button is disabled first. SessionStateDataObserver checks that button and sends
     * an error report only when it is still enabled, so a locally started hang-up is not reported.
     * Without a current session or session id the call closes locally with code 20; otherwise the
     * view model ends it and the close arrives as a session notification.
     */
    fun endOfCall() {
        DebugUtils.logI("endOfCall", 1)
        findViewById<HiAlphaImageButton>(R.id.btn_hangup).isEnabled = false
        val session = LeiaBoxEngine.getInstance().callManager().curCallSession
        if (session == null || HiLeiaPS.getConferenceConfig().mSessionId.isEmpty()) {
            closeSession(20)
        } else {
            mViewModel.endCall()
        }
    }

    /**
     * 进入RTC通道
     */
    private fun enterMediaChannel() {
        // Both listeners hold the activity only through a WeakReference. The CBR setting is read
        // on each entry, so a JOIN_CALL that reaches the talking state uses the current value.
        DebugUtils.logI("enterMediaChannel 初始化摄像头引擎,进入进入音视频Channel ", 1)
        val enableCBR = SettingShared.isEnableCBR(LeiaBoxUtils.getContext())
        mViewModel.enterChannel(this, mQualityLevel, enableCBR, MyChannelStatusListener(
            this), MyChannelVolumeListener(this))
    }

    /**
     * 初始化媒体引擎参数
     */
    private fun initMediaConfig() {
        // Builds the engine config from stored settings. The resolution index maps to 640x360,
        // 1280x720 or 1920x1080; for example index 1 gives width 1280 and height 720. A stored
        // value outside 0 to 2 keeps the 640x360 defaults.
        DebugUtils.logI("initMediaConfig", 1)
        val mediaConfig = MediaConfig()
        mediaConfig.enableBeauty = SettingShared.isEnableRetouch(LeiaBoxUtils.getContext())
        mediaConfig.enableSecondStream = false
        mediaConfig.hwEncode = SettingShared.isEnableHardwareEncode(LeiaBoxUtils.getContext())
        mediaConfig.hwDecode = SettingShared.isEnableHardwareDecode(LeiaBoxUtils.getContext())
        mediaConfig.fps = SettingShared.getCallFps(LeiaBoxUtils.getContext())
        val resolution = HiLeiaPS.getConferenceConfig().callResolution
        // Repeats the selection from initView, so the engine size and mQualityLevel agree as long
        // as the conference config is unchanged between the two calls.
        val quality = if (resolution in 0..2) resolution else SettingShared.getCallResolution(LeiaBoxUtils.getContext())
        var width = 640
        var height = 360
        when (quality) {
            0 -> {
                width = 640
                height = 360
            }

            1 -> {
                width = 1280
                height = 720
            }

            2 -> {
                width = 1920
                height = 1080
            }
        }
        mediaConfig.height = height
        mediaConfig.width = width
        mediaConfig.maxBitRate = SettingShared.getCallMaxBps(LeiaBoxUtils.getContext())
        mediaConfig.minBitRate = SettingShared.getCallMinBps(LeiaBoxUtils.getContext())
        mediaConfig.reportInterval = 5000
        // If the holder has no media engine yet, the safe call skips the config entirely, which is
        // why it runs after the engine has been initialised.
        MediaEngineHolder.getInstance().mediaEngine?.setMediaConfig(mediaConfig)
    }

    /**
     * Called with true on every resume and with false from destroyCall; the flag is passed
     * straight to SoundPlayUtil.
     */
    private fun requestAudioFocus(play: Boolean) {
        SoundPlayUtil.getInstance(LeiaBoxUtils.getContext()).requestAudioFocus(LeiaBoxUtils.getContext(), play)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Takes the larger of the uplink and downlink values, for example 2 and 4 give 4, and the
     * equal case uses the uplink value.
     */
    private fun showLocalNetworkQuality(quality: NetworkQuality) {

        var qualityLevel = 0
        qualityLevel = if (quality.upLinkQuality != quality.downLinkQuality) {
            if (quality.upLinkQuality > quality.downLinkQuality) quality.upLinkQuality else quality.downLinkQuality
        } else {
            quality.upLinkQuality
        }
    }

    /**
     * Marks cooperation info as valid, then applies the session's current cooperation info if
     * there is one, so a mode started before the join is shown.
     */
    private fun enterCooperationMode() {
        DebugUtils.logI("enterCooperationMode", 1)
        isCooperationInfoValid = true
        val callSession = LeiaBoxEngine.getInstance().callManager().curCallSession
        callSession?.let {
            callSession.channelCooperationInfo?.let {
                processCooperation(callSession.channelCooperationInfo)
            }
        }
    }

    /**
     * For each channel user: the self entry sets the camera, mic and speaker flags, with
     * autoPreviewMode forcing the camera on, and syncs them to the engine. Known members without
     * an avatar entry get a placeholder. Attached fragments get the user and their video view. The
     * avatar list is then passed to the fragment once.
     */
    fun loadChannelUserState() {
        DebugUtils.logI("loadChannelUserState", 1)

        val session = LeiaBoxEngine.getInstance().callManager().getSessionById(mViewModel.sessionId)
        session?.let {
            session.channelUserData.channelUserArrayList.forEach { user ->
                if (user.isSelf) {
                    isCameraOpen = if (HiLeiaPSManager.EXTERNAL_CONFIG.autoPreviewMode) {
                        true
                    } else {
                        user.isVideoOpen
                    }
                    isMicOpen = user.isMicOpen
                    isSpeakerOpen = user.isSpeakerOpen
                    XLog.i(TAG, "user.isVideoOpen = ${user.isVideoOpen}")
                    XLog.i(TAG, "user.isMicOpen = ${user.isMicOpen}")
                    XLog.i(TAG, "user.isSpeakerOpen = ${user.isSpeakerOpen}")
                    DebugUtils.logI("同步服务端的设置 syncMediaStates isCameraOpen:$isCameraOpen", 1)
                    // The sync runs 200 ms later on lifecycleScope, so it is cancelled if the
                    // activity is destroyed first.
                    lifecycleScope.launch {
                        delay(200)
                        mViewModel.syncMediaStates(this@CallingActivity, isMicOpen, isSpeakerOpen, isCameraOpen)
                    }
                }
                val currentMember = HiLeiaPS.getConferenceConfig().mTotalCallList.firstOrNull {
                    it.leiaID == user.userID
                }
                val currentAvatar = HiLeiaPS.getConferenceConfig().mTotalAvatarList.firstOrNull {
                    it.leiaID == user.userID
                }
                // A placeholder is added only when avatars are shown, the user is a known member
                // and no avatar entry exists yet.
                if (currentAvatar == null && currentMember != null && HiLeiaPS.getExternalConfig().showAvatarAndInvitation) {
                    val newEntity = AvatarEntity(no = currentMember.memberID, leiaID = currentMember.leiaID)
                    HiLeiaPS.getConferenceConfig().mTotalAvatarList.add(newEntity)
                    // Only the first placeholder starts a fetch; the avatar observer's search for
                    // the next entry that is not updated picks up the rest.
                    if (!userStateChange) {
                        userStateChange = true
                        mAvatarViewModel.getAvatar(currentMember.memberID)
                    }
                }

                // Users missing from mTotalCallList get no video view here.
                if (mCallingVideoFragment.isAdded && currentMember != null) {

                    mCallingVideoFragment.joinChannelUser(user, false)
                    mCallingVideoFragment.loadChannelVideoView(user)
                }
            }
            if (mCallingVideoFragment.isAdded) {
                mCallingVideoFragment.addAllAvatar(session.channelUserData)
            }
        }
    }

    /**
     * 自动开启摄像头
     */
    private fun autoOpenH100Camera() {
        // Camera control and focus are blocked while the camera opens; the camera status observer
        // enables both again on any result.
        lifecycleScope.launch {
            DebugUtils.logI("autoOpenH100Camera", 1)
            isCameraEnable = false
            isCanFocus = false
            delay(200)
            // Runs from onJoinChannelSuccess after loadChannelUserState and opens the camera
            // without checking isCameraOpen.
            mViewModel.openCamera(this@CallingActivity, mQualityLevel, true, false)
        }
    }

    /**
     * Any result re-enables the mic control. Code 0 stores the new state and swaps the icon and
     * voice command. 4028 and 4029 show their own hints. Any other code shows a failure toast for
     * the direction that was requested, leaving isMicOpen unchanged.
     */
    private inner class MicStatusLiveDataObserver : Observer<Bundle> {
        override fun onChanged(bundle: Bundle) {
            isMicEnable = true
            val retCode = bundle.getInt(Constants.MEDIA_CONTROL_RETCODE)
            val isOpen = bundle.getBoolean(Constants.MEDIA_CONTROL_STATUS)
            when (retCode) {
                0 -> {
                    isMicOpen = isOpen
                    if (isOpen) {
                        // The voice command is set to the action that reverses the new state: once
                        // the mic is open, the registered command is the close-microphone text.
                        val viewConfig = ViewVoiceConfig(findViewById<HiAlphaImageButton>(R.id.btn_mic))
                        viewConfig.setViewCommands(getString(R.string.close_microphone)).config()
                        findViewById<HiAlphaImageButton>(R.id.btn_mic).setImageResource(R.drawable.icon_microphone_enable)
                    } else {
                        val viewConfig = ViewVoiceConfig(findViewById<HiAlphaImageButton>(R.id.btn_mic))
                        viewConfig.setViewCommands(getString(R.string.open_microphone)).config()
                        findViewById<HiAlphaImageButton>(R.id.btn_mic).setImageResource(R.drawable.icon_microphone_disable)
                    }
                }

                4028 -> {
                    ToastUtils.show(getString(R.string.label_limits_mic_hint))
                }
                4029 -> {
                    ToastUtils.show(getString(R.string.label_version_clash_hint))
                }
                else -> if (isOpen) {
                    ToastUtils.show(LeiaBoxUtils.getContext().getString(R.string.label_open_mic_failed))
                } else {
                    ToastUtils.show(LeiaBoxUtils.getContext().getString(R.string.label_close_mic_failed))
                }
            }
        }
    }

    /**
     * Any result re-enables camera control and focus. Code 0 stores the state and updates the icon
     * and the two voice commands. Every other code closes the camera through MediaEngineHolder
     * before showing its hint, and isCameraOpen is not changed.
     */
    private inner class CameraStatusLiveDataObserver : Observer<Bundle> {
        override fun onChanged(bundle: Bundle) {
            isCameraEnable = true
            isCanFocus = true
            val retCode = bundle.getInt(Constants.MEDIA_CONTROL_RETCODE)
            val isOpen = bundle.getBoolean(Constants.MEDIA_CONTROL_STATUS)
            DebugUtils.logI("CameraStatusLiveDataObserver isOpen:$isOpen ,retCode:$retCode", 1)
            when (retCode) {
                0 -> {
                    isCameraOpen = isOpen
                    if (isOpen) {
                        val viewConfig = ViewVoiceConfig(findViewById<HiAlphaImageButton>(R.id.btn_opencamera))
                        viewConfig.setViewCommands(getString(R.string.close_camera),
                            getString(R.string.close_camera_1)).config()
                        findViewById<HiAlphaImageButton>(R.id.btn_opencamera).setImageResource(R.drawable.icon_camera_enable)
                    } else {
                        val viewConfig = ViewVoiceConfig(findViewById<HiAlphaImageButton>(R.id.btn_opencamera))
                        viewConfig.setViewCommands(getString(R.string.open_camera),
                            getString(R.string.open_camera_1)).config()
                        findViewById<HiAlphaImageButton>(R.id.btn_opencamera).setImageResource(R.drawable.icon_camera_disable)
                    }
                }

                4028 -> {
                    MediaEngineHolder.getInstance().closeCamera()
                    ToastUtils.show(getString(R.string.label_limits_video_hint))
                }
                4029 -> {
                    MediaEngineHolder.getInstance().closeCamera()
                    ToastUtils.show(getString(R.string.label_version_clash_hint))
                }
                else -> {
                    MediaEngineHolder.getInstance().closeCamera()
                    if (isOpen) {
                        ToastUtils.show(LeiaBoxUtils.getContext().getString(R.string.label_open_camera_failed))
                    } else {
                        ToastUtils.show(LeiaBoxUtils.getContext().getString(R.string.label_close_camera_failed))
                    }
                }
            }
        }
    }

    /**
     * Only code 0 changes isScreenSharing. 4028 and 4029 show hints, and any other code is ignored
     * without a message.
     */
    protected inner class ScreenShareLiveDataObserver : Observer<Bundle> {
        override fun onChanged(bundle: Bundle) {
            val retCode = bundle.getInt(Constants.MEDIA_CONTROL_RETCODE)
            val isOpen = bundle.getBoolean(Constants.MEDIA_CONTROL_STATUS)
            when (retCode) {
                0 -> {
                    isScreenSharing = isOpen
                }
                4028 -> {
                    ToastUtils.show(getString(R.string.label_limits_video_hint))
                }
                4029 -> {
                    ToastUtils.show(getString(R.string.label_version_clash_hint))
                }
            }
        }
    }

    /**
     * Same pattern as the mic observer, but with no 4028 branch, so that code falls into the
     * generic open or close failure toast.
     */
    private inner class SpeakerStatusLiveDataObserver : Observer<Bundle> {
        override fun onChanged(bundle: Bundle) {
            isSpeakerEnable = true
            val retCode = bundle.getInt(Constants.MEDIA_CONTROL_RETCODE)
            val isOpen = bundle.getBoolean(Constants.MEDIA_CONTROL_STATUS)
            when (retCode) {
                0 -> {
                    isSpeakerOpen = isOpen
                    if (isOpen) {
                        val viewConfig = ViewVoiceConfig(findViewById<HiAlphaImageButton>(R.id.btn_speaker))
                        viewConfig.setViewCommands(getString(R.string.close_speaker)).config()
                        findViewById<HiAlphaImageButton>(R.id.btn_speaker).setImageResource(R.drawable.icon_speaker_enable)
                    } else {
                        val viewConfig = ViewVoiceConfig(findViewById<HiAlphaImageButton>(R.id.btn_speaker))
                        viewConfig.setViewCommands(getString(R.string.open_speaker)).config()
                        findViewById<HiAlphaImageButton>(R.id.btn_speaker).setImageResource(R.drawable.icon_speaker_disable)
                    }
                }
                4029 -> {
                    ToastUtils.show(getString(R.string.label_version_clash_hint))
                }
                else -> if (isOpen) {
                    ToastUtils.show(LeiaBoxUtils.getContext().getString(R.string.label_open_speaker_failed))
                } else {
                    ToastUtils.show(LeiaBoxUtils.getContext().getString(R.string.label_close_speaker_failed))
                }
            }
        }
    }

    /**
     * The progress string is not read; each change only asks the attached fragment to refresh.
     */
    private inner class ProgressLiveDataObserver : Observer<String> {
        override fun onChanged(progress: String) {
            if (mCallingVideoFragment.isAdded) {
                mCallingVideoFragment.progressChanged()
            }
        }
    }

    private inner class OperationResultLiveDataObserver : Observer<ActionResult> {
        override fun onChanged(result: ActionResult) {
            if (mCallingVideoFragment.isAdded) {
                mCallingVideoFragment.processOperationResult(result)
            }
        }
    }

    /**
     * Passes the value through as it is, null included; processCooperation ignores null and
     * anything that arrives before the channel join.
     */
    private inner class CooperationObserver : Observer<EntityOuterClass.Entity.ChannelCooperationInfo?> {
        override fun onChanged(notify: EntityOuterClass.Entity.ChannelCooperationInfo?) {
            processCooperation(notify)
        }
    }

    private inner class SlamMarkUpdateObserver : Observer<Sync.CSync.DrawRevokeNotify> {
        override fun onChanged(notify: Sync.CSync.DrawRevokeNotify?) {
            processSlamMarkUpdate(notify)
        }
    }

    /**
     * Turns cooperation notices into CtrlResult values posted through setCtrlLiveData. WhiteBoard,
     * RealTimeAnnotation, Freeze, SlamAnnotation and ScreenShare map to types 0 to 4 with status
     * true. isMyself compares the owner with the local user id, and a meeting tag is recorded for
     * the user's own actions.
     */
    fun processCooperation(notify: EntityOuterClass.Entity.ChannelCooperationInfo?) {
        XLog.i(TAG, "processCooperation")
        if (!isCooperationInfoValid) {
            return
        }
        if (notify != null) {
            XLog.i(TAG, "processCooperation mode = ${notify.type}")
            when (notify.type) {
                EntityOuterClass.Entity.CooperationType.WhiteBoard -> {
                    XLog.i(TAG, "processCooperation WHITEBOARD")
                    val ctrlResult = CtrlResult<String>()
                    ctrlResult.status = true
                    ctrlResult.isMyself = notify.ownerId == LeiaBoxEngine.getInstance().callManager().selfUserId
                    ctrlResult.type = 0
                    ctrlResult.ownerId = notify.ownerId
                    mViewModel.setCtrlLiveData(ctrlResult)
                    if (ctrlResult.isMyself) {
                        provideTag(getString(R.string.start_board))
                    }
                }

                EntityOuterClass.Entity.CooperationType.RealTimeAnnotation -> {
                    XLog.i(TAG, "processCooperation REALTIMEANNOTATION")
                    val ctrlResult = CtrlResult<String>()
                    ctrlResult.status = true
                    ctrlResult.isMyself = notify.ownerId == LeiaBoxEngine.getInstance().callManager().selfUserId
                    ctrlResult.type = 1
                    ctrlResult.btCtrlId = notify.beCtrlId
                    ctrlResult.ownerId = notify.ownerId
                    mViewModel.setCtrlLiveData(ctrlResult)
                    if (ctrlResult.isMyself) {
                        provideTag(getString(R.string.start_real_annotation))
                    }
                }

                EntityOuterClass.Entity.CooperationType.Freeze -> {
                    XLog.i(TAG, "processCooperation FREEZE")
                    val ctrlResult = CtrlResult<String>()
                    ctrlResult.status = true
                    ctrlResult.type = 2
                    ctrlResult.isMyself = notify.ownerId == LeiaBoxEngine.getInstance().callManager().selfUserId
                    if (ctrlResult.isMyself) {
                        // The owner receives ownerUrl and others receive receiverUrl as data. Only
                        // the owner's tag carries the image URI.
                        ctrlResult.setData(notify.ownerUrl)
                        DebugUtils.logI("Freeze:" + notify.ownerUrl, 2)
                        provideTag(getString(R.string.start_freeze), notify.ownerUrl)
                    } else {
                        ctrlResult.setData(notify.receiverUrl)
                    }
                    ctrlResult.ownerId = notify.ownerId
                    mViewModel.setCtrlLiveData(ctrlResult)
                }

                EntityOuterClass.Entity.CooperationType.SlamAnnotation -> {
                    XLog.i(TAG, "processCooperation SLAMANNOTATION")
                    val ctrlResult = CtrlResult<String>()
                    ctrlResult.status = true
                    ctrlResult.isMyself = notify.ownerId == LeiaBoxEngine.getInstance().callManager().selfUserId
                    ctrlResult.type = 3
                    ctrlResult.btCtrlId = notify.beCtrlId
                    ctrlResult.ownerId = notify.ownerId
                    if (ctrlResult.isMyself) {
                        provideTag(getString(R.string.start_slam_annotation))
                    }
                    mViewModel.setCtrlLiveData(ctrlResult)
                }

                EntityOuterClass.Entity.CooperationType.ScreenShare -> {
                    XLog.i(TAG, "processCooperation ScreenShare")
                    val ctrlResult = CtrlResult<String>()
                    ctrlResult.status = true
                    ctrlResult.isMyself = notify.ownerId == LeiaBoxEngine.getInstance().callManager().selfUserId
                    ctrlResult.type = 4
                    ctrlResult.btCtrlId = notify.beCtrlId
                    ctrlResult.ownerId = notify.ownerId
                    if (ctrlResult.isMyself) {
                        provideTag(getString(R.string.start_screen_share))
                    }
                    mViewModel.setCtrlLiveData(ctrlResult)
                }

                // Normal closes whatever mode is current: the current mControlMode picks the type,
                // and the result is posted with status false. NORMAL_MODE and unknown modes post
                // nothing.
                EntityOuterClass.Entity.CooperationType.Normal -> {
                    when (mControlMode) {
                        FREEZE_MODE -> {
                            val ctrlResult = CtrlResult<String>()
                            ctrlResult.status = false
                            ctrlResult.type = 2
                            ctrlResult.isMyself = notify.ownerId == LeiaBoxEngine.getInstance().callManager().selfUserId
                            if (ctrlResult.isMyself) {
                                ctrlResult.setData(notify.ownerUrl)
                                provideTag(getString(R.string.close_freeze))
                            } else {
                                ctrlResult.setData(notify.receiverUrl)
                            }
                            ctrlResult.ownerId = notify.ownerId
                            mViewModel.setCtrlLiveData(ctrlResult)
                        }

                        WHITEBOARD_MODE -> {
                            val ctrlResult = CtrlResult<String>()
                            ctrlResult.status = false
                            ctrlResult.isMyself = notify.ownerId == LeiaBoxEngine.getInstance().callManager().selfUserId
                            ctrlResult.type = 0
                            ctrlResult.ownerId = notify.ownerId
                            if (ctrlResult.isMyself) {
                                provideTag(getString(R.string.close_board))
                            }
                            mViewModel.setCtrlLiveData(ctrlResult)
                        }

                        MARK_MODE -> {
                            val ctrlResult = CtrlResult<String>()
                            ctrlResult.status = false
                            ctrlResult.isMyself = notify.ownerId == LeiaBoxEngine.getInstance().callManager().selfUserId
                            ctrlResult.type = 1
                            ctrlResult.btCtrlId = notify.beCtrlId
                            ctrlResult.ownerId = notify.ownerId
                            if (ctrlResult.isMyself) {
                                provideTag(getString(R.string.close_real_annotation))
                            }
                            mViewModel.setCtrlLiveData(ctrlResult)
                        }

                        SLAM_MODE -> {
                            val ctrlResult = CtrlResult<String>()
                            ctrlResult.status = false
                            ctrlResult.isMyself = notify.ownerId == LeiaBoxEngine.getInstance().callManager().selfUserId
                            ctrlResult.type = 3
                            ctrlResult.btCtrlId = notify.beCtrlId
                            ctrlResult.ownerId = notify.ownerId
                            if (ctrlResult.isMyself) {
                                provideTag(getString(R.string.close_slam_annotation))
                            }
                            mViewModel.setCtrlLiveData(ctrlResult)
                        }

                        // Closing screen sharing records no tag, and the local user id comes from
                        // LeiaBoxUtils.getCallManager() rather than LeiaBoxEngine.
                        SCREENSHARING_MODE -> {
                            val ctrlResult = CtrlResult<String>()
                            ctrlResult.status = false
                            ctrlResult.isMyself = notify.ownerId == LeiaBoxUtils.getCallManager().selfUserId
                            ctrlResult.type = 4
                            ctrlResult.btCtrlId = notify.beCtrlId
                            ctrlResult.ownerId = notify.ownerId
                            mViewModel.setCtrlLiveData(ctrlResult)
                        }

                        else -> {
                        }
                    }
                }

                else -> {
                    XLog.e(TAG, "processCooperation Error type: ${notify.type}")
                }
            }
        }
    }

    /**
     * Works only when the instance has flag 64. It loads the stored meeting JSON, or starts a new
     * MeetingTagEntity for the current conference when the stored text is blank or not JSON. It
     * appends one tag and saves the whole entity back, so tags accumulate in the stored content
     * across calls.
     */
    private fun provideTag(title: String, imgUri: String? = null) {
        if (HiLeiaPS.getInstance().hasFlag(64)) {
            val meetingContent = SpKeyUtil.getInstance().meetingContent
            val meetingTag: MeetingTagEntity
            if (ExtUtils.isNullString(meetingContent) || !GsonUtils.isJSON(meetingContent)) {
                meetingTag = MeetingTagEntity(targetEntity = TargetEntity(
                    sessionID = HiLeiaPS.getConferenceConfig().currentConference.id.toString(),
                    hostName = HiLeiaPS.getConferenceConfig().currentConference.creater,
                    startTime = HiLeiaPS.getConferenceConfig().currentConference.startTime)
                )
            } else {
                meetingTag = GsonUtils.fromJson(meetingContent, MeetingTagEntity::class.java)
            }
            val timeStamp = TimeUtils.getCurTimeString()
            // spanDuration is the interval between now and the conference start time, both as
            // strings from TimeUtils.
            val spanDuration = TimeUtils.getIntervalTime(timeStamp, HiLeiaPS.getConferenceConfig().currentConference.startTime)
            val tagEntity = TagEntity(tagName = title,
                targetName = title,
                curUserID = HiLeiaPS.getCurrentNo(),
                curUserName = HiLeiaPS.getCurrentName(),
                timeStamp = TimeUtils.getCurTimeString(),
                spanDuration = spanDuration,
                extendField = if (ExtUtils.isNullString(imgUri)) null else "{\"uri\":\"$imgUri\"}",
                streamCode = HiLeiaPS.getSDKConfig().token)
            // The appended tag carries an extendField with the URI only when imgUri is not blank;
            // otherwise that field is null.
            meetingTag.tags.add(tagEntity)
            SpKeyUtil.getInstance().meetingContent = GsonUtils.toJson(meetingTag)
        }
    }

    /**
     * Starts processSlamMarkUpdateTask in a coroutine from the activity's launch, passing the
     * notice, which may be null, together with this activity.
     */
    fun processSlamMarkUpdate(notify: Sync.CSync.DrawRevokeNotify?) {
        launch {
            processSlamMarkUpdateTask(notify,this@CallingActivity)
        }

    }

    /**
     * Zoom notices skip the fragment and go straight to the view model.
     */
    private inner class ChannelNtyCameraZoomObserver : Observer<Sync.CSync.CameraZoomNotify> {
        override fun onChanged(zoomNty: Sync.CSync.CameraZoomNotify) {
            mViewModel.processCameraZoom(zoomNty)
        }
    }

    /**
     * Null messages are dropped; the rest reach the fragment only while it is attached.
     */
    private inner class ChannelMsgLiveDataObserver : Observer<EntityOuterClass.Entity.ChannelMsgInfo?> {
        override fun onChanged(info: EntityOuterClass.Entity.ChannelMsgInfo?) {
            info?.let {
                channelMsgNotify(info)
            }
        }
    }

    fun channelMsgNotify(
        info: EntityOuterClass.Entity.ChannelMsgInfo
    ) {
        if (mCallingVideoFragment.isAdded) {
            mCallingVideoFragment.processChannelMsgNotify(info)
        }
    }

    /**
     * Mark, SLAM mark and drawing notices follow the same rule: null is skipped, and the fragment
     * must be attached.
     */
    private inner class SyncMarkLiveDataObserver : Observer<Sync.CSync.SyncMarkNotify?> {
        override fun onChanged(mark: Sync.CSync.SyncMarkNotify?) {
            mark?.let {
                if (mCallingVideoFragment.isAdded) {
                    mCallingVideoFragment.processMarkOperation(it)
                }
            }

        }
    }

    private inner class SlamMarkLiveDataObserver : Observer<Sync.CSync.SlamMarkNotify?> {
        override fun onChanged(mark: Sync.CSync.SlamMarkNotify?) {
            mark?.let {
                if (mCallingVideoFragment.isAdded) {
                    mCallingVideoFragment.addSlamMark(it)
                }
            }

        }
    }

    private inner class DrawLiveDataObserver : Observer<Sync.CSync.DrawDataWebNotify?> {
        override fun onChanged(drawData: Sync.CSync.DrawDataWebNotify?) {
            drawData?.let {
                if (mCallingVideoFragment.isAdded) {
                    mCallingVideoFragment.processDrawLiveData(drawData)
                }
            }

        }
    }

    /**
     * The clear notice's payload is not used; the fragment clears all drawing.
     */
    private inner class DrawClearLiveDataObserver : Observer<Sync.CSync.DrawDataArrayNotify> {
        override fun onChanged(drawDataArray: Sync.CSync.DrawDataArrayNotify) {
            if (mCallingVideoFragment.isAdded) {
                mCallingVideoFragment.processClearDraw()
            }
        }
    }

    private inner class DrawRevokeLiveDataObserver : Observer<Sync.CSync.DrawDataArrayNotify> {
        override fun onChanged(drawDataArray: Sync.CSync.DrawDataArrayNotify) {
            if (mCallingVideoFragment.isAdded) {
                mCallingVideoFragment.processRevokeDraw(drawDataArray)
            }
        }
    }

    /**
     * Maps a close reason to a hint string. 21 and 22 share the busy text, 20 and 108 the
     * terminated text, 6 its own text, and 29, 30 and every unlisted code the timeout text; for
     * example 99 gives the timeout text. The log shows null for codes that RetCode does not
     * define.
     */
    private fun getHintByReasonCode(
        reasonCode: Int
    ): Int {
        XLog.i(TAG, "getHintByReasonCode: %s", Retcode.RetCode.forNumber(reasonCode)?.toString())
        return when (reasonCode) {
            6 ->
                R.string.voip_call_cannot_call_yourself
            20 ->
                R.string.voip_call_terminated
            21 ->
                R.string.voip_mt_busy
            22 ->
                R.string.voip_mt_busy
            29 ->
                R.string.voip_call_timeout
            30 ->
                R.string.voip_call_timeout
            108 ->
                R.string.voip_call_terminated
            else ->
                R.string.voip_call_timeout
        }
    }

    /**
     * 主动挂断或者取消会议时 保持状态
     */
    private fun endConferenceState(hintByReasonCode: Int) {
        // Reports the end of the call according to the current state. A caller still waiting is
        // cancelled, a callee or invitee still waiting is declined and refused, and the talking
        // states report finished or stopped and move to an end-talking state. All other states
        // report nothing.
        DebugUtils.logI("endConferenceState hintByReasonCode:$hintByReasonCode", 1)
        when (HiLeiaPS.getState()) {
            PSState.CallerConferenceWaitingJoinChannel -> {
                EventManager.callStateCancelled(HiLeiaPS.getConferenceId(), 10)
                HiLeiaPS.setCancelCode(ConferenceUserState.ConferenceUserStateTerminate)
                HiLeiaPS.getInstance().state = PSState.CallerConferenceCancel
            }

            PSState.CalleeConferenceWaitingJoinChannel -> {
                DebugUtils.logI("被呼叫人等待中：SESSION_CLOSED", 1)
                EventManager.callStateDeclined(HiLeiaPS.getConferenceId(), HiLeiaPS.getCurrentNo(), 6)
                HiLeiaPS.getInstance().calleeCancelState = ConferenceUserState.ConferenceUserStateRefused
            }

            PSState.JoinMeetingWaitingJoinChannel -> {
                DebugUtils.logI("被邀请人等待中：SESSION_CLOSED", 1)
                EventManager.callStateDeclined(HiLeiaPS.getConferenceId(), HiLeiaPS.getCurrentNo(), 6)
                HiLeiaPS.getInstance().calleeCancelState = ConferenceUserState.ConferenceUserStateRefused
            }

            PSState.CallerConferenceTalking,
            PSState.CallerConferenceJoinChannelSucceeded,
            -> {
                // Only code 20 counts as a finished call; for example 29 reports callStateStopped
                // with 1.
                if (hintByReasonCode == 20) {
                    EventManager.callStateFinished(HiLeiaPS.getConferenceId())
                } else {
                    EventManager.callStateStopped(HiLeiaPS.getConferenceId(), 1)
                }
                HiLeiaPS.getInstance().state = PSState.CallerConferenceEndTalking
            }

            PSState.CalleeConferenceTalking,
            PSState.CalleeConferenceJoinChannelSucceeded,
            -> {
                endCalleeTalking(hintByReasonCode)
            }

            // Join-meeting talking states share the callee path, so they end in
            // CalleeConferenceEndTalking.
            PSState.JoinMeetingTalking,
            PSState.JoinMeetingLaunchLeiaTalkSucceeded,
            -> {
                endCalleeTalking(hintByReasonCode)
            }
            else -> {
            }
        }
    }

    /**
     * Shared by the callee and join-meeting states: code 20 is reported as finished, and every
     * other code as stopped.
     */
    private fun endCalleeTalking(hintByReasonCode: Int) {
        if (hintByReasonCode == 20) {
            EventManager.callStateFinished(HiLeiaPS.getConferenceId())
        } else {
            EventManager.callStateStopped(HiLeiaPS.getConferenceId(), 1)
        }
        HiLeiaPS.getInstance().state = PSState.CalleeConferenceEndTalking
    }

    /**
     * 结束会话
     */
    fun closeSession(
        hintByReasonCode: Int
    ) {
        // isScreenSharing is cleared before the latch check, so even repeated calls clear it. The
        // first call alone reports the end state (except for 108), deletes the call files, shows
        // the hang-up tip, plays the end sound and finishes after a delay of 1000.
        isScreenSharing = false
        if (isNeedClose) {
            return
        }
        isNeedClose = true
        if (108 != hintByReasonCode) {
            endConferenceState(hintByReasonCode)
        }
        deleteFile()

        showHangupTip(getHintByReasonCode(hintByReasonCode))
        gotoMainActivity(1000)
    }

    private fun deleteFile() {
        // File cleanup runs on Dispatchers.IO, so closeSession does not wait for it.
        launch(Dispatchers.IO) {
            deleteFileTask()
        }
    }

    /**
     * bringToFront lifts the tip above the video views before its text is set.
     */
    private fun showHangupTip(resId: Int) {
        findViewById<TextView>(R.id.txt_hangup_tip).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txt_hangup_tip).bringToFront()
        findViewById<TextView>(R.id.txt_hangup_tip).text = getString(resId)
    }

    private fun gotoMainActivity(
        delayMills: Int
    ) {
        SoundPlayUtil.getInstance(LeiaBoxUtils.getContext()).playEndCallSound()
        finishedDelay(delayMills)
    }

    /**
     * Acts only when this user is the one being controlled and the type is 3. The mic is then
     * switched to the requested on or off state.
     */
    private inner class RemoteControlDataObserver : Observer<Sync.CSync.RemoteControl> {
        override fun onChanged(data: Sync.CSync.RemoteControl?) {
            data?.let {
                DebugUtils.logI("RemoteControlDataObserver:${data.type},${data.onOff}", 1)
                if (HiLeiaPS.getConferenceConfig().selfUserId == data.controledUserId && data.type == 3) {
                    mViewModel.switchMic(this@CallingActivity, data.onOff, true)

                }
            }

        }

    }

    /**
     * Joins arriving here are passed with true, while users loaded in loadChannelUserState are
     * passed with false.
     */
    private inner class JoinChannelUserStateDataObserver
        : Observer<EntityOuterClass.Entity.ChannelUserStateInfo?> {
        override fun onChanged(info: EntityOuterClass.Entity.ChannelUserStateInfo?) {
            info?.let {
                DebugUtils.logI("JoinChannelUserStateDataObserver：${info.sessionState},userId:${info.userID}", 1)
                if (mCallingVideoFragment.isAdded) {
                    mCallingVideoFragment.joinChannelUser(info, true)
                }

            }

        }

    }

    /**
     * For sessionState 4, a user who is not yet in the member list is parked in
     * userStateChangeInfo, only the latest one kept, and the conference is re-checked so that
     * memberList can finish the update. A known member is updated at once and gets an avatar
     * placeholder if needed. Other states are forwarded directly.
     */
    private inner class UpdateChannelUserStateDataObserver
        : Observer<EntityOuterClass.Entity.ChannelUserStateInfo?> {
        override fun onChanged(info: EntityOuterClass.Entity.ChannelUserStateInfo?) {
            info?.let {
                DebugUtils.logI("UpdateChannelUserStateDataObserver：${info.sessionState},userId:${info.userID}", 1)
                if (info.sessionState == 4) {
                    val currentMember = HiLeiaPS.getConferenceConfig().mTotalCallList.firstOrNull {
                        it.leiaID == info.userID
                    }
                    if (currentMember == null) {
                        userStateChange = true
                        userStateChangeInfo = info
                        mViewModel.checkConferenceState(HiLeiaPS.getConferenceId().toString(), HiLeiaPS.getCurrentNo())
                        return
                    }

                    processUpdateChannelUser(info)
                    val currentAvatar = HiLeiaPS.getConferenceConfig().mTotalAvatarList.firstOrNull {
                        it.leiaID == info.userID
                    }
                    if (currentAvatar == null && HiLeiaPS.getExternalConfig().showAvatarAndInvitation) {
                        val newEntity = AvatarEntity(no = currentMember.memberID, leiaID = currentMember.leiaID)
                        HiLeiaPS.getConferenceConfig().mTotalAvatarList.add(newEntity)
                        // If a fetch chain is already running, the new placeholder waits for the
                        // avatar observer to reach it.
                        if (!userStateChange) {
                            userStateChange = true
                            mAvatarViewModel.getAvatar(currentMember.memberID)
                            return
                        }
                    }
                } else {
                    processUpdateChannelUser(info)
                }


            }
        }

    }

    /**
     * Open so that subclasses can change how user updates reach the video view.
     */
    open fun processUpdateChannelUser(info: EntityOuterClass.Entity.ChannelUserStateInfo) {
        if (mCallingVideoFragment.isAdded) {
            mCallingVideoFragment.updateChannelUser(info)
        }
    }

    /**
     * The fragment check happens before the detail request, and the quit is forwarded inside the
     * callback whatever the result. The name stays empty when the detail is null, the list is
     * empty or no imUserID matches. The pending user-change flag is also cleared.
     */
    inner class QuitChannelUserStateDataObserver : Observer<EntityOuterClass.Entity.ChannelUserStateInfo?> {
        override fun onChanged(info: EntityOuterClass.Entity.ChannelUserStateInfo?) {
            info?.let {
                DebugUtils.logI("QuitChannelUserStateDataObserver:${info.sessionState},userId:${info.userID}", 1)
                if (mCallingVideoFragment.isAdded) {

                    var quitMemberName = ""
                    HiLeiaPS.getInstance().getConferenceDetail(HiLeiaPS.getConferenceId().toString(), false) { data ->
                        data?.let {
                            if (!data.selfMessageList.isNullOrEmpty()) {
                                val quitMember = data.selfMessageList.find {
                                    it.imUserID == info.userID.toString()
                                }
                                quitMember?.let {
                                    quitMemberName = quitMember.nickName
                                }
                            }
                        }
                        mCallingVideoFragment.quitChannelUser(info, quitMemberName)
                        if (userStateChange) {
                            userStateChange = false
                        }
                    }
                }


            }

        }

    }

    /**
     * Null results are skipped; the rest go to ctrlLiveData.
     */
    private inner class CtrlLiveDataObserver : Observer<CtrlResult<String>?> {
        override fun onChanged(ctrlResult: CtrlResult<String>?) {
            ctrlResult?.let {
                ctrlLiveData(ctrlResult)
            }

        }

    }

    /**
     * Both the fragment update and the screen-sharing UI need the fragment to be attached; while
     * it is detached the whole result is dropped.
     */
    fun ctrlLiveData(ctrlResult: CtrlResult<String>) {
        if (mCallingVideoFragment.isAdded) {
            mCallingVideoFragment.processCtrlLiveData(ctrlResult)
            processScreenSharing(ctrlResult)
        }
    }

    /**
     * Reacts only to type 4 results for the local user. Start sends the activity to the background
     * and shows the stop-sharing text; end hides that text.
     */
    private fun processScreenSharing(ctrlResult: CtrlResult<String>) {
        if (ctrlResult.type == 4) {
            if (ctrlResult.isMyself) {
                if (ctrlResult.status) {
                    onSwitchToBackground()
                    findViewById<TextView>(R.id.txt_stop_screensharing).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.txt_stop_screensharing).visibility = View.GONE
                }
            }
        }
    }

    /**
     * State 4 enters the media channel. For JOIN_CALL the engine is first re-initialised with the
     * session config, and initMediaConfig then reapplies the settings to that engine. State 5
     * closes only this view model's session, reporting an error when the hang-up button was still
     * enabled, then closing with the server's reason.
     */
    private inner class SessionStateDataObserver : Observer<EntityOuterClass.Entity.SessionStateInfo?> {
        override fun onChanged(sessionStateInfo: EntityOuterClass.Entity.SessionStateInfo?) {
            sessionStateInfo?.let {
                DebugUtils.logI("SessionStateDataObserver sessionState:${sessionStateInfo.sessionState}", 1)
                when (sessionStateInfo.sessionState) {
                    4 -> {
                        DebugUtils.logI("SESSION_TALKING_VALUE callType:$callType", 1)
                        if (Constants.JOIN_CALL == callType) {
                            mViewModel.initMediaEngineWithSessionConfig(LeiaBoxUtils.getContext())
                            initMediaConfig()
                        }
                        enterMediaChannel()
                        if (mCallingVideoFragment.isAdded) {
                            mCallingVideoFragment.initTalkingMenuBtnState()
                        }
                    }

                    5 -> {
                        if (mViewModel.sessionId == sessionStateInfo.sessionId) {
                            if (findViewById<HiAlphaImageButton>(R.id.btn_hangup).isEnabled) {
                                ErrorEventManager.sendErrorMessage(13002,
                                    String.format(getString(R.string.exception_message_session_close),
                                        sessionStateInfo.closeReason))
                            }
                            findViewById<HiAlphaImageButton>(R.id.btn_hangup).isEnabled = false
                            closeSession(sessionStateInfo.closeReason)
                        }
                    }
                }
            }

        }

    }

    /**
     * A finishing activity starts teardown in onPause, so the channel and engine are released
     * before onDestroy.
     */
    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            DebugUtils.logI("onPause isFinishing", 1)
            destroyCall()
        }
    }

    /**
     * Leaving the foreground while sharing brings up the floating window, asking for the overlay
     * permission first if needed.
     */
    override fun onStop() {
        super.onStop()
        if (isScreenSharing) {
            displayScreenShareWindow()
        }

    }

    /**
     * On returning while sharing, the floating window tagged SCREEN_SHARE_TAG is dismissed.
     */
    override fun onRestart() {
        super.onRestart()
        DebugUtils.logI("onRestart:$isScreenSharing", 1)
        if (isScreenSharing) {
            with(CysavanFloat) {
                dismiss(Constants.SCREEN_SHARE_TAG)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        DebugUtils.logI("$TAG onStart:$isScreenSharing", 1)

    }


    /**
     * super is never called, so back never finishes this activity here. When the fragment reports
     * it is done and sharing is active, the activity goes to the background; otherwise nothing
     * happens.
     */
    override fun onBackPressed() {
        if (mCallingVideoFragment.isAdded) {
            val finish = mCallingVideoFragment.onBackPressed()
            if (finish) {
                if (isScreenSharing) {
                    onSwitchToBackground()
                }
            }
        }
    }

    /**
     * The floating window is tagged with SCREEN_SHARE_TAG, which is the tag that onRestart and
     * destroyCall dismiss.
     */
    private fun displayScreenShare() {
        CysavanFloat.with(this).apply {
            setShowPattern(ShowPattern.BACKGROUND)
            setSidePattern(SidePattern.RESULT_SIDE)
            setMirrorX(true)
            setLayout(R.layout.in_call_layout)
            setTag(Constants.SCREEN_SHARE_TAG)
            show()
        }

    }

    /**
     * On API 23 and above without the overlay permission, opens this package's overlay settings
     * with REQ_PERMISSION_OVERLAY, and onActivityResult tries again. Otherwise the window is shown
     * directly.
     */
    private fun displayScreenShareWindow() {
        if (isScreenSharing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")), REQ_PERMISSION_OVERLAY)

                } else {
                    displayScreenShare()
                }
            } else {
                displayScreenShare()
            }
        }
    }

    /**
     * The result is forwarded to the current fragment first, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        DebugUtils.logI("onActivityResult:$requestCode,$resultCode", 1)
        if (mCurFragment.isAdded) {
            mCurFragment.onActivityResult(requestCode, resultCode, data)
        }

        // resultCode is not checked; the window is attempted whenever sharing is still active.
        if (requestCode == REQ_PERMISSION_OVERLAY && isScreenSharing) {
            displayScreenShare()
        }

    }

    /**
     *自己的摄像头是否处于可用正常状态
     */
    private fun checkSelfCameraNormalCondition(): Boolean {
        // True only in NORMAL_MODE while not sharing the screen.
        return mControlMode == NORMAL_MODE && !isScreenSharing
    }

    /**
     * A nested class rather than an inner one, holding the activity only through a WeakReference,
     * so the engine keeping this listener does not keep the activity alive. Each callback returns
     * once the activity has been collected.
     */
    class MyChannelStatusListener(callingActivity: CallingActivity) : IMediaEngine.ChannelStatusListener {
        private var weakReference: WeakReference<CallingActivity>? = null

        init {
            weakReference = WeakReference<CallingActivity>(callingActivity)
        }

        override fun onUserJoined(uid: String) {
            DebugUtils.logI("onUserJoined:$uid", 1)
        }

        override fun onUserOffline(uid: String) {
            XLog.i("CallingActivity", "onUserOffline:$uid")
        }

        /**
         * runOnUiThread runs the state changes and the view work on the main thread. The state
         * moves from each waiting state to its join-succeeded state. Then, in order, the media
         * controls are enabled, channel users are loaded, cooperation is replayed and the camera
         * is opened.
         */
        override fun onJoinChannelSuccess() {
            DebugUtils.logI("onJoinChannelSuccess", 1)
            val activity = weakReference?.get() ?: return
            activity.runOnUiThread {
                // 设置状态
                when (HiLeiaPS.getState()) {
                    PSState.CallerConferenceWaitingJoinChannel -> {
                        val currentCallSession = LeiaBoxUtils.getCallManager().curCallSession
                        // Only the caller stores the room id and key from the current call
                        // session.
                        HiLeiaPS.getConferenceConfig().roomId = currentCallSession.roomId
                        HiLeiaPS.getConferenceConfig().roomKey = currentCallSession.roomKey.toString()
                        HiLeiaPS.getInstance().state = PSState.CallerConferenceJoinChannelSucceeded
                    }
                    PSState.CalleeConferenceWaitingJoinChannel -> HiLeiaPS.getInstance().state = PSState.CalleeConferenceJoinChannelSucceeded

                    PSState.JoinMeetingWaitingJoinChannel -> HiLeiaPS.getInstance().state = PSState.JoinMeetingLaunchLeiaTalkSucceeded

                    else -> {
                    }
                }

                activity.enableMediaView()
                activity.loadChannelUserState()
                activity.enterCooperationMode()
                activity.autoOpenH100Camera()
            }
        }

        override fun onRtcStats(networkLost: NetworkLost?) {}

        /**
         * Only the entry whose userId is "0" is handled, as the local quality; entries for other
         * users are ignored.
         */
        override fun onNetworkQuality(quality: NetworkQuality) {
            val activity = weakReference?.get() ?: return

            activity.runOnUiThread {
                if (quality.userId == "0") {
                    activity.showLocalNetworkQuality(quality)
                }
            }
        }
    }

    /**
     * Also holds the activity weakly. Volume data goes to the current fragment only when it is a
     * CallingVideoFragment, and it is passed without switching threads.
     */
    class MyChannelVolumeListener(callingActivity: CallingActivity) : IMediaEngine.ChannelVolumeListener {
        private var weakReference: WeakReference<CallingActivity>? = null

        init {
            weakReference = WeakReference<CallingActivity>(callingActivity)
        }

        override fun onAudioVolumeIndication(
            speakers: MutableList<MediaAudioVolumeInfo>?,
            totalVolume: Int
        ) {
            val activity = weakReference?.get() ?: return
            val curFragment = activity.mCurFragment
            if (curFragment is CallingVideoFragment) {
                curFragment.onAudioVolumeIndication(speakers, totalVolume)
            }
        }
    }

}
