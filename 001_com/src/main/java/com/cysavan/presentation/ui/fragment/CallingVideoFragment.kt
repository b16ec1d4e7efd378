/*
 * Drives the in-call video screen, keeping two lists in step: a horizontal avatar list fed by
 * AudioUserAdapter and a video grid fed by GridVideoAdapter, from which one user's video can be
 * moved into a fullscreen card. Channel events enter through public methods such as
 * joinChannelUser, updateChannelUser, quitChannelUser, processCtrlLiveData and
 * processChannelMsgNotify. These methods update the adapters, switch the cooperation overlays for
 * whiteboard, mark, freeze, slam and screen sharing, and post lines to an on-screen log. The
 * current mode lives in the shared static CallingActivity.mControlMode and fullscreen state lives
 * in the MediaViewHolder singleton, so many methods read and write both. Log lines, the log
 * auto-hide timer and volume updates all pass through CallingHandler on the main looper, which
 * holds the fragment only weakly.
 */
package com.cysavan.presentation.ui.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.drasarex.command.collector.LifecycleCommand
import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.drasarex.command.collector.h100.ViewVoiceConfig
import com.hileia.common.enginer.LeiaBoxEngine
import com.hileia.common.entity.proto.EntityOuterClass.Entity.ChannelMsgInfo
import com.hileia.common.entity.proto.EntityOuterClass.Entity.ChannelUserData
import com.hileia.common.entity.proto.EntityOuterClass.Entity.ChannelUserStateInfo
import com.hileia.common.entity.proto.EntityOuterClass.Entity.CooperationType
import com.hileia.common.entity.proto.Enums
import com.hileia.common.entity.proto.Sync.CSync.DrawDataArrayNotify
import com.hileia.common.entity.proto.Sync.CSync.DrawDataWebNotify
import com.hileia.common.entity.proto.Sync.CSync.SlamMarkNotify
import com.hileia.common.entity.proto.Sync.CSync.SyncMarkNotify
import com.hileia.common.utils.XLog
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.core.ErrorEventManager
import com.cysavan.hileiaps.manager.data.SendFileEntity
import com.cysavan.hileiaps.net.model.AvatarEntity
import com.cysavan.hileiaps.net.model.MeetingTagEntity
import com.cysavan.hileiaps.net.model.MemberRes
import com.cysavan.hileiaps.net.model.TagEntity
import com.cysavan.hileiaps.net.model.TargetEntity
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.hileiaps.utils.ExtUtils
import com.cysavan.hileiaps.utils.addTo
import com.cysavan.mediaengine.MediaEngineHolder
import com.cysavan.mediaengine.MediaViewHolder
import com.cysavan.mediaengine.entity.MediaAudioVolumeInfo
import com.cysavan.mediaengine.entity.MediaView
import com.cysavan.presentation.Constants
import com.cysavan.presentation.listener.RecyclerViewMultiClickListener
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.adapter.AudioUserAdapter
import com.cysavan.presentation.ui.adapter.GridVideoAdapter
import com.cysavan.presentation.ui.adapter.HorizontalLayoutManager
import com.cysavan.presentation.ui.base.BaseLazyFragment
import com.cysavan.presentation.ui.viewmodel.InCallViewModel
import com.cysavan.presentation.ui.widget.HiAlphaImageButton
import com.cysavan.presentation.ui.widget.MyItemAnimator
import com.cysavan.presentation.ui.widget.dialog.ControlDialog
import com.cysavan.presentation.ui.widget.media.GraffitiLayout
import com.cysavan.presentation.ui.widget.media.PointerLayout
import com.cysavan.presentation.ui.widget.media.SlamLayout
import com.cysavan.presentation.ui.widget.recyclerviewhelper.LinearSpaceItemDecoration
import com.cysavan.publiclib.entity.media.ActionResult
import com.cysavan.publiclib.entity.reqresult.CtrlResult
import com.cysavan.publiclib.glidemodule.HiGlideApp
import com.cysavan.publiclib.toast.ToastUtils
import com.cysavan.publiclib.urlmanager.RetrofitUrlManager
import com.cysavan.publiclib.utils.DensityUtil
import com.cysavan.publiclib.utils.FileUtils
import com.cysavan.publiclib.utils.GsonUtils
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.OnMultiClickListener
import com.cysavan.publiclib.utils.ScreenUtils
import com.cysavan.publiclib.utils.SoundPlayUtil
import com.cysavan.publiclib.utils.SpKeyUtil
import com.cysavan.publiclib.utils.TimeUtils
import com.cysavan.publiclib.utils.image.ImageUtils
import com.cysavan.publiclib.widget.LoggerRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.LazyThreadSafetyMode

/**
 * Implements IVoiceHandle so that spoken command keys reach handleVoiceResult near the end of the
 * class.
 */
open class CallingVideoFragment : BaseLazyFragment(false), IVoiceHandle {

    /**
     * Borrowed from the host activity rather than created here, so this fragment and
     * CallingActivity share one view model. The cast throws if the fragment is attached to any
     * other activity, and requireActivity throws if the lazy block first runs while the fragment
     * is detached.
     */
    private val mViewModel: InCallViewModel by lazy {
        (requireActivity() as CallingActivity).mViewModel
    }

    override var TAG = "CallingVideoFragment"

    companion object {
        fun newInstance(): CallingVideoFragment {
            return CallingVideoFragment()
        }
    }

    /**
     * LazyThreadSafetyMode.NONE takes no lock, so both adapters are meant to be touched from a
     * single thread.
     */
    private val audioUserAdapter: AudioUserAdapter by lazy(LazyThreadSafetyMode.NONE) {
        AudioUserAdapter()
    }

    /**
     * Holds the users whose video is shown in the grid. Its getUserInfoList is the lookup that
     * most membership checks in this class use, such as indexOfFirst by userID. It is built with
     * the context from LeiaBoxUtils rather than the fragment's own.
     */
    internal val gridVideoAdapter: GridVideoAdapter by lazy(LazyThreadSafetyMode.NONE) {
        GridVideoAdapter(LeiaBoxUtils.getContext())
    }

    /**
     * Set when sendBoardImageFile starts an upload and cleared when insertBitmapToBoard places a
     * whiteboard image. While it is true, progressChanged keeps showing the progress bar.
     */
    private var isFileTransferInWhiteBoard: Boolean = false
    private var isFullscreenMode: Boolean = false
    private var mCurModeCtrlResult: CtrlResult<String>? = null
    /**
     * A single flag for the whole fragment, not one per member. The remote-control listener
     * inverts it and sends the new value, so toggling one member and then another starts from the
     * value left by the first.
     */
    private var isRemoteControlFlashlight: Boolean = false
    /**
     * Remembers the user whose video tile was last removed. After a cooperation mode ends,
     * responseExitSlamMode, responseExitMarkMode and responseExitScreenSharingMode retry leaving
     * fullscreen for this user. exitFullScreen resets it to empty, which those methods treat as
     * nothing pending.
     */
    private var mCurrentRemoveVideoUserId: String = ""
    private var isSelfScreenShareRunning: Boolean = false

    /**
     * Created in initView and nulled in onDestroy. Every use goes through ?., so messages posted
     * before initView or after onDestroy are dropped without error.
     */
    private var callingHandler: CallingHandler? = null


    private var hideBottomBarFlag = false

    /**
     * Tapping an avatar row opens the shared ControlDialog for that member. The position indexes
     * mAudioUserList directly, so that list must still match the rows the RecyclerView shows. The
     * dialog also receives the current flashlight flag.
     */
    private val mAvatarClickListener: RecyclerViewMultiClickListener.SimpleOnItemClickListener =
        object : RecyclerViewMultiClickListener.SimpleOnItemClickListener() {
            override fun onItemClick(view: View?, position: Int) {
                ControlDialog.getInstance().setChannelUserStateInfo(audioUserAdapter.mAudioUserList[position])
                ControlDialog.getInstance().show(requireActivity(), mRemoteControlDialogListener)
                ControlDialog.getInstance().setFlashLight(isRemoteControlFlashlight)
            }
        }

    /**
     * Carries out the action picked in ControlDialog against the current call session. Flashlight
     * and camera commands are sent only when the target has video open; otherwise a hint naming
     * the member is shown instead. Hang-up has no video check. Each of the three handled types
     * reports through showError, which both toasts and writes a warning line. When
     * getCurCallSession returns null the command is skipped, but the message still appears.
     */
    private val mRemoteControlDialogListener: ControlDialog.OnClickListener =
        ControlDialog.OnClickListener { controlType: Enums.RemoteControlType?, channelInfo: ChannelUserStateInfo ->
            XLog.d(TAG, "RemoteControlDialog onItemClick : %s", controlType)
            when (controlType) {
                Enums.RemoteControlType.RCFlashLight -> {
                    if (channelInfo.isVideoOpen) {
                        // The flag flips before the command is sent, so switchLight receives the
                        // new requested state; for example, if the flag was false it becomes true
                        // and true is sent.
                        isRemoteControlFlashlight = !isRemoteControlFlashlight
                        showError(
                            String.format(
                                LeiaBoxUtils.getContext()
                                    .getString(R.string.label_remote_switchflashlight),
                                channelInfo.userName
                            )
                        )
                        LeiaBoxEngine.getInstance().callManager().getCurCallSession()
                            ?.switchLight(channelInfo.userID, isRemoteControlFlashlight)
                    } else {
                        showError(
                            String.format(
                                LeiaBoxUtils.getContext()
                                    .getString(R.string.label_remote_control_hint),
                                channelInfo.userName
                            )
                        )
                    }
                }
                Enums.RemoteControlType.RCCamera -> {
                    if (channelInfo.isVideoOpen) {
                        showError(
                            String.format(
                                LeiaBoxUtils.getContext()
                                    .getString(R.string.label_remote_switchcamera),
                                channelInfo.userName
                            )
                        )
                        LeiaBoxEngine.getInstance().callManager().getCurCallSession()
                            ?.switchRemoteCamera(channelInfo.userID)
                    } else {
                        showError(
                            String.format(
                                LeiaBoxUtils.getContext()
                                    .getString(R.string.label_remote_control_hint),
                                channelInfo.userName
                            )
                        )
                    }
                }
                Enums.RemoteControlType.RCHangUp -> {
                    showError(
                        String.format(
                            LeiaBoxUtils.getContext()
                                .getString(R.string.label_remote_endcall),
                            channelInfo.userName
                        )
                    )
                    LeiaBoxEngine.getInstance().callManager().getCurCallSession()
                        ?.hangup(channelInfo.userID)
                }
                else -> {
                }
            }
        }

