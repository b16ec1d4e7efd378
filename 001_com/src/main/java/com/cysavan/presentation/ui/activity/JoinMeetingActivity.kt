/*
 * Shows a full-screen, portrait invitation to join a meeting, with the caller's avatar and name,
 * and slides the avatar block in from above. Window flags are set in onCreate before
 * super.onCreate, so the screen can appear over the lock screen. When the enter animation ends,
 * the shared HiLeiaPS state moves from CalleeConferenceComingCall to CalleeConferenceComing.
 * finishCallActivity closes the screen only once, guarded by isNeedClose. It slides the avatar off
 * the top when the screen is resumed and finishes at once otherwise. A permission denial is
 * reported as a hang-up through hungUpJoinCall, and the back key is swallowed so the user cannot
 * leave that way.
 */
package com.cysavan.presentation.ui.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import com.hileia.common.utils.XLog
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.core.ErrorEventManager
import com.cysavan.hileiaps.manager.core.EventManager
import com.cysavan.hileiaps.manager.enums.ConferenceUserState
import com.cysavan.hileiaps.manager.enums.PSState
import com.cysavan.hileiaps.manager.event.CallEventCore
import com.cysavan.hileiaps.net.model.ContactResponse
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.hileiaps.utils.ExtUtils
import com.cysavan.hileiaps.utils.StringUtils
import com.cysavan.presentation.ui.base.BaseActivity
import com.cysavan.presentation.ui.viewmodel.ComingCallViewModel
import com.cysavan.presentation.utils.ColorUtils
import com.cysavan.publiclib.base.AppManager
import com.cysavan.publiclib.glidemodule.GlideUtil
import com.cysavan.publiclib.glidemodule.HiGlideApp
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.ScreenUtils
import com.cysavan.publiclib.widget.NiceImageView
import com.cysavan.publiclib.widget.interpolator.FastOutLinearInInterpolator
import com.cysavan.publiclib.widget.interpolator.FastOutSlowInInterpolator
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JoinMeetingActivity : BaseActivity() {
    override var TAG: String = "JoinMeetingActivity"
    private val mViewModel: ComingCallViewModel by viewModels()
    private var screenHeight = 0f
    /**
     * Set on the first finishCallActivity call and never reset, so any later close request does
     * nothing.
     */
    private var isNeedClose = false//是否需要关闭该页面

    private val compositeDisposable = CompositeDisposable()

    override fun getLayoutId(): Int {
        return R.layout.activity_join_meeting
    }

    override fun isJoinMeetingActivity(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must come before any setContentView, which is why the window setup
        // runs ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // These flags let the invitation wake and light a sleeping or locked device and keep the
        // screen on while it is shown.
        initWindowAttributes()
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        var screenArr = ScreenUtils.getScreenSize(applicationContext)
        // Keeps the larger dimension whatever the orientation, so a size reported as 1080x1920 or
        // 1920x1080 gives 1920 either way.
        if (screenArr[0] > screenArr[1]) screenHeight =
                screenArr[0].toFloat() else screenHeight = screenArr[1].toFloat()
    }

    private fun initWindowAttributes() {
        val localLayoutParams = window.attributes
        // The OR keeps flags already set, such as FLAG_FULLSCREEN from onCreate, and the new
        // attributes take effect only when assigned back to window.attributes.
        localLayoutParams.flags =
                localLayoutParams.flags or (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.attributes = localLayoutParams
    }

    override fun onDestroy() {
        super.onDestroy()
        XLog.i(TAG, "onDestroy: ")
        // Disposes every subscription held in the container when the screen is destroyed.
        compositeDisposable.clear()
    }

    override fun initView() {
        // Animators and views must be used on the main thread, so the enter animation is run on
        // Dispatchers.Main.
        launch {
            withContext(Dispatchers.Main) {
                // 播放进入动画
                enterAnimation()
            }
        }
    }

    override fun initListener() {
        /**
         * 初始化刷新页面数据
         */
        val sdkConfig = HiLeiaPS.sdkConfig
        // The display name and the contact both come from the current info in the SDK config.
        refreshView(sdkConfig.currentInfo.name, sdkConfig.currentInfo)
    }

    /**
     * Fills the avatar view in one of three ways: a URL avatar is loaded with Glide using
     * default_portrait as the placeholder; a non-URL avatar string is drawn as a text seed; with
     * no avatar, the name is used as the seed. A text seed gets a background colour only when
     * bgColor is present and parses.
     */
    @SuppressLint("Range")
    private fun refreshView(name: String?, contact: ContactResponse) {
        if (!ExtUtils.isNullString(contact.avatar)) {
            if (StringUtils.isUrl(contact.avatar)) {
                GlideUtil.loadAvatar(
                        HiGlideApp.with(this),
                        findViewById<NiceImageView>(R.id.img_avatar),
                        contact.avatar,
                        R.drawable.default_portrait
                )
            } else {
                if (!ExtUtils.isNullString(contact.bgColor)) {
                    // Color.parseColor throws on a string it cannot read, so any failure falls
                    // back to the seed without a colour.
                    kotlin.runCatching {
                        findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(
                                contact.avatar,
                                Color.parseColor(ColorUtils.getARGBColor(contact.bgColor))
                        )
                    }.onFailure {
                        findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(contact.avatar)
                    }
                } else {
                    findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(contact.avatar)
                }
            }
        } else {
            if (!ExtUtils.isNullString(contact.bgColor)) {
                kotlin.runCatching {
                    findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(
                            name,
                            Color.parseColor(ColorUtils.getARGBColor(contact.bgColor))
                    )
                }.onFailure {
                    findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(name)
                }
            } else
                findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(name)
        }
        // The name is shown as given, so a null name leaves the text empty.
        findViewById<TextView>(R.id.txt_contact_name).text = name
    }

    override fun finishCallActivity(endCall: Boolean) {
        // Only the first call passes this check, so duplicate close requests cannot start two exit
        // animations or finish twice.
        if (!isNeedClose) {
            isNeedClose = true
            launch {
                withContext(Dispatchers.Main) { // 页面在前台时播放退出动画，否则直接关闭
                    // The instance to close is looked up in the AppManager stack and may not be
                    // this object, so the checks below use the returned activity.
                    val activity =
                            AppManager.getAppManager().isActivityExistsInStack(JoinMeetingActivity::class.java)
                    if (activity != null) {
                        DebugUtils.logI("JoinMeetingActivity " + activity.javaClass.name, 1)
                        if (AppManager.getAppManager().isActivityAlive(activity) && activity is BaseActivity && activity.isJoinMeetingActivity()) {
                            // A resumed screen animates out and finishes in the animation's end
                            // callback; a screen that is not visible is finished at once, since
                            // the animation would not be seen.
                            if (activity.isResume) {
                                runOnUiThread { exitAnimation(activity) }
                            } else {
                                activity.finish()
                            }
                        }
                    } else
                        XLog.e(TAG, "JoinMeetingActivity is not exist")
                }
            }
        }
    }

    override fun showDeniedForPermission() {
        // A denied permission is handled as a hang-up whose reason is the permission, which
        // selects the cancel branch below.
        hungUpJoinCall(true)
    }

    /**
     * 挂断加入会议请求
     * @param permissions Boolean 是否是因权限原因挂断
     */
    private fun hungUpJoinCall(permissions: Boolean = false) {
        stopRingAndVibrate(true)
        DebugUtils.logI("来电等待中：cancelConference:$permissions", 1)
        // Both branches report error 11013 with the localized text and send a fail message. The
        // permission case reports the call as cancelled, and the normal case reports it as
        // declined by the current number; the trailing integers are passed as fixed codes.
        if (permissions) {
            LeiaBoxUtils.getContext()
                    .getString(R.string.exception_message_callee__permission_hangup).also {
                        ErrorEventManager.sendErrorMessage(11013, it)
                        EventManager.callStateCancelled(
                                HiLeiaPS.conferenceId,
                                7
                        )
                        CallEventCore.sendFailMessage(it)
                    }
        } else {
            LeiaBoxUtils.getContext()
                    .getString(R.string.exception_message_join_hangup).also {
                        ErrorEventManager.sendErrorMessage(11013, it)
                        EventManager.callStateDeclined(
                                HiLeiaPS.conferenceId,
                                HiLeiaPS.currentNo,
                                1
                        )
                        CallEventCore.sendFailMessage(it)
                    }
        }
        // In the three callee states listed here, the hang-up is recorded on the conference
        // config; in any other state, the callee's cancel state is set to refused instead.
        if (HiLeiaPS.state == PSState.CalleeLeiaAccountApply || HiLeiaPS.state == PSState.CalleeLeiaAccountLogin || HiLeiaPS.state == PSState.CalleeConferenceEnter) {
            HiLeiaPS.conferenceConfig.isHangup = true
        } else {
            HiLeiaPS.getInstance().calleeCancelState =
                    ConferenceUserState.ConferenceUserStateRefused
        }
    }

    /**
     * Both down and up events for the back key are consumed, so back never closes this screen;
     * other keys go through normally.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.dispatchKeyEvent(event)
    }


    /**
     * 动画进入
     */
    internal fun enterAnimation() {
        // The avatar block starts 1000 px above its laid-out place and slides down to it.
        val objectAnimator: ObjectAnimator =
                ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.avatar_layout), "translationY", -1000f, 0f)

        val animatorSet = AnimatorSet()
        animatorSet.setDuration(500L)
        animatorSet.setInterpolator(FastOutSlowInInterpolator())
        animatorSet.playTogether(objectAnimator)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<TextView>(R.id.txt_connection_hint).text =
                        getString(R.string.join_meeting)
                // The state advances only if it is still CalleeConferenceComingCall, so a state
                // that changed during the 500 ms animation is not overwritten.
                if (HiLeiaPS.state == PSState.CalleeConferenceComingCall) {
                    HiLeiaPS.getInstance().setState(PSState.CalleeConferenceComing)
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        animatorSet.start()
    }

    /**
     * 动画退出
     */
    internal fun exitAnimation(activity: Activity) {
        // Uses the on-screen position to find how far the block must travel to leave the top edge.
        val avatarLayoutLocation = IntArray(2)
        // 获取当前视图在屏幕中的坐标
        findViewById<ConstraintLayout>(R.id.avatar_layout).getLocationOnScreen(avatarLayoutLocation)
        // Bottom edge on screen, for example a top at 300 px plus a height of 400 px gives 700, so
        // translating to -700 moves the block fully above the screen.
        val start = avatarLayoutLocation[1] + (findViewById<ConstraintLayout>(R.id.avatar_layout).height)
        val objectAnimator: ObjectAnimator =
                ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.avatar_layout), "translationY", 0f, -start.toFloat())

        val animatorSet = AnimatorSet()
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Finishes the activity that was passed in, which finishCallActivity found in the
                // stack, only once the slide has completed.
                activity.finish()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        animatorSet.setDuration(500L)
        // FastOutLinearIn speeds up towards the end, so the block accelerates out, mirroring the
        // decelerating entry.
        animatorSet.setInterpolator(FastOutLinearInInterpolator())
        animatorSet.playTogether(objectAnimator)
        animatorSet.start()
    }
}