    /**
     * Returns true only when it consumed the back press by leaving fullscreen. With an empty grid
     * or no fullscreen it returns false, so the caller handles back itself.
     */
    fun onBackPressed(): Boolean {
        val childCnt = gridVideoAdapter.getUserInfoList().size
        if (childCnt > 0) {
            if (MediaViewHolder.getInstance().isInFullScreen) {
                exitFullScreen()
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val command = LifecycleCommand(this)
        // The listener gets a LifecycleCommand bound to this fragment. onDestroy sets the
        // adapter's listener back to null, so the adapter stops holding it.
        gridVideoAdapter.mVideoChangeListener = FullScreenVideoChangeListener(command, this)
    }

    override fun getLayoutId(): Int {
        // Orders the reported screen size so that the longer side is logged as width; for example,
        // a report of 1080 by 1920 logs width 1920 and height 1080. The same layout is returned
        // whatever the size.
        val wSize = ScreenUtils.getScreenSize(LeiaBoxUtils.getContext())
        var width = 0
        var height = 0
        if (wSize[0] > wSize[1]) {
            width = wSize[0]; height = wSize[1]
        } else {
            width = wSize[1]; height = wSize[0]
        }
        XLog.i(TAG, "screen width-%d , height-%d", width, height)
        return R.layout.fragment_incall_video
    }

    override fun initView() {
        // Binds spoken command strings to the hang-up, mic, speaker and camera buttons through
        // ViewVoiceConfig.
        ViewVoiceConfig(requireView().findViewById(R.id.btn_hangup))
            .setViewCommands(getString(R.string.hangup)).config()
        ViewVoiceConfig(requireView().findViewById(R.id.btn_mic)).setViewCommands(getString(R.string.open_microphone)).config()
        ViewVoiceConfig(requireView().findViewById(R.id.btn_speaker)).setViewCommands(getString(R.string.open_speaker)).config()
        ViewVoiceConfig(requireView().findViewById(R.id.btn_opencamera)).setViewCommands(getString(R.string.open_camera)).config()
        // The media engine may not exist yet, so landscape is set only when it does.
        if (MediaEngineHolder.getInstance().mediaEngine != null) {
            MediaEngineHolder.getInstance().mediaEngine.setLandscape(true)
        }
        // The timer started by initMessageList posts through this handler, and any message sent
        // before this point is dropped.
        callingHandler = CallingHandler(this)
    }

    /*
       初始化通话中菜单按钮UI状态
    */
    open fun initTalkingMenuBtnState() {
        refreshSlamBtnState()
        refreshMarkBtnState()
        refreshFreezeBtnState()
    }

    override fun initData() {
        // The mute-all button is shown only when the signed-in user's number equals the conference
        // creator and the SDK reports flag 128. In every other case the button keeps the
        // visibility from the layout.
        if (HiLeiaPS.getSDKConfig().currentInfo.no == HiLeiaPS.conferenceConfig.currentConference.creater) {
            if (HiLeiaPS.getInstance().hasFlag(128)) {
                requireView().findViewById<HiAlphaImageButton>(R.id.btn_mute_all)
                    .visibility = View.VISIBLE
            }
        }
        initAvatarRecyclerView()
        initMessageList()
    }


    fun loadChannelVideoView(userStateInfo: ChannelUserStateInfo) {
        XLog.i(TAG, "loadChannelVideoView")
        // Adds a tile only for a user whose sessionState equals 4 and whose video is open. Any
        // other state is ignored here rather than removed, unlike in updateVideoView.
        if (userStateInfo.sessionState == 4) {
            if (userStateInfo.isVideoOpen) {
                addVideoView(userStateInfo)
            }
        }
    }


    private fun reloadChannelUser() {
        // Rebuilds the avatar list from the session named by the view model's sessionId, matching
        // channel users against the conference's full call list. If that session is not found, the
        // list is left as it was.
        val callSession = LeiaBoxEngine.getInstance().callManager().getSessionById(
            mViewModel.sessionId
        )
        if (null != callSession) {
            audioUserAdapter.addAllAvatar(
                callSession.channelUserData,
                HiLeiaPS.conferenceConfig.mTotalCallList
            )
        }
    }

    override fun initListener() {
        // Each registration looks up its view with requireView, so this must run after the
        // fragment's view exists.
        registerOnClickListener()
        registerPointerEventListener()
        registerGraffitiEventListener()
        registerSlamEventListener()
    }


    private fun registerPointerEventListener() {
        requireView().findViewById<PointerLayout>(R.id.rl_pointer)
            .setPointerListener(object : PointerLayout.PointerListener {
                override fun onPoint(mark: SyncMarkNotify) {
                    mViewModel.mark(mark)
                }

                // A controlling host that frees the pointer asks the view model to switch marking
                // off with an empty id. A non-host only hides its own pointer overlay, and passes
                // isExit false, which skips the fullscreen check done on a real exit.
                override fun onFree(isHost: Boolean) {
                    if (isHost) {
                        mViewModel.switchMark(
                            false,
                            ""
                        )
                    } else {
                        exitMarkMode(isExit = false)
                    }
                }
            })
    }

    private fun registerGraffitiEventListener() {
        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
            .setEventListener(object : GraffitiLayout.GraffitiEventListener {

                // Freeing the board from the controlling host ends freeze or whiteboard mode
                // through the view model. A non-host only hides its local overlay with isExit
                // false. Modes other than these two are ignored.
                override fun onFree(mode: Int, isHost: Boolean) {
                    when (mode) {
                        CallingActivity.FREEZE_MODE -> {
                            // 冻屏模式 下的 退出处理..
                            if (isHost) {
                                mViewModel.switchFreeze(
                                    LeiaBoxUtils.getContext(),
                                    false,
                                    ""
                                )
                            } else {
                                exitFreezeMode(isExit = false)
                            }
                        }
                        CallingActivity.WHITEBOARD_MODE -> {
                            // 白板 模式 下的 退出处理..
                            if (isHost) {
                                mViewModel.switchBoard(false)
                            } else {
                                exitWhiteboardMode(isExit = false)
                            }
                        }
                    }
                }

                override fun onTransferImage() {
                }

                override fun onCaptureCurrentView() {
                    // The capture request from the board toolbar saves the current overlay as an
                    // image through captureView.
                    captureView()
                }

                override fun onePath(onePath: DrawDataWebNotify) {
                    mViewModel.drawData(onePath)
                }

                override fun onErase() {
                    mViewModel.eraseData()
                }

                // In whiteboard mode the image shown in img_receive is cleared along with the
                // strokes; in any other mode that image is kept.
                override fun onClear() {
                    mViewModel.clearData()
                    if (CallingActivity.mControlMode == CallingActivity.WHITEBOARD_MODE) {
                        HiGlideApp.with(this@CallingVideoFragment)
                            .clear(requireView().findViewById<ImageView>(R.id.img_receive))
                    }
                }
            })
    }

    private fun registerSlamEventListener() {
        requireView().findViewById<SlamLayout>(R.id.rl_slam)
            .setEventListener(object : SlamLayout.SlamMarkEventListener {
                override fun addSlamMark(mark: SlamMarkNotify) {
                    mViewModel.slamMark(mark)
                }

                // Mark removal and clearing in slam mode reuse the same eraseData and clearData
                // calls as the graffiti board.
                override fun removeMark() {
                    mViewModel.eraseData()
                }

                override fun clearMark() {
                    mViewModel.clearData()
                }

                override fun saveSlamScene(beCtrlId: String) {
                    // The user id is read before the coroutine starts. The save then runs in
                    // viewModelScope, so it continues after this fragment's view is gone and ends
                    // only with the view model.
                    val userId =
                        LeiaBoxEngine.getInstance().accountManager().userInfo.userID
                    mViewModel.viewModelScope.launch {
                        mViewModel.saveSlamScene(beCtrlId, userId)
                    }
                }

                override fun selectPhoto() {
                }

                // Same host and non-host split as the pointer and board listeners: the host
                // switches slam off for beCtrlId, and others only hide their own overlay.
                override fun onFree(isHost: Boolean, beCtrlId: String) {
                    if (isHost) {
                        mViewModel.switchSlam(false, beCtrlId)
                    } else {
                        exitSlamMode(false)
                    }
                }
            })
    }

    /**
     * 初始化底部按钮状态
     * 包括 : 点云 冻屏 标注
     */
    private fun refreshOptionBtnState() {
        // Runs the same three refreshes as initTalkingMenuBtnState, in a different order.
        // refreshSlamBtnState and refreshMarkBtnState both write btn_opencamera, and in both
        // orders the mark refresh runs after the slam refresh, so its result wins whenever both
        // change the button.
        refreshSlamBtnState()
        refreshFreezeBtnState()
        refreshMarkBtnState()
    }

    private fun showProgressBar(show: Boolean) {
        if (show) {
            requireView().findViewById<ProgressBar>(R.id.progress_bar)
                .visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.progress_bar)
                .visibility = View.GONE
        }
    }

    private fun refreshSlamBtnState() {
        // Looks up the controlled user in the grid; when getBeCtrlId returns empty or that user
        // has no tile, nothing changes. In normal mode, device types 1, 2, 3 or 9 enable the
        // camera button and show the enabled icon if the camera is open. In slam mode the button
        // is disabled and greyed only when the controlled user is this device.
        val beCtrlId: String = getBeCtrlId()
        val currentChannelUserStateInfo: ChannelUserStateInfo? =
            gridVideoAdapter.getUserInfoList().firstOrNull { it.userID == beCtrlId }

        currentChannelUserStateInfo?.let { channelUserState ->
            if ((channelUserState.deviceType == 3 || channelUserState.deviceType == 1
                        || channelUserState.deviceType == 2 || channelUserState.deviceType == 9)
                && CallingActivity.mControlMode == CallingActivity.NORMAL_MODE
            ) {
                requireView().findViewById<HiAlphaImageButton>(R.id.btn_opencamera)?.isEnabled = true
                if (CallingActivity.isCameraOpen) {
                    requireView().findViewById<HiAlphaImageButton>(R.id.btn_opencamera)
                        ?.setImageResource(R.drawable.icon_camera_enable)
                }
            } else if (CallingActivity.mControlMode == CallingActivity.SLAM_MODE) {
                if (beCtrlId == HiLeiaPS.conferenceConfig.selfUserId) {
                    requireView().findViewById<HiAlphaImageButton>(R.id.btn_opencamera)?.isEnabled = false
                    requireView().findViewById<HiAlphaImageButton>(R.id.btn_opencamera)
                        ?.setImageResource(R.drawable.icon_camera_disable)
                }
            }
        }
    }


    private fun refreshFreezeBtnState() {
        val beCtrlId: String = getBeCtrlId()
        DebugUtils.logI("refreshFreezeBtnState mControlMode:" + CallingActivity.mControlMode, 1)
        when (CallingActivity.mControlMode) {
            CallingActivity.NORMAL_MODE -> {
                DebugUtils.logI("refreshFreezeBtnState userId:$beCtrlId", 1)
            }
        }
    }

    private fun refreshMarkBtnState() {
        // In normal mode the camera button is enabled whatever the device type, unlike the
        // device-type check in refreshSlamBtnState. In mark mode the button is disabled only when
        // this device is the one being marked; marking on another user's video leaves the button
        // unchanged.
        val beCtrlId: String = getBeCtrlId()
        if (CallingActivity.mControlMode == CallingActivity.NORMAL_MODE) {
            requireView().findViewById<HiAlphaImageButton>(R.id.btn_opencamera)?.isEnabled = true
            if (CallingActivity.isCameraOpen) {
                requireView().findViewById<HiAlphaImageButton>(R.id.btn_opencamera)
                    ?.setImageResource(R.drawable.icon_camera_enable)
            }
        } else {
            if (CallingActivity.mControlMode == CallingActivity.MARK_MODE) {
                if (beCtrlId == HiLeiaPS.conferenceConfig.selfUserId) {
                    requireView().findViewById<HiAlphaImageButton>(R.id.btn_opencamera)?.isEnabled = false
                    requireView().findViewById<HiAlphaImageButton>(R.id.btn_opencamera)
                        ?.setImageResource(R.drawable.icon_camera_disable)
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun registerOnClickListener() {
        requireView().findViewById<HiAlphaImageButton>(R.id.btn_hangup)
            .setOnClickListener(object : OnMultiClickListener() {
                override fun onMultiClick(view: View?) {
                    // The button is disabled on the first tap and stays disabled, so endOfCall is
                    // not reached again from this button. Error code 13002 with the hang-up
                    // message is reported before the call ends.
                    requireView().findViewById<HiAlphaImageButton>(R.id.btn_hangup)
                        .isEnabled = false
                    ErrorEventManager.sendErrorMessage(
                        13002,
                        R.string.exception_message_hangup
                    )
                    (requireActivity() as CallingActivity).endOfCall()
                }
            })

        requireView().findViewById<HiAlphaImageButton>(R.id.btn_speaker)
            .setOnClickListener(object : OnMultiClickListener() {
                override fun onMultiClick(view: View?) {
                    // isSpeakerEnable acts as a busy flag. It is cleared here, and later taps are
                    // ignored until other code sets it true again. The requested state is the
                    // inverse of isSpeakerOpen.
                    if ((requireActivity() as CallingActivity).isSpeakerEnable) {
                        (requireActivity() as CallingActivity).isSpeakerEnable = false
                        mViewModel.switchSpeaker(
                            (requireActivity() as CallingActivity).isSpeakerOpen.not()
                            , needSend = true
                        )
                    }
                }
            })

        requireView().findViewById<HiAlphaImageButton>(R.id.btn_mic)
            .setOnClickListener(object : OnMultiClickListener() {
                override fun onMultiClick(view: View?) {
                    // Same busy-flag pattern as the speaker button, using isMicEnable and the
                    // inverse of isMicOpen.
                    if ((requireActivity() as CallingActivity).isMicEnable) {
                        (requireActivity() as CallingActivity).isMicEnable = false
                        mViewModel.switchMic(
                            requireActivity(),
                            (requireActivity() as CallingActivity).isMicOpen.not()
                            , needSend = true
                        )
                    }
                }
            })

        requireView().findViewById<HiAlphaImageButton>(R.id.btn_opencamera)
            .setOnClickListener(object : OnMultiClickListener() {
                override fun onMultiClick(view: View?) {
                    // While screen sharing the camera is not switched and isCameraEnable stays
                    // true, so the next tap is checked again. Otherwise the busy flag is cleared
                    // and the camera switches at the activity's current mQualityLevel.
                    if ((requireActivity() as CallingActivity).isCameraEnable) {
                        if (CallingActivity.isScreenSharing) {
                            ToastUtils.show(getString(R.string.label_screensharing_hint))
                        } else {
                            (requireActivity() as CallingActivity).isCameraEnable = false
                            (requireActivity() as CallingActivity).switchCamera((requireActivity() as CallingActivity).mQualityLevel)
                        }
                    }
                }
            })

        requireView().findViewById<HiAlphaImageButton>(R.id.btn_mute_all)
            .setOnClickListener(object : OnMultiClickListener() {
                override fun onMultiClick(view: View?) {
                    // Applies to the current session only and does nothing when there is none.
                    LeiaBoxEngine.getInstance().callManager().getCurCallSession()?.muteAll()
                }
            })
    }

    private fun toggleFullScreen(isFullScreen: Boolean) {
        refreshOptionBtnState()
    }

    /**
     *  发送成员开启/关闭 麦克风、摄像头、扬声器的消息提示
     */
    private fun sendBoardMediaControlMessage(channelUserState: ChannelUserStateInfo) {
        // Posts one log line when a member's mic, camera or speaker changes, chosen by mediaType
        // 1, 2 or 3 respectively; other types post nothing. Users whose sessionState is not 4, or
        // who have no userName, are skipped. For another member the name comes from the conference
        // call list, and an empty name is used if they are not in it; this device uses the
        // localized myself string.
        if (channelUserState.sessionState == 4 && !channelUserState.userName.isNullOrEmpty()) {
            var userName: String = ""
            if (!channelUserState.isSelf) {
                val conferenceUserIndex: Int =
                    HiLeiaPS.conferenceConfig.mTotalCallList.indexOfFirst {
                        it.leiaID == channelUserState.userID
                    }
                if (conferenceUserIndex != -1) {
                    userName =
                        HiLeiaPS.conferenceConfig.mTotalCallList[conferenceUserIndex].memberName
                }
            } else {
                userName =
                    LeiaBoxUtils.getContext().getString(R.string.board_message_myself)
            }
            when (channelUserState.mediaType) {
                1 -> {
                    val msg: String = if (channelUserState.isMicOpen) {
                        String.format(
                            LeiaBoxUtils.getContext()
                                .getString(R.string.board_message_open_mic)
                            , userName
                        )
                    } else {
                        String.format(
                            LeiaBoxUtils.getContext()
                                .getString(R.string.board_message_close_mic)
                            , userName
                        )
                    }
                    sendMessage(null, msg, 0)
                }
                2 -> {
                    val msg: String = if (channelUserState.isVideoOpen) {
                        String.format(
                            LeiaBoxUtils.getContext()
                                .getString(R.string.board_message_open_camera), userName
                        )
                    } else {
                        String.format(
                            LeiaBoxUtils.getContext()
                                .getString(R.string.board_message_close_camera), userName
                        )
                    }
                    sendMessage(null, msg, 0)
                }
                3 -> {
                    val msg = if (channelUserState.isSpeakerOpen) {
                        String.format(
                            LeiaBoxUtils.getContext()
                                .getString(R.string.board_message_open_speaker), userName
                        )
                    } else {
                        String.format(
                            LeiaBoxUtils.getContext()
                                .getString(R.string.board_message_close_speaker), userName
                        )
                    }
                    sendMessage(null, msg, 0)
                }
                else -> {
                }
            }
        }
    }

    /**
     *  发送协作模式开启/关闭的提示信息..
     */
    private fun sendBoardCooperationMessage(ctrlResult: CtrlResult<String>, type: Int) {
        // Resolves the owner's name the same way as sendBoardMediaControlMessage, but by ownerId.
        // It then picks the open or close string for the given mode by ctrlResult.status. An
        // unknown mode posts nothing, and every message is sent with type 0, the info level in
        // processSendMessage.
        var username = ""
        if (!ctrlResult.isMyself) {
            val conferenceUserIndex: Int =
                HiLeiaPS.conferenceConfig.mTotalCallList.indexOfFirst {
                    it.leiaID == ctrlResult.ownerId
                }
            if (conferenceUserIndex != -1) {
                username =
                    HiLeiaPS.conferenceConfig.mTotalCallList[conferenceUserIndex].memberName
            }
        } else {
            username = LeiaBoxUtils.getContext().getString(R.string.board_message_myself)
        }
        val msg: String?
        when (type) {
            CallingActivity.FREEZE_MODE -> {
                msg = if (ctrlResult.status) {
                    String.format(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.board_message_open_freeze), username
                    )
                } else {
                    String.format(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.board_message_close_freeze), username
                    )
                }
                sendMessage(null, msg, 0)
            }
            CallingActivity.WHITEBOARD_MODE -> {
                msg = if (ctrlResult.status) {
                    String.format(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.board_message_open_whiteboard), username
                    )
                } else {
                    String.format(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.board_message_close_whiteboard), username
                    )
                }
                sendMessage(null, msg, 0)
            }
            CallingActivity.MARK_MODE -> {
                msg = if (ctrlResult.status) {
                    String.format(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.board_message_open_mark), username
                    )
                } else {
                    String.format(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.board_message_close_mark), username
                    )
                }
                sendMessage(null, msg, 0)
            }
            CallingActivity.SLAM_MODE -> {
                msg = if (ctrlResult.status) {
                    String.format(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.board_message_open_slam), username
                    )
                } else {
                    String.format(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.board_message_close_slam), username
                    )
                }
                sendMessage(null, msg, 0)
            }
            CallingActivity.SCREENSHARING_MODE -> {
                msg = if (ctrlResult.status) {
                    String.format(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.board_message_open_screensharing), username
                    )
                } else {
                    String.format(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.board_message_close_screensharing), username
                    )
                }
                sendMessage(null, msg, 0)
            }
            else -> {
            }
        }
    }

    private fun initMessageList() {
        requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view).apply {
            // Gives the log list a 300-pixel fading edge at top and bottom.
            isVerticalFadingEdgeEnabled = true
            setFadingEdgeLength(300)
        }
        // The hide timer starts at once, so the list fades out after 10 seconds unless a new line
        // arrives in normal mode.
        resetHideMessageListTimer()
    }

    override fun onInVisible() {
        // Hides the whole in-call surface while the lazy fragment is not visible; onVisible shows
        // it again.
        requireView().findViewById<ConstraintLayout>(R.id.cl_bg).visibility = View.GONE
    }

    override fun onVisible() {
        requireView().findViewById<ConstraintLayout>(R.id.cl_bg).visibility = View.VISIBLE
    }

    /**
     *  进入点云模式
     */
    private fun enterSlamMode(
        startSlam: Boolean,
        newMode: Boolean,
        isSelf: Boolean
    ) {
        XLog.i(TAG, "enterSlamMode:$startSlam,newMode:$newMode")
        // The native slam starts, and the toast shows, only when this device is the one that
        // starts slam and this is a new entry. Re-entering an already running mode just shows the
        // overlay again.
        if (startSlam && newMode) {
            ToastUtils.show(R.string.toast_tips_slam_start)
            MediaEngineHolder.getInstance().startSlam()
        }
        // The mode is set before refreshOptionBtnState so that the button refresh sees SLAM_MODE.
        CallingActivity.mControlMode = CallingActivity.SLAM_MODE
        requireView().findViewById<SlamLayout>(R.id.rl_slam).visibility = View.VISIBLE
        if (newMode) {
            requireView().findViewById<SlamLayout>(R.id.rl_slam).setIsMySlam(startSlam)
        }
        isFullscreenMode = true
        toggleFullScreen(true)
        refreshOptionBtnState()
    }

    /**
     *  进入标注模式
     */
    private fun enterMarkMode() {
        XLog.i(TAG, "enterMarkMode")
        // The mode is set before the button refresh because refreshMarkBtnState reads mControlMode
        // to decide whether to disable the camera button.
        CallingActivity.mControlMode = CallingActivity.MARK_MODE
        requireView().findViewById<PointerLayout>(R.id.rl_pointer).visibility = View.VISIBLE
        isFullscreenMode = true
        toggleFullScreen(true)
        refreshOptionBtnState()
    }

    /**
     * 进入屏幕共享模式
     */
    private fun enterScreenSharingMode(isSelf: Boolean) {
        XLog.i(TAG, "enterScreenSharingMode")
        // Shows no overlay. It only switches the shared mode, and with SCREENSHARING_MODE both
        // camera-button refreshes leave the button as it is, because they act only in normal, slam
        // or mark mode.
        CallingActivity.mControlMode = CallingActivity.SCREENSHARING_MODE
        isSelfScreenShareRunning = isSelf
        refreshOptionBtnState()
    }

    /**
     *  退出点云
     */
    private fun exitSlamMode(isExit: Boolean) {
        XLog.i(TAG, "exitSlamMode isExit=%s", isExit)
        // isExit true means the mode has really ended: the native slam is stopped, and fullscreen
        // closes if its user has left the grid. isExit false, as from a non-host free or
        // processFullScreenChange, only hides the overlay and does not call stopSlam.
        if (isExit) {
            MediaEngineHolder.getInstance().stopSlam(false)
        }
        requireView().findViewById<SlamLayout>(R.id.rl_slam).exit(isExit)
        requireView().findViewById<SlamLayout>(R.id.rl_slam).visibility = View.GONE
        isFullscreenMode = false
        if (isExit) {
            refreshOptionBtnState()
            exitFullScreenWhenMediaSourceMissed()
        } else {
            refreshOptionBtnState()
        }
    }

    /**
     *  退出标注模式
     */
    private fun exitMarkMode(isExit: Boolean) {
        XLog.i(TAG, "exitMarkMode isExit=%s", isExit)
        // Hides the pointer overlay. Only a real exit (isExit true) also checks whether fullscreen
        // must close because its user has left the grid.
        requireView().findViewById<PointerLayout>(R.id.rl_pointer).visibility = View.GONE
        isFullscreenMode = false
        if (isExit) {
            refreshOptionBtnState()
            exitFullScreenWhenMediaSourceMissed()
        } else {
            refreshOptionBtnState()
        }
    }

    private fun exitFullScreenWhenMediaSourceMissed() {
        // Closes fullscreen only when its user no longer has a grid tile, for example after that
        // member turned video off during the mode. If the user still has a tile, fullscreen stays.
        if (MediaViewHolder.getInstance().isInFullScreen) {
            val index: Int = gridVideoAdapter.getUserInfoList().indexOfFirst { item ->
                item.userID == MediaViewHolder.getInstance().fullScreenId
            }
            if (index == -1) {
                exitFullScreen()
            }
        }
    }

    /**
     *  进入冻屏模式
     */
    private fun enterFreezeMode() {
        XLog.i(TAG, "enterFreezeMode")
        CallingActivity.mControlMode = CallingActivity.FREEZE_MODE
        // The overlay starts with a transparent background. initGraffitiView, called from the
        // Glide listener in responseEnterFreezeMode, later sets empty_side_bg once the image load
        // ends.
        requireView().findViewById<ConstraintLayout>(R.id.cl_graffiti_layout).visibility =
            View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.cl_graffiti_layout)
            .setBackgroundColor(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.transparent
                )
            )
        isFullscreenMode = true
        refreshOptionBtnState()
    }

    /**
     *  退出冻屏
     */
    private fun exitFreezeMode(isExit: Boolean) {
        XLog.i(TAG, "exitFreezeMode isExit=%s", isExit)
        requireView().findViewById<ConstraintLayout>(R.id.cl_graffiti_layout).visibility =
            View.GONE
        isFullscreenMode = false
        // Strokes are wiped with onRemoveAll only on a real exit; a local hide with isExit false
        // keeps them for the next time the overlay is shown.
        if (isExit) {
            requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti).onRemoveAll()
            refreshOptionBtnState()
            exitFullScreenWhenMediaSourceMissed()
        } else {
            refreshOptionBtnState()
        }
    }

    /**
     * 进入白板模式
     */
    private fun enterWhiteboardMode() {
        XLog.i(TAG, "enterWhiteboardMode")
        CallingActivity.mControlMode = CallingActivity.WHITEBOARD_MODE
        // Shows the board with the whiteboard background colour. initGraffitiView applies the same
        // colour again afterwards.
        requireView().findViewById<ConstraintLayout>(R.id.cl_graffiti_layout).visibility =
            View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.cl_graffiti_layout)
            .setBackgroundColor(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.white_board_bg
                )
            )
        isFullscreenMode = true
        refreshOptionBtnState()
    }


    /**
     * 退出白板模式
     * isExit 为 true 时保存最新的画板位图
     */
    private fun exitWhiteboardMode(isExit: Boolean) {
        XLog.i(TAG, "exitWhiteboardMode isExit=%s", isExit)
        // On a real exit the board is captured while the overlay is still visible, and the overlay
        // is hidden afterwards. The capture is written as last_exit_save_filename.jpg, the same
        // file that responseEnterWhiteBoardMode loads on the next entry.
        isFullscreenMode = false
        refreshOptionBtnState()
        if (isExit) {
            autoCaptureLatestBoardImage()
            refreshOptionBtnState()
        }
        requireView().findViewById<ConstraintLayout>(R.id.cl_graffiti_layout).visibility =
            View.GONE

    }


    private fun loadLatestBoardBitmap(imageUrl: Uri) {
        // Clears the strokes, then loads the image without using Glide's memory or disk cache. The
        // whiteboard reuses one file name on each exit, so a cached copy could show an older
        // board.
        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti).onRemoveAll()
        HiGlideApp.with(this@CallingVideoFragment).load(imageUrl).skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(requireView().findViewById<ImageView>(R.id.img_receive))
    }

    private fun getBeCtrlId(): String {
        // Picks the controlled user. It returns the fullscreen user when fullscreen is active,
        // otherwise the only grid user when there is exactly one tile, and an empty string in
        // every other case; for example, two tiles and no fullscreen give an empty string.
        var beCtrlId: String = ""
        if (MediaViewHolder.getInstance().isInFullScreen) {
            beCtrlId = MediaViewHolder.getInstance().fullScreenId
        } else {
            if (gridVideoAdapter.getUserInfoList().size == 1) {
                beCtrlId = gridVideoAdapter.getUserInfoList()[0].userID
            }
        }
        DebugUtils.logI("getBeCtrlId isInFullScreen:" + MediaViewHolder.getInstance().isInFullScreen, 1)
        DebugUtils.logI("getBeCtrlId beCtrlId:$beCtrlId", 1)
        DebugUtils.logI("getBeCtrlId videoSize:" + gridVideoAdapter.getUserInfoList().size, 1)
        return beCtrlId
    }

    /*
        成员视图列表
    */
    private fun initAvatarRecyclerView() {
        // Avatar taps are handled by a RecyclerViewMultiClickListener attached as a touch listener
        // rather than through the adapter, and the item decoration sets two of its four spacings
        // to 16 dp.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).itemAnimator =
            MyItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = HorizontalLayoutManager(requireActivity())
            addItemDecoration(
                LinearSpaceItemDecoration(
                    0,
                    DensityUtil.dp2px(requireContext(), 16f),
                    DensityUtil.dp2px(requireContext(), 16f),
                    0
                )
            )
            addOnItemTouchListener(
                RecyclerViewMultiClickListener(
                    requireActivity(),
                    this,
                    mAvatarClickListener
                )
            )
            adapter = audioUserAdapter
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_video).apply {
            // The video grid uses the layout manager supplied by the adapter itself and has no
            // item animator.
            layoutManager = gridVideoAdapter.getGridLayoutManager()
            adapter = gridVideoAdapter
            itemAnimator = null
            setItemViewCacheSize(-1)
        }
    }


    private fun addVideoView(userStateInfo: ChannelUserStateInfo): Boolean {
        // Returns true only when the user already has a tile; every other path returns false,
        // including a successful add. A tile is added only when a media view exists, the engine
        // reports being in a channel, the engine returns a view for the user, and the user is in
        // the conference call list.
        XLog.i(TAG, "addVideoView userId: %s", userStateInfo.userID)
        // 更新或添加前检查视频是否已在列表中
        val index: Int =
            gridVideoAdapter.getUserInfoList().indexOfFirst { item -> item.userID == userStateInfo.userID }
        if (index != -1) {
            return true
        }
        if (MediaViewHolder.getInstance().mediaView != null && MediaEngineHolder.getInstance()
                .isInChannel("")
        ) {
            val mediaView = MediaViewHolder.getInstance().mediaView.addVideoView(
                userStateInfo.userID
            )

            mediaView?.let { videoView ->
                val layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                videoView.parentView.layoutParams = layoutParams
                // An Android view can have only one parent, so the new view is detached first;
                // removeAllViews empties that whole former parent, not just this view.
                if (videoView.parentView.parent != null) {
                    val group: ViewGroup = videoView.parentView.parent as ViewGroup
                    group.removeAllViews()
                }
                var currentUser: MemberRes? =
                    HiLeiaPS.conferenceConfig.mTotalCallList.firstOrNull { call ->
                        call.leiaID == userStateInfo.userID
                    }
                currentUser?.let {
                    gridVideoAdapter.add(
                        videoView.parentView,
                        userStateInfo,
                        it
                    )
                }
            }
            // Runs even when no tile was added. In a cooperation mode this hides that mode's
            // overlay locally.
            processFullScreenChange()
            // The grid background is used while any tile exists and the empty background
            // otherwise; updateVideoView and removeVideoView repeat this choice.
            if (gridVideoAdapter.itemCount > 0) {
                hideBottomBarFlag = true
                requireView().findViewById<ConstraintLayout>(R.id.cl_bg)
                    .setBackgroundResource(R.drawable.bg_incall_gridvideo)
            } else {
                hideBottomBarFlag = false
                requireView().findViewById<ConstraintLayout>(R.id.cl_bg)
                    .setBackgroundResource(R.drawable.bg_incall_empty)
            }
            return false
        }
        return false
    }

    /*
       视频信息更新恢复，摄像头等
   */
    private fun updateVideoView(userStateInfo: ChannelUserStateInfo) {
        XLog.i(TAG, "updateVideoView")
        // Applies a state change in three steps: pause or resume the user's stream, add or remove
        // the grid tile, then update the tile, the fullscreen mic icon and the background. With a
        // sessionState other than 4, the stream is paused unless the state is 1, and the method
        // returns before the tile logic. With state 4 and video open, the stream resumes only
        // while the fullscreen card is hidden.
        if (userStateInfo.sessionState != 4) {
            if (userStateInfo.sessionState != 1) {
                MediaViewHolder.getInstance().mediaView?.pauseVideoView(userStateInfo.userID)
            }
            return
        } else {
            if (userStateInfo.isVideoOpen) {
                if (userStateInfo.sessionState != 4) {
                    MediaViewHolder.getInstance().mediaView?.pauseVideoView(userStateInfo.userID)
                } else {
                    if (requireView().findViewById<CardView>(R.id.fl_full_screen).visibility != View.VISIBLE) {
                        MediaViewHolder.getInstance().mediaView?.resumeVideoView(userStateInfo.userID)
                    }
                }
            }
        }
        // With state 4, open video adds a tile if none exists, and closed video removes the tile.
        if (userStateInfo.sessionState == 4) {
            if (userStateInfo.isVideoOpen) {
                // 更新或添加前检查视频是否已在列表中
                val index: Int =
                    gridVideoAdapter.getUserInfoList().indexOfFirst { item -> item.userID == userStateInfo.userID }
                if (index == -1) {
                    addVideoView(userStateInfo)
                }
            } else {
                removeVideoView(userStateInfo)
            }
        } else {
            if (userStateInfo.isVideoOpen) {
                val index: Int =
                    gridVideoAdapter.getUserInfoList().indexOfFirst { item -> item.userID == userStateInfo.userID }
                if (index != -1) {
                    removeVideoView(userStateInfo)
                }
            }
        }

        DebugUtils.logI("gridVideoAdapter.itemCount:" + userStateInfo.isVideoOpen, 1)
        gridVideoAdapter.update(userStateInfo)

        // The visible_flag tag records whether the fullscreen user's mic is open.
        // refreshFullscreenVolumeCallback draws the volume level only when the tag is true.
        if (MediaViewHolder.getInstance().fullScreenId == userStateInfo.userID) {
            if (userStateInfo.isMicOpen) {
                requireView().findViewById<ImageView>(R.id.img_fullscreen_mic)
                    .setImageResource(R.drawable.icon_voice)
                requireView().findViewById<ImageView>(R.id.img_fullscreen_mic)
                    .setTag(R.id.visible_flag, true)
            } else {
                requireView().findViewById<ImageView>(R.id.img_fullscreen_mic)
                    .setImageResource(R.drawable.icon_voice_silence)
                requireView().findViewById<ImageView>(R.id.img_fullscreen_mic)
                    .setTag(R.id.visible_flag, false)
            }
        }
        DebugUtils.logI("gridVideoAdapter.itemCount:" + gridVideoAdapter.itemCount, 1)

        if (gridVideoAdapter.itemCount > 0) {
            hideBottomBarFlag = true
            requireView().findViewById<ConstraintLayout>(R.id.cl_bg)
                .setBackgroundResource(R.drawable.bg_incall_gridvideo)
        } else {
            hideBottomBarFlag = false
            requireView().findViewById<ConstraintLayout>(R.id.cl_bg)
                .setBackgroundResource(R.drawable.bg_incall_empty)
        }
    }

    /**
     * 退出屏幕共享模式
     */
    private fun exitScreenSharingMode() {
        XLog.i(TAG, "exitScreenSharingMode")
        refreshOptionBtnState()
    }

    //检测如果当前退出view为全屏view ，且当前协作模式已关闭，则退出全屏模式
    private fun adjustFullscreenState(userId: String) {
        // Leaves fullscreen for userId only when that user is in fullscreen and the current
        // session reports CooperationType.Normal. During a cooperation mode fullscreen is kept,
        // and the exit responses call this again once the mode is over.
        if (MediaViewHolder.getInstance().fullScreenId == userId) {
            val callSession = LeiaBoxUtils.getCallManager().getCurCallSession()
            callSession?.let {
                if (it.channelCooperationInfo.type == CooperationType.Normal) {
                    exitFullScreen()
                }
            }
        }
    }

    private fun removeVideoView(userStateInfo: ChannelUserStateInfo) {
        // The id is recorded, and the fullscreen check runs, before the media-view null check. If
        // the check leaves fullscreen, exitFullScreen clears the id again, so the id survives only
        // when fullscreen was kept for a cooperation mode, which is the case the exit responses
        // retry.
        mCurrentRemoveVideoUserId = userStateInfo.userID
        adjustFullscreenState(mCurrentRemoveVideoUserId)
        if (MediaViewHolder.getInstance().mediaView == null) {
            return
        }
        // 更新或添加前检查视频是否已在列表中
        val index: Int =
            gridVideoAdapter.getUserInfoList().indexOfFirst { item -> item.userID == userStateInfo.userID }
        // Only a user who has a tile is removed from the engine and the adapter, and only then
        // does processFullScreenChange run.
        if (index != -1) {
            MediaViewHolder.getInstance().mediaView.removeVideoView(userStateInfo.userID)
            gridVideoAdapter.remove(userStateInfo)
            processFullScreenChange()
        }

        if (gridVideoAdapter.itemCount > 0) {
            hideBottomBarFlag = true
            requireView().findViewById<ConstraintLayout>(R.id.cl_bg)
                .setBackgroundResource(R.drawable.bg_incall_gridvideo)
        } else {
            hideBottomBarFlag = false
            requireView().findViewById<ConstraintLayout>(R.id.cl_bg)
                .setBackgroundResource(R.drawable.bg_incall_empty)
        }
    }

    private fun enterFullScreen(userId: String) {
        // Asking again for the user already in fullscreen does nothing; for a different user, the
        // current fullscreen is closed first. processFullScreenChange runs last and hides any
        // cooperation overlay locally, so responseEnterMarkMode and responseEnterSlamMode call
        // their enter method right after this to show the overlay again.
        if (MediaViewHolder.getInstance().isInFullScreen) {
            if (MediaViewHolder.getInstance().fullScreenId
                == userId
            ) {
                return
            }
            exitFullScreen()
        }
        DebugUtils.logI("enterFullScreen: $userId", 1)
        val mediaView = MediaViewHolder.getInstance().enterFullScreen(userId)
        requireView().findViewById<RecyclerView>(R.id.recycler_video).visibility =
            View.GONE
        requireView().findViewById<CardView>(R.id.fl_full_screen).visibility =
            View.VISIBLE

        initFullscreenParam(userId, mediaView)

        processFullScreenChange()
    }

    private fun initFullscreenParam(
        userId: String,
        mediaView: MediaView
    ) {

        // The title is the localized me string for this device, otherwise the member's name from
        // the call list. A user missing from the call list gets an empty title.
        val currentUser: MemberRes? =
            HiLeiaPS.conferenceConfig.mTotalCallList.firstOrNull { item ->
                item.leiaID == userId
            }
        currentUser?.let { call ->
            requireView().findViewById<TextView>(R.id.txt_video_name)?.text =
                if (userId == HiLeiaPS.conferenceConfig.selfUserId
                ) LeiaBoxUtils.getContext().getString(R.string.label_voip_me) else call.name
        } ?: apply {
            requireView().findViewById<TextView>(R.id.txt_video_name)?.text =
                if (userId == HiLeiaPS.conferenceConfig.selfUserId
                ) LeiaBoxUtils.getContext().getString(R.string.label_voip_me) else ""
        }

        // The media view leaves its grid parent and is added at index 0 of fl_full_screen;
        // exitFullScreen removes the child at that same index.
        if (mediaView.parentView.parent != null) {
            val group: ViewGroup = mediaView.parentView.parent as ViewGroup
            group.removeView(mediaView.parentView)
        }
        requireView().findViewById<CardView>(R.id.fl_full_screen)
            .addView(mediaView.parentView, 0)
        requireView().findViewById<CardView>(R.id.fl_full_screen).radius = 0f
        requireView().findViewById<CardView>(R.id.fl_full_screen).z = -1f
        // The mic icon and its visible_flag tag start from the grid's stored state for this user.
        // If the user has no tile, both keep their previous values.
        val index: Int =
            gridVideoAdapter.getUserInfoList().indexOfFirst { item ->
                item.userID == userId
            }
        if (index != -1) {
            val channelUserState: ChannelUserStateInfo =
                gridVideoAdapter.getUserInfoList()[index]
            if (channelUserState.isMicOpen) {
                requireView().findViewById<ImageView>(R.id.img_fullscreen_mic)
                    .setTag(R.id.visible_flag, true)
                requireView().findViewById<ImageView>(R.id.img_fullscreen_mic)
                    .setImageResource(R.drawable.icon_voice)
            } else {
                requireView().findViewById<ImageView>(R.id.img_fullscreen_mic)
                    .setTag(R.id.visible_flag, false)
                requireView().findViewById<ImageView>(R.id.img_fullscreen_mic)
                    .setImageResource(R.drawable.icon_voice_silence)
            }
        }
    }

    private fun exitFullScreen() {
        // The pending removed-user id is cleared even when fullscreen is not active.
        mCurrentRemoveVideoUserId = ""
        if (!MediaViewHolder.getInstance().isInFullScreen) {
            return
        }
        if (requireView().findViewById<CardView>(R.id.fl_full_screen)
                .getChildAt(0) != null
        ) {
            requireView().findViewById<CardView>(R.id.fl_full_screen)
                .removeViewAt(0)
        }

        DebugUtils.logI("exitFullScreen: ", 1)
        requireView().findViewById<CardView>(R.id.fl_full_screen).visibility =
            View.GONE
        MediaViewHolder.getInstance().exitFullScreen()
        requireView().findViewById<RecyclerView>(R.id.recycler_video).visibility =
            View.VISIBLE

        processFullScreenChange()
    }


    private fun refreshFullscreenVolumeCallback(volume: Int) {
        // volume is the 0 to 100 value from onAudioVolumeIndication. It is multiplied by 100 to
        // fit the Drawable level range of 0 to 10000, so 57 gives level 5700, and results above
        // 10000 are clamped. A fresh icon_voice drawable is set on each call; the cast throws if
        // that resource is not a LayerDrawable.
        if (MediaViewHolder.getInstance().isInFullScreen) {
            val tag: Any? =
                requireView().findViewById<ImageView>(R.id.img_fullscreen_mic).getTag(R.id.visible_flag)
            if (tag != null) {
                if (tag == true) {
                    val drawable: Drawable =
                        ContextCompat.getDrawable(LeiaBoxUtils.getContext(), R.drawable.icon_voice)!!
                    val layerDrawable: LayerDrawable = drawable as LayerDrawable
                    requireView().findViewById<ImageView>(R.id.img_fullscreen_mic)
                        .setImageDrawable(layerDrawable)
                    val level: Int = volume * 100
                    requireView().findViewById<ImageView>(R.id.img_fullscreen_mic).drawable.level =
                        if (level > 10000) 10000 else level
                }
            }
        }
    }

    private fun processSendMessage(msg: Message) {
        // A message with no data does nothing. message_type 0, 1 and 2 give info, warning and
        // error lines. Any other value logs nothing but still restarts the hide timer in normal
        // mode, and outside normal mode the timer is not restarted.
        msg.data?.let {
            val title = msg.data.getString("title")
            val message = msg.data.getString("message")

            when (msg.data.getInt("message_type")) {
                0 -> requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view).logI(
                    message
                )
                1 -> requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view).logW(
                    message
                )
                2 -> requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view).logE(
                    message
                )
            }
            if (CallingActivity.mControlMode == CallingActivity.NORMAL_MODE) {
                resetHideMessageListTimer()
            }
        }
    }

    private fun resetHideMessageListTimer() {
        // Cancels any pending hide, and fades the list back in over 500 ms if it is not visible.
        // It then schedules HIDE_MESSAGE_LIST after 10 seconds, so each new line in normal mode
        // pushes the hide back. No hide is scheduled once the activity reports isDestroy.
        XLog.i(TAG, "resetHideMessageListTimer")
        callingHandler?.removeMessages(Constants.HIDE_MESSAGE_LIST)
        if (requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view) == null || (requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view).visibility != View.VISIBLE)) {
            requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view).animate()
                .alpha(1.0f).setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view)
                            ?.clearAnimation()
                        requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view)
                            ?.visibility = View.VISIBLE
                    }
                })
        }
        callingHandler?.apply {
            val message = obtainMessage().also { msg ->
                msg.what = Constants.HIDE_MESSAGE_LIST
            }
            if (!(requireActivity() as CallingActivity).isDestroy) {
                sendMessageDelayed(message, 10000L)
            }
        }
    }

    private fun stopHideMessageListTimer() {
        // Cancels the pending hide and starts the fade-out at once. Each cooperation-mode entry
        // response calls this.
        XLog.i(TAG, "stopHideMessageListTimer")
        callingHandler?.removeMessages(Constants.HIDE_MESSAGE_LIST)
        readyHideMessageList()
    }

    private fun readyHideMessageList() {
        // Returns early when the list is already INVISIBLE. Otherwise it fades alpha to 0 over 500
        // ms and sets INVISIBLE at the end, and resetHideMessageListTimer later restores alpha 1
        // and VISIBLE.
        if (requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view) != null && (requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view).visibility == View.INVISIBLE)) {
            return
        }
        XLog.i(TAG, "readyHideMessageList")
        requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view)?.animate()
            ?.alpha(0.0f)
            ?.setDuration(500)
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view)
                        ?.clearAnimation()
                    requireView().findViewById<LoggerRecyclerView>(R.id.log_recycler_view)
                        ?.visibility = View.INVISIBLE
                }
            })
    }

    private fun showError(text: String) {
        // Shows the text both as a toast and as a warning line, type 1, in the log list.
        ToastUtils.show(text)
        sendMessage(null, text, 1)
    }

    private fun sendMessage(title: String?, message: String?, messageType: Int) {
        callingHandler?.apply {
            // Messages go to the front of the handler queue, so lines posted before the looper
            // runs are handled newest first; for example, posting A, B and C handles C, then B,
            // then A.
            val msg = obtainMessage(Constants.SEND_MESSAGE)
            // Each message gets its own Bundle, so queued messages keep their own text.
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("message", message)
            bundle.putInt("message_type", messageType)
            msg.data = bundle
            this.sendMessageAtFrontOfQueue(msg)
        }
    }

    fun sendBoardImageFile(filepath: String) {
        // Shows the progress bar and marks a whiteboard transfer as pending before handing the
        // path to the view model.
        showProgressBar(true)
        isFileTransferInWhiteBoard = true
        mViewModel.sendBoardImageFile(filepath)
    }

    fun saveSlamSceneOnIo(beCtrlUserId: String, myUserId: String) = mViewModel.saveSlamSceneOnIo(beCtrlUserId, myUserId)

    fun setSlamImageFile(filepath: String) {
        // Passes the file to the slam overlay's setImageFile.
        requireView().findViewById<SlamLayout>(R.id.rl_slam).setImageFile(filepath)
    }

    /**
     *  保存当前页面
     */
    fun captureView() {
        // Returns without saving when the SDK file directory is null, and creates the directory
        // when it is missing.
        var filePath = HiLeiaPS.getInstance().getSDKFileDir() ?: return
        val channelDirFile = File(filePath)
        if (!channelDirFile.exists()) {
            channelDirFile.mkdirs()
        }
        // The board toolbar is hidden while the snapshot is taken, and every outcome below shows
        // it again.
        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)?.hideToolbar()

        ImageUtils.createBitmapFromView(
            requireView().findViewById<ConstraintLayout>(R.id.cl_graffiti_layout),
            true
        )?.apply {
            val bitmap = this

            // The save runs on the io scheduler and results come back on the main thread. An empty
            // returned path counts as failure: the filter recycles the bitmap, shows the toolbar,
            // toasts the failure and stops the chain before the success handler. The success and
            // error handlers each recycle the bitmap only if it is not already recycled. The
            // disposable joins the activity's compositeDisposable.
            ImageUtils.observableSaveImage(LeiaBoxUtils.getContext(), filePath, this, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).filter { url ->
                    if (TextUtils.isEmpty(url)) {
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
                            ?.showToolbar()
                        ToastUtils.show(R.string.label_save_file_failed)
                    }
                    !TextUtils.isEmpty(url)
                }.map {
                    File(it)
                }
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
                        ?.showToolbar()
                    ToastUtils.show(R.string.label_save_file_success)
                }, { throwable ->
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
                        ?.showToolbar()
                    ToastUtils.show(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.label_save_file_failed)
                    )
                }).also {
                    it.addTo((requireActivity() as CallingActivity).compositeDisposable)
                }
        }
    }


    private fun autoCaptureLatestBoardImage() {
        // Works like captureView, but writes to the fixed name last_exit_save_filename.jpg through
        // observableSaveLatestImage and shows no success toast. The board data is cleared after
        // success or error. An empty path only shows the toolbar again, and only a
        // FileNotFoundException produces a failure toast.
        var filePath = HiLeiaPS.getInstance().getSDKFileDir() ?: return
        val channelDirFile = File(filePath)
        if (!channelDirFile.exists()) {
            channelDirFile.mkdirs()
        }
        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)?.hideToolbar()
        ImageUtils.createBitmapFromView(
            requireView().findViewById<ConstraintLayout>(R.id.cl_graffiti_layout),
            false
        )?.apply {
            val bitmap = this
            ImageUtils.observableSaveLatestImage(
                LeiaBoxUtils.getContext(),
                filePath,
                "last_exit_save_filename.jpg",
                this,
                true
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).filter { url ->
                    if (TextUtils.isEmpty(url)) {
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
                            ?.showToolbar()
                    }
                    !TextUtils.isEmpty(url)
                }.map {
                    File(it)
                }
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
                        ?.showToolbar()
                    requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti).clearData()
                }, { throwable ->
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
                        ?.showToolbar()
                    requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti).clearData()
                    if (throwable is FileNotFoundException) {
                        ToastUtils.show(
                            LeiaBoxUtils.getContext()
                                .getString(R.string.label_save_file_failed)
                        )
                    }
                }).also {
                    it.addTo((requireActivity() as CallingActivity).compositeDisposable)
                }
        }
    }

    override fun onDestroy() {
        // The adapter listener and the handler are released before cleanCallScene, so queued log,
        // hide and volume messages are discarded rather than handled against a fragment being
        // destroyed.
        gridVideoAdapter.mVideoChangeListener = null
        callingHandler?.removeCallbacksAndMessages(null)
        callingHandler = null
        cleanCallScene()
        super.onDestroy()
    }

    private fun cleanCallScene() {
        // The view may already be gone when this runs. The board is cleared only when view is
        // non-null, because requireView would throw otherwise.
        if (view?.findViewById<GraffitiLayout>(R.id.ly_graffiti) != null) {
            requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti).clearData()
        }
        gridVideoAdapter.removeAll()
    }


    private fun responseExitSlamMode() {
        // The mode is reset to normal before exitSlamMode(true), so the button refresh and the
        // fullscreen checks see normal mode. Fullscreen is then checked for this device and for
        // any user removed during the mode. adjustFullscreenState still asks the session for
        // CooperationType.Normal, so fullscreen stays if the session has not switched yet.
        CallingActivity.mControlMode = CallingActivity.NORMAL_MODE
        exitSlamMode(true)
        resetHideMessageListTimer()
        //检测如果当前退出view为全屏view ，且当前协作模式已关闭，则退出全屏模式
        adjustFullscreenState(HiLeiaPS.conferenceConfig.selfUserId)
        if (mCurrentRemoveVideoUserId.isNotEmpty()) {
            adjustFullscreenState(mCurrentRemoveVideoUserId)
        }
    }

    private fun responseEnterSlamMode(ctrlResult: CtrlResult<String>, newEnter: Boolean = false) {
        // An empty controlled id aborts before any UI change. Otherwise the controlled user goes
        // fullscreen first, and then the overlay is shown. On a new entry, startSlam is true only
        // when the controlled id equals this device's own id.
        if (ctrlResult.btCtrlId.isEmpty()) return
        DebugUtils.logI("responseEnterSlamMode beCtrlId:" + ctrlResult.btCtrlId, 1)
        DebugUtils.logI("responseEnterSlamMode selfUserId:" + HiLeiaPS.conferenceConfig.selfUserId, 1)
        showProgressBar(false)
        stopHideMessageListTimer()
        enterFullScreen(ctrlResult.btCtrlId)
        if (newEnter) {
            enterSlamMode(
                startSlam = ctrlResult.btCtrlId == HiLeiaPS.conferenceConfig.selfUserId,
                newMode = true,
                isSelf = ctrlResult.isMyself
            )
        } else {
            enterSlamMode(startSlam = false, newMode = false, isSelf = ctrlResult.isMyself)
        }
        initSlamView(ctrlResult)
    }


    private fun initSlamView(ctrlResult: CtrlResult<String>) {
        // The colour index comes from the view model's myIndexInChannel. getBeCtrlId now returns
        // the fullscreen user set by enterFullScreen, and the overlay records it as the controlled
        // id.
        val colorIndex: Int = mViewModel.myIndexInChannel
        requireView().findViewById<SlamLayout>(R.id.rl_slam).setColorIndex(colorIndex)
        requireView().findViewById<SlamLayout>(R.id.rl_slam)
            .setControllingParty(ctrlResult.isMyself)
        requireView().findViewById<SlamLayout>(R.id.rl_slam).setBeCtrlUserId(getBeCtrlId())
    }

    private fun transferHost() {
        // Passes true to setControllingParty on the overlay the current mode uses. Normal and
        // screen-sharing modes have no overlay here, so nothing changes in those modes.
        when (CallingActivity.mControlMode) {
            CallingActivity.FREEZE_MODE -> {
                requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
                    .setControllingParty(true)
            }
            CallingActivity.WHITEBOARD_MODE -> {
                requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
                    .setControllingParty(true)
            }
            CallingActivity.MARK_MODE -> {
                requireView().findViewById<PointerLayout>(R.id.rl_pointer)
                    .setControllingParty(true)
            }
            CallingActivity.SLAM_MODE -> {
                requireView().findViewById<SlamLayout>(R.id.rl_slam).setControllingParty(true)
            }
        }
    }

    private fun processFullScreenChange() {
        // Runs after each fullscreen or grid change. In normal mode it only refreshes the buttons.
        // In an overlay mode it hides that overlay locally with isExit false, without notifying
        // the view model. Screen-sharing mode has no branch and is left as it is.
        when (CallingActivity.mControlMode) {
            CallingActivity.NORMAL_MODE -> {
                refreshOptionBtnState()
            }
            CallingActivity.FREEZE_MODE -> {
                exitFreezeMode(false)
            }
            CallingActivity.WHITEBOARD_MODE -> {
                exitWhiteboardMode(false)
            }
            CallingActivity.MARK_MODE -> {
                exitMarkMode(false)
            }
            CallingActivity.SLAM_MODE -> {
                exitSlamMode(false)
            }
        }
    }


    private fun reOrderUserList() {
        // Moves this device's entry to the front. sortedWith is stable, so other users keep their
        // order; for example, [B, me, C] becomes [me, B, C]. mAudioPSCallList is then rebuilt in
        // the same order by matching leiaID to userID. Entries with no match are dropped, and
        // several entries sharing one leiaID are all kept.
        val newUserList = audioUserAdapter.mAudioUserList.sortedWith(
            compareByDescending { it.isSelf }
        )
        audioUserAdapter.mAudioUserList.clear()
        audioUserAdapter.mAudioUserList.addAll(newUserList)
        val newPsUserList = ArrayList<MemberRes>()
        newUserList.forEach {
            for (psUser in audioUserAdapter.mAudioPSCallList) {
                if (it.userID == psUser.leiaID) {
                    newPsUserList.add(psUser)
                }
            }
        }
        audioUserAdapter.mAudioPSCallList.clear()
        audioUserAdapter.mAudioPSCallList.addAll(newPsUserList)
        audioUserAdapter.notifyDataSetChanged()
    }

    fun joinChannelUser(info: ChannelUserStateInfo, isJoin: Boolean) {
        // Ignored entirely when the user is not in the conference call list. Otherwise the avatar
        // is added and reordered, and a tile is added if video is open. A join line is posted only
        // when isJoin is true and the member name is non-empty, naming this device with
        // user_name_me.
        val currentUser: MemberRes? =
            HiLeiaPS.conferenceConfig.mTotalCallList.firstOrNull { item ->
                item.leiaID == info.userID
            }
        currentUser?.let {
            XLog.i(TAG, "joinChannelUser")
            val userName: String = if (info.isSelf) {
                LeiaBoxUtils.getContext().getString(R.string.user_name_me)
            } else {
                currentUser.memberName
            }
            audioUserAdapter.addAvatar(
                info,
                currentUser
            )

            reOrderUserList()
            if (info.isVideoOpen) {
                addVideoView(info)
            }
            if (isJoin && it.memberName.isNotEmpty()) {
                val msg = getString(R.string.board_message_user_join)
                sendMessage(null, String.format(msg, userName), 0)
            }
        }
    }

    fun updateAdapter(avatarEntity: AvatarEntity) {
        audioUserAdapter.updateAvatar(avatarEntity)
    }

    fun updateChannelUser(info: ChannelUserStateInfo) {
        XLog.i(TAG, "updateChannelUser")
        // reloadChannelUser first rebuilds the avatar list from the session. The member is then
        // updated, or removed from the avatars when no longer in the call list. After reordering,
        // the video tile and the mic, camera or speaker log line follow the new state.
        reloadChannelUser()
        var currentUser: MemberRes? =
            HiLeiaPS.conferenceConfig.mTotalCallList.firstOrNull { item ->
                item.leiaID == info.userID
            }
        currentUser?.let { call ->
            audioUserAdapter.updateAvatar(info, call)
        } ?: apply {
            audioUserAdapter.removeAvatar(info)
        }
        reOrderUserList()
        updateVideoView(info)
        sendBoardMediaControlMessage(info)
    }

    fun quitChannelUser(info: ChannelUserStateInfo, quitMemberName: String) {
        XLog.i(TAG, "quitChannelUser:$quitMemberName")
        // Removes the avatar and any tile. An empty quitMemberName removes the user silently, with
        // no log line.
        audioUserAdapter.removeAvatar(info)
        reOrderUserList()
        removeVideoView(info)
        if (quitMemberName.isNotEmpty()) {
            sendMessage(
                null,
                String.format(
                    getString(R.string.board_message_user_leave), quitMemberName
                ), 0
            )
        }
    }

    private fun responseExitWhiteBoardMode() {
        // The mode is reset first, so the capture and the button refresh in exitWhiteboardMode run
        // in normal mode.
        CallingActivity.mControlMode = CallingActivity.NORMAL_MODE
        exitWhiteboardMode(true)
        resetHideMessageListTimer()
    }

    private fun responseEnterWhiteBoardMode(ctrlResult: CtrlResult<String>) {
        showProgressBar(false)
        stopHideMessageListTimer()
        enterWhiteboardMode()
        initGraffitiView(ctrlResult, CallingActivity.WHITEBOARD_MODE)
        // Loads the board image saved on the previous exit; with a null SDK directory the path
        // starts at the separator. The authority is the package name plus .hileiaps.fileprovider
        // and must match a declared FileProvider. getUriForFile throws IllegalArgumentException
        // for a file outside that provider's configured roots.
        val channelPath = HiLeiaPS.getInstance().getSDKFileDir() ?: ""
        val filepath: String = channelPath + File.separator + "last_exit_save_filename.jpg"
        val imageUri: Uri = FileProvider.getUriForFile(
            requireActivity(),
            LeiaBoxUtils.getContext().packageName + ".hileiaps.fileprovider",
            File(filepath)
        )
        loadLatestBoardBitmap(imageUri)
    }

    private fun responseExitFreezeMode() {
        // Same order as the whiteboard exit: mode reset, then a real exit that wipes the strokes,
        // then the hide timer restarts.
        CallingActivity.mControlMode = CallingActivity.NORMAL_MODE
        exitFreezeMode(true)
        resetHideMessageListTimer()
    }

    private fun responseEnterFreezeMode(ctrlResult: CtrlResult<String>) {
        showProgressBar(false)
        stopHideMessageListTimer()
        enterFreezeMode()
        // Glide's clearDiskCache must run off the main thread, so it is launched on the IO
        // dispatcher. The launch is not awaited, so the clear runs alongside the image load below
        // rather than before it.
        mViewModel.viewModelScope.launch {
            withContext(Dispatchers.IO) {
                HiGlideApp.get(LeiaBoxUtils.getContext()).clearDiskCache()
            }
        }
        // ctrlResult.data is loaded without the memory cache. The board is configured only from
        // the listener, once the image has loaded or failed, and both callbacks return false, so
        // Glide still shows the result or the default_img_failed drawable.
        HiGlideApp.with(requireActivity()).load(ctrlResult.data).
            skipMemoryCache(true).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                initGraffitiView(ctrlResult, CallingActivity.FREEZE_MODE)
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                initGraffitiView(ctrlResult, CallingActivity.FREEZE_MODE)
                return false
            }
        }).error(R.drawable.default_img_failed).into(requireView().findViewById<ImageView>(R.id.img_receive))
    }

    private fun initGraffitiView(ctrlResult: CtrlResult<String>, mode: Int) {
        // Colour index, controlling party and mode are all set before initLayoutConfig is called.
        val colorIndex = mViewModel.myIndexInChannel
        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti).setColorIndex(colorIndex)
        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
            .setControllingParty(ctrlResult.isMyself)
        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
            .setCurrentMode(mode)
        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti).initLayoutConfig()
        // FREEZE_MODE gives the freeze background, and any other value gives the whiteboard
        // background. The same value is passed to setCurrentMode.
        if (mode == CallingActivity.FREEZE_MODE) {
            requireView().findViewById<ConstraintLayout>(R.id.cl_graffiti_layout)
                .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.empty_side_bg))
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.cl_graffiti_layout)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.white_board_bg
                    )
                )
        }
    }

    /**
     *  退出标注
     */
    private fun responseExitMarkMode() {
        // Unlike the slam exit, this checks fullscreen only for the last removed user, not for
        // this device's own id.
        CallingActivity.mControlMode = CallingActivity.NORMAL_MODE
        exitMarkMode(true)
        resetHideMessageListTimer()
        if (mCurrentRemoveVideoUserId.isNotEmpty()) {
            adjustFullscreenState(mCurrentRemoveVideoUserId)
        }
    }

    /**
     *  退出屏幕共享
     */
    private fun responseExitScreenSharingMode() {
        // Screen sharing showed no overlay, so leaving it only resets the mode, refreshes the
        // buttons, restarts the hide timer and retries the pending fullscreen check.
        CallingActivity.mControlMode = CallingActivity.NORMAL_MODE
        exitScreenSharingMode()
        resetHideMessageListTimer()
        if (mCurrentRemoveVideoUserId.isNotEmpty()) {
            adjustFullscreenState(mCurrentRemoveVideoUserId)
        }
    }

    private fun responseEnterScreenSharingMode(ctrlResult: CtrlResult<String>) {
        // Stops the log timer and records whether this device is the one sharing, without entering
        // fullscreen.
        stopHideMessageListTimer()
        enterScreenSharingMode(ctrlResult.isMyself)
    }

    /**
     *  进入标注模式
     */
    private fun responseEnterMarkMode(ctrlResult: CtrlResult<String>) {
        // Follows the same order as the slam entry: fullscreen on the controlled user, then the
        // overlay, then initPointerView, whose getBeCtrlId now returns that user.
        if (ctrlResult.btCtrlId.isEmpty()) return
        showProgressBar(false)
        stopHideMessageListTimer()
        enterFullScreen(ctrlResult.btCtrlId)
        enterMarkMode()
        initPointerView(ctrlResult)
    }

    private fun initPointerView(ctrlResult: CtrlResult<String>) {
        val colorIndex: Int = mViewModel.myIndexInChannel
        requireView().findViewById<PointerLayout>(R.id.rl_pointer).setColorIndex(colorIndex)
        requireView().findViewById<PointerLayout>(R.id.rl_pointer)
            .setControllingParty(ctrlResult.isMyself)
        requireView().findViewById<PointerLayout>(R.id.rl_pointer).setBeCtrlUserId(getBeCtrlId())
    }

    fun progressChanged() {
        // The progress bar is shown again on progress only while a whiteboard upload started by
        // sendBoardImageFile is pending.
        if (isFileTransferInWhiteBoard) {
            showProgressBar(true)
        }
    }

    private fun insertBitmapToBoard(channelMsgInfo: ChannelMsgInfo) {
        // Acts only for type 1 messages in whiteboard mode. It ends the pending transfer, copies
        // the file into the SDK directory through saveNewFile, and shows it on the board.
        if (CallingActivity.mControlMode == CallingActivity.WHITEBOARD_MODE && channelMsgInfo.type == 1) {
            isFileTransferInWhiteBoard = false
            val imageUri = FileProvider.getUriForFile(
                requireActivity(), LeiaBoxUtils.getContext().packageName
                        + ".hileiaps.fileprovider", File(channelMsgInfo.localPath)
            )
            saveNewFile(channelMsgInfo.localPath)
            loadLatestBoardBitmap(imageUri)
        }
    }

    fun processOperationResult(result: ActionResult) {
        // Zoom, focus and remote-control results only hide the progress bar; every other type
        // posts its description as an error line, type 2. A TRANSFER_HOST result also makes this
        // device the controlling party of the current overlay.
        showProgressBar(false)
        if (result.type != ActionResult.ACTION_TYPE.ZOOM && result.type != ActionResult.ACTION_TYPE.FOCUS && result.type != ActionResult.ACTION_TYPE.REMOTE_CONTROL) {
            sendMessage(null, result.description, 2)
        }
        if (result.type == ActionResult.ACTION_TYPE.TRANSFER_HOST) {
            transferHost()
        }
    }

    fun processChannelMsgNotify(info: ChannelMsgInfo) {
        // Handles status codes 1 to 7 of a file transfer by posting log lines and toggling the
        // progress bar. Status 2 also records a meeting tag and may place the image on the
        // whiteboard, and status 6 passes the file to processReceivedFile. Other codes are
        // ignored.
        when (info.status) {
            1 -> {
                val msg = String.format(
                    LeiaBoxUtils.getContext()
                        .getString(R.string.board_message_sending_file)
                    , LeiaBoxUtils.getContext()
                        .getString(R.string.board_message_myself), info.fileName
                )
                sendMessage(null, msg, 0)
            }
            2 -> {
                showProgressBar(false)
                val msg = String.format(
                    LeiaBoxUtils.getContext()
                        .getString(R.string.board_message_send_success)
                    , LeiaBoxUtils.getContext()
                        .getString(R.string.board_message_myself), info.fileName
                )
                sendMessage(null, msg, 0)
                // info.url holds JSON that is parsed as SendFileEntity. Its text field loses its
                // first character before being appended to the global domain, so a text of
                // /files/a.png is appended as files/a.png. A null parse skips the tag.
                val sendFileEntity = GsonUtils.fromJson(
                    info.url,
                    SendFileEntity::class.java
                )
                sendFileEntity?.let {
                    provideTag(
                        fileName = info.fileName,
                        url = RetrofitUrlManager.getInstance().getGlobalDomain() + it.text.drop(1)
                    )
                }
                insertBitmapToBoard(info)
            }
            3 -> {
                showProgressBar(false)
                var msg = String.format(
                    LeiaBoxUtils.getContext()
                        .getString(R.string.board_message_send_failed)
                    , LeiaBoxUtils.getContext()
                        .getString(R.string.board_message_myself), info.fileName
                )
                sendMessage(null, msg, 0)
            }
            4 -> {
                showProgressBar(true)
            }
            5 -> {
                val msg = String.format(
                    LeiaBoxUtils.getContext()
                        .getString(R.string.board_message_receiving_file)
                    , info.fileName
                )
                sendMessage(null, msg, 0)
            }
            6 -> {
                showProgressBar(false)
                processReceivedFile(info)
            }
            7 -> {
                showProgressBar(false)
                var msg =
                    String.format(
                        LeiaBoxUtils.getContext()
                            .getString(R.string.board_message_receive_failed)
                        , info.fileName
                    )
                sendMessage(null, msg, 0)
            }
            else -> {
            }
        }
    }

    private fun provideTag(fileName: String, url: String? = null) {
        DebugUtils.logI("provideTag fileName:$fileName,url:$url")
        // Acts only when the SDK reports flag 64. It reads the stored meeting record, or starts a
        // new one for the current conference when nothing valid is stored. It appends one
        // send-file tag timed from the conference start and writes the whole record back, so
        // repeated sends add more tags.
        if (HiLeiaPS.getInstance().hasFlag(64)) {
            val entity = SpKeyUtil.getInstance().getMeetingContent()
            var meetingTag =
                if (ExtUtils.isNullString(entity) || !GsonUtils.isJSON(entity)) {
                    MeetingTagEntity(
                        TargetEntity(
                            "${HiLeiaPS.conferenceConfig.currentConference.id}",
                            HiLeiaPS.conferenceConfig.currentConference.creater,
                            startTime = HiLeiaPS.conferenceConfig.currentConference.startTime
                        )
                    )
                } else {
                    GsonUtils.fromJson(
                        entity,
                        MeetingTagEntity::class.java
                    )
                }
            val currentTime = TimeUtils.getCurTimeString()
            val intervalTime = TimeUtils.getIntervalTime(
                currentTime,
                HiLeiaPS.conferenceConfig.currentConference.startTime
            )
            // extra is a hand-built JSON object with a single uri field, or null when
            // ExtUtils.isNullString reports the url as missing.
            meetingTag.tags.add(
                TagEntity(
                    beginTime = intervalTime,
                    tagName = getString(R.string.send_file),
                    target = "发送文件:${fileName}",
                    operationId = HiLeiaPS.currentNo,
                    operationName = HiLeiaPS.currentName,
                    createTime = TimeUtils.getCurTimeString(),
                    extra = if (ExtUtils.isNullString(url)) null else "{\"uri\":\"" + url + "\"}",
                    token = HiLeiaPS.getSDKConfig().token
                )
            )
            SpKeyUtil.getInstance().setMeetingContent(GsonUtils.toJson(meetingTag))
        }
    }

    private fun saveNewFile(localPath: String) {
        // Copies the file into the SDK directory under its own file name on the io scheduler.
        // Failures are only logged, and the disposable joins the activity's compositeDisposable.
        ImageUtils.observableSaveFile(
            HiLeiaPS.getInstance().getSDKFileDir(),
            FileUtils.getFileName(localPath),
            localPath
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                DebugUtils.logI("received new path:$it", 1)
            }, { receivedThrows ->
                Log.e(TAG, "received File Error:" + receivedThrows.localizedMessage)
            }).also {
                it.addTo((requireActivity() as CallingActivity).compositeDisposable)
            }
    }

    private fun processReceivedFile(channelMsgInfo: ChannelMsgInfo) {
        // Type 1 files go to insertBitmapToBoard, which acts only in whiteboard mode. Type 2 plays
        // the receive sound, posts a success line and saves the file. Other types are ignored.
        when (channelMsgInfo.type) {
            1 -> {
                insertBitmapToBoard(channelMsgInfo)
            }
            2 -> {
                SoundPlayUtil.getInstance(LeiaBoxUtils.getContext()).playReceiveMsgSound()
                val msg = String.format(
                    LeiaBoxUtils.getContext()
                        .getString(R.string.board_message_receive_success)
                    , channelMsgInfo.fileName
                )
                sendMessage(null, msg, 0)
                // save file
                saveNewFile(channelMsgInfo.localPath)
            }
            else -> {
            }
        }
    }

    fun processMarkOperation(mark: SyncMarkNotify) {
        // Marks received from the channel are drawn by the pointer overlay's addPoint.
        requireView().findViewById<PointerLayout>(R.id.rl_pointer).addPoint(mark)
    }

    fun addSlamMark(mark: SlamMarkNotify) {
        // Each mark is drawn through SlamMarkAdder. Only marks whose beControlUserId is this
        // account's own user id are also passed to the media engine, on the IO dispatcher.
        SlamMarkAdder(this, mark).addMark()
        if (mark.beControlUserId == LeiaBoxEngine.getInstance().accountManager().userInfo.userID) {
            mViewModel.viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    MediaEngineHolder.getInstance().addSlamMark(mark)
                }
            }
        }
    }

    fun processDrawLiveData(drawData: DrawDataWebNotify) {
        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti).onOnePath(drawData)
    }

    fun processClearDraw() {
        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti).onRemoveAll()
        // The mode is read from HiLeiaPS.callingState rather than CallingActivity.mControlMode.
        // The image in img_receive is cleared only when that state is whiteboard.
        if (HiLeiaPS.callingState.mControlMode == CallingActivity.WHITEBOARD_MODE) {
            HiGlideApp.with(LeiaBoxUtils.getContext())
                .clear(requireView().findViewById<ImageView>(R.id.img_receive))
        }
    }

    fun processRevokeDraw(drawDataArray: DrawDataArrayNotify) {
        // Revoked strokes arrive as a DrawDataArrayNotify and are passed to the board's onRevoke.
        requireView().findViewById<GraffitiLayout>(R.id.ly_graffiti)
            .onRevoke(drawDataArray)
    }

    fun processCtrlLiveData(ctrlResult: CtrlResult<String>) {
        // Dispatches a cooperation-mode change. As the response methods show, type 0 is
        // whiteboard, 1 mark, 2 freeze, 3 slam and 4 screen sharing. status true enters the mode
        // and false leaves it, and either way a log line naming the owner follows. Unknown types
        // only update mCurModeCtrlResult.
        DebugUtils.logI("processCtrlLiveData:" + ctrlResult.type + ',' + ctrlResult.status, 1)
        mCurModeCtrlResult = if (ctrlResult.status) ctrlResult else null
        when (ctrlResult.type) {
            0 -> {
                if (ctrlResult.status) {//进入白板
                    responseEnterWhiteBoardMode(ctrlResult)
                } else {//退出白板
                    responseExitWhiteBoardMode()
                }
                sendBoardCooperationMessage(ctrlResult, CallingActivity.WHITEBOARD_MODE)
            }

            1 -> {
                if (ctrlResult.status) {
                    responseEnterMarkMode(ctrlResult)
                } else {
                    responseExitMarkMode()
                }
                sendBoardCooperationMessage(ctrlResult, CallingActivity.MARK_MODE)
            }

            2 -> {
                if (ctrlResult.status) {
                    responseEnterFreezeMode(ctrlResult)
                    XLog.i(TAG, "url %s", ctrlResult.data)
                } else {
                    responseExitFreezeMode()
                }
                sendBoardCooperationMessage(ctrlResult, CallingActivity.FREEZE_MODE)
            }

            3 -> {
                if (ctrlResult.status) {
                    // Slam is the only mode entered with newEnter true, which starts the native
                    // slam when this device is the controlled user.
                    responseEnterSlamMode(ctrlResult, true)
                } else {
                    responseExitSlamMode()
                }
                sendBoardCooperationMessage(ctrlResult, CallingActivity.SLAM_MODE)
            }
            4 -> {
                if (ctrlResult.status) {
                    responseEnterScreenSharingMode(ctrlResult)
                } else {
                    responseExitScreenSharingMode()
                }
                sendBoardCooperationMessage(ctrlResult, CallingActivity.SCREENSHARING_MODE)
            }
            else -> {
            }
        }
    }


    fun onAudioVolumeIndication(speakers: MutableList<MediaAudioVolumeInfo>?, totalVolume: Int) {
        // Each volume is multiplied by 100 and divided by 255 in integer math, so 200 gives 78.
        // The result is posted with the avatar row index. A uid of 0 is matched to the row marked
        // isSelf. Messages go to the front of the handler queue, ahead of pending log lines.
        speakers!!.forEach {
            audioVolumeInfo ->
            audioUserAdapter.mAudioUserList.forEachIndexed {
                    index, channelUserState ->
                if (channelUserState.userID == audioVolumeInfo.uid.toString()) {
                    val msg = Message()
                    msg.what = Constants.MESSAGE_NOTIFY_VOLUME
                    msg.arg1 = audioVolumeInfo.volume * 100 / 255
                    msg.arg2 = index
                    callingHandler?.sendMessageAtFrontOfQueue(msg)
                } else if (audioVolumeInfo.uid == 0 && channelUserState.isSelf) {
                    val msg = Message()
                    msg.what = Constants.MESSAGE_NOTIFY_VOLUME
                    msg.arg1 = audioVolumeInfo.volume * 100 / 255
                    msg.arg2 = index
                    callingHandler?.sendMessageAtFrontOfQueue(msg)
                }
            }
        }
    }

    fun addAllAvatar(channelUserData: ChannelUserData?) {
        // A null channelUserData leaves the avatar list unchanged.
        channelUserData?.let {
            audioUserAdapter.addAllAvatar(
                it,
                HiLeiaPS.conferenceConfig.mTotalCallList
            )
        }
    }

    override fun handleVoiceResult(key: Any, command: String): Boolean {
        // Only keys of the form enterFullScreen:N are acted on, but the method returns true for
        // every key, including ones it ignored.
        if (key is String && key.startsWith("enterFullScreen:")) {
            val indexStr = key.substringAfter(":")
            runCatching { indexStr.toInt() }.onSuccess {
                if (!MediaViewHolder.getInstance().isInFullScreen) {
                    // The spoken number is 1-based. For example, "enterFullScreen:2" opens the
                    // second grid entry. A suffix that is not a number is ignored by runCatching, a
                    // number outside the grid is ignored, and nothing happens while already in
                    // fullscreen.
                    val userId = gridVideoAdapter.getUserInfoList().getOrNull(it - 1)?.userID ?: return@onSuccess
                    enterFullScreen(userId)
                }
            }
        }
        return true
    }

    /**
     * Runs on the main looper and reaches the fragment through a WeakReference, so a queued
     * message does not keep the fragment alive. Messages that arrive after the fragment has been
     * collected are dropped.
     */
    private class CallingHandler(videoFragment: CallingVideoFragment) :
        Handler(Looper.getMainLooper()) {
        private val mFragment: WeakReference<CallingVideoFragment>

        init {
            mFragment = WeakReference(videoFragment)
        }

        override fun handleMessage(msg: Message) {
            var videoFragment = mFragment.get()
            if (videoFragment != null) {
                when (msg.what) {
                    Constants.SEND_MESSAGE -> videoFragment.processSendMessage(
                        msg
                    )
                    // Fired by the 10-second timer in resetHideMessageListTimer.
                    Constants.HIDE_MESSAGE_LIST -> videoFragment.readyHideMessageList()
                    Constants.MESSAGE_NOTIFY_VOLUME -> {
                        // Volume updates are dropped once the activity is finishing.
                        // arg2 is the speaker's row in the avatar list; the grid and the fullscreen
                        // video find the same user by id.
                        if (!videoFragment.requireActivity().isFinishing) {
                            val bundle = Bundle()
                            bundle.putInt(Constants.VOLUME_PROGRESS, msg.arg1)
                            val userId = videoFragment.audioUserAdapter.mAudioUserList.getOrNull(msg.arg2)?.userID
                            if (userId == MediaViewHolder.getInstance().fullScreenId) {
                                videoFragment.refreshFullscreenVolumeCallback(msg.arg1)
                            }
                            // The bundle carrying VOLUME_PROGRESS is passed as the change payload
                            // to the avatar row, and to the matching grid tile when the user has
                            // one.
                            videoFragment.audioUserAdapter.notifyItemChanged(msg.arg2, bundle)
                            val gridIndex = videoFragment.gridVideoAdapter.getUserInfoList().indexOfFirst { it.userID == userId }
                            if (gridIndex != -1) {
                                videoFragment.gridVideoAdapter.notifyItemChanged(gridIndex, bundle)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }
}
