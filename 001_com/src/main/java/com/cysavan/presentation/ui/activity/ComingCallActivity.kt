/*
 * Shows the incoming-call screen, which is answered or refused by a tap, by voice or by
 * auto-answer. It runs the call's ringing and closing through HiLeiaPS. The window opens
 * fullscreen and landscape over the lock screen. Voice commands are registered and the buttons
 * stay off until the entry animation ends. The caller's name comes from the current conference,
 * and a fetched avatar replaces it when one arrives. Accept, refuse, HiLeiaPS's finishCallActivity
 * and onDestroy all share the isNeedClose flag, so the screen closes and stops ringing only once,
 * and a late animation end does nothing.
 */
package com.cysavan.presentation.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelLazy
import com.drasarex.command.collector.LifecycleCommand
import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.core.ErrorEventManager
import com.cysavan.hileiaps.manager.core.EventManager
import com.cysavan.hileiaps.manager.enums.PSState
import com.cysavan.hileiaps.manager.event.CallEventCore
import com.cysavan.hileiaps.net.model.ContactResponse
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.hileiaps.utils.ExtUtils
import com.cysavan.presentation.ui.adapter.showAvatar
import com.cysavan.presentation.ui.base.BaseActivity
import com.cysavan.presentation.ui.viewmodel.ComingCallViewModel
import com.cysavan.presentation.ui.widget.HiAlphaImageButton
import com.cysavan.publiclib.base.AppManager
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.OnMultiClickListener
import com.cysavan.publiclib.utils.ScreenUtils
import com.cysavan.publiclib.widget.NiceImageView
import com.cysavan.publiclib.widget.interpolator.FastOutLinearInInterpolator
import com.cysavan.publiclib.widget.interpolator.FastOutSlowInInterpolator

/**
 * The incoming-call screen: who calls (the conference's creator), ringing, accept and refuse by tap or
 * voice. HiLeiaPS opens it in CalleeConferenceComingCall; its entry animation moves to
 * CalleeConferenceComing. With auto-answer on for the SDK and the conference it answers by itself.
 * HiLeiaPS closes it through [finishCallActivity] when the caller gives up.
 */
class ComingCallActivity : BaseActivity(), IVoiceHandle {
    override var TAG = "ComingCallActivity"

    /**
     * Gives the avatar LiveData observed in initListener; getAvatar in initData fills it.
     */
    private val mViewModel by ViewModelLazy(
        ComingCallViewModel::class,
        ComingCallViewModelStoreProvider(this),
        ComingCallDefaultFactoryProvider(this)
    )
    /**
     * The shorter side of the screen in pixels, set in onCreate; both animations move the buttons
     * by this distance, e.g. a 1920×1080 screen gives 1080f.
     */
    private var screenHeight = 0f
    /**
     * Set by accept, refuse, finishCallActivity or onDestroy once the screen is leaving; later
     * closings and the entry animation's end action check it and do nothing.
     */
    private var isNeedClose = false

    override fun getLayoutId(): Int = R.layout.activity_coming_call

    override fun onCreate(savedInstanceState: Bundle?) {
        // Comes before super.onCreate because Android rejects requestWindowFeature once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // A call rings over the lock screen and wakes it, as the joining screen does.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        val screenSize = ScreenUtils.getScreenSize(applicationContext)
        // Landscape is forced just above, so the smaller of width and height is the height the
        // buttons slide across.
        screenHeight = minOf(screenSize[0], screenSize[1]).toFloat()
    }

    override fun initView() {
        val lifecycleCommand = LifecycleCommand(this)
        // Drops earlier registrations so that only "accept" and "refuse" reach handleVoiceResult
        // as keys; the spoken words come from string resources.
        lifecycleCommand.clear()
        lifecycleCommand.register("accept", this, getString(R.string.accept))
        lifecycleCommand.register("refuse", this, getString(R.string.refuse))
        lifecycleCommand.registerComplete()
        // Enabled again only in enterAnimation, after the ringing animation ends.
        setButtonsEnabled(false)
    }

    override fun initData() {
        val conference = HiLeiaPS.conferenceConfig.currentConference
        // The caller is the member whose memberID equals the conference's creater. Its name falls
        // back to memberName when empty, and to the creater id itself when no member matches, e.g.
        // creater "2001" not among members shows "2001".
        val caller = conference.members.firstOrNull { it.memberID == conference.creater }
        refreshView(ContactResponse(conference.creater, caller?.name?.ifEmpty { caller.memberName } ?: conference.creater))
        // Fetched only when the host allows avatars and a creater is known; the result comes back
        // through mViewModel.avatar.
        if (HiLeiaPS.getExternalConfig().showAvatarAndInvitation && conference.creater.isNotEmpty()) {
            mViewModel.getAvatar(conference.creater)
        }
        startInvite()
    }

    override fun initListener() {
        mViewModel.avatar.observe(this) {
            if (it.isSuccess() && it.data != null) refreshView(it.data!!)
        }
        findViewById<HiAlphaImageButton>(R.id.btn_accept).setOnClickListener(object : OnMultiClickListener() {
            override fun onMultiClick(v: View?) = acceptCall()
        })
        findViewById<HiAlphaImageButton>(R.id.btn_refuse).setOnClickListener(object : OnMultiClickListener() {
            override fun onMultiClick(v: View?) = refuseCall()
        })
    }

    private fun refreshView(contact: ContactResponse) {
        findViewById<NiceImageView>(R.id.img_avatar).showAvatar(contact)
        // A contact without a name leaves the name already shown in place.
        if (!ExtUtils.isNullString(contact.name)) findViewById<TextView>(R.id.txt_contact_name).text = contact.name
    }

    internal fun updateCallHint(@StringRes hint: Int) {
        findViewById<TextView>(R.id.txt_call_hint).setText(hint)
    }

    private fun acceptCall() {
        // Buttons go off first so a second tap or voice command cannot refuse a call being
        // answered.
        setButtonsEnabled(false)
        stopRingAndVibrate(true)
        DebugUtils.logI("被叫方接听", 1)
        // HiLeiaPS.answer returns without effect unless the call is still ringing; otherwise it
        // accepts the session and opens the call screen before this one finishes.
        HiLeiaPS.answer(this)
        // Set before finish so onDestroy does not stop the ringing a second time.
        isNeedClose = true
        finish()
    }

    private fun refuseCall() {
        setButtonsEnabled(false)
        stopRingAndVibrate(true)
        DebugUtils.logI("被叫方拒接", 1)
        // The same hang-up message goes to the error event, the failure message and the declined
        // state. This happens before HiLeiaPS.refuse, which hangs up the session and resets the
        // flow only while ringing.
        LeiaBoxUtils.getContext().getString(R.string.exception_message_join_hangup).also {
            ErrorEventManager.sendErrorMessage(11013, it)
            EventManager.callStateDeclined(HiLeiaPS.conferenceId, HiLeiaPS.currentNo, 1)
            CallEventCore.sendFailMessage(it)
        }
        HiLeiaPS.refuse()
        isNeedClose = true
        finish()
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        findViewById<HiAlphaImageButton>(R.id.btn_accept).isEnabled = enabled
        findViewById<HiAlphaImageButton>(R.id.btn_refuse).isEnabled = enabled
    }

    /**
     * Leaving the ringing screen declines the call, as the caller's back hangs up.
     */
    override fun onBackPressed() = refuseCall()

    /**
     * A denied permission declines the call, since it cannot go on.
     */
    override fun showDeniedForPermission() = refuseCall()

    override fun onDestroy() {
        super.onDestroy()
        // Covers a close that does not pass through accept, refuse or finishCallActivity, so the
        // ringing still stops.
        if (!isNeedClose) {
            isNeedClose = true
            stopRingingAfterFinish()
        }
    }

    override fun finishCallActivity(endCall: Boolean) {
        // HiLeiaPS calls this when the caller gives up; a screen already closing ignores it.
        if (isNeedClose) return
        isNeedClose = true
        stopRingingAfterFinish()
        val stackActivity = AppManager.getAppManager().isActivityExistsInStack(ComingCallActivity::class.java)
        // The instance to close is looked up in the activity stack; nothing happens if none is
        // alive.
        if (stackActivity == null || !AppManager.getAppManager().isActivityAlive(stackActivity)) return
        // The exit animation plays only for a resumed screen; otherwise it closes at once.
        if (stackActivity is BaseActivity && stackActivity.isResume) exitAnimation(stackActivity) else stackActivity.finish()
    }

    /**
     * Ringing: the caller slides in from above and the buttons rise from below; they work once it ends.
     */
    internal fun enterAnimation() {
        playEnter {
            setButtonsEnabled(true)
            // The state moves only if nothing else changed it during the animation.
            if (HiLeiaPS.state == PSState.CalleeConferenceComingCall) {
                HiLeiaPS.getInstance().setState(PSState.CalleeConferenceComing)
            }
        }
    }

    /**
     * Auto-answer: the caller slides in without ringing or buttons, then the call is answered.
     */
    internal fun enterAutoAnimation() {
        // Without buttons the screen cannot be refused by tap; acceptCall runs after the animation
        // unless closing began first.
        findViewById<View>(R.id.buttons_layout).visibility = View.GONE
        updateCallHint(R.string.voip_incall_answering)
        playEnter { acceptCall() }
    }

    private fun playEnter(onEnd: () -> Unit) {
        // The avatar block drops from 1000 px above its place, and the buttons rise from one
        // screen height below, both ending at 0 over 500 ms.
        val avatar = ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.avatar_layout), "translationY", -1000f, 0f)
        val buttons = ObjectAnimator.ofFloat(findViewById<View>(R.id.buttons_layout), "translationY", screenHeight, 0f)
        AnimatorSet().apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // A close started during the 500 ms skips onEnd, so buttons stay off and
                    // auto-answer does not fire.
                    if (!isNeedClose) onEnd()
                }
            })
            duration = 500
            interpolator = FastOutSlowInInterpolator()
            playTogether(avatar, buttons)
            start()
        }
    }

    private fun exitAnimation(activity: Activity) {
        val layout = findViewById<ConstraintLayout>(R.id.avatar_layout)
        val location = IntArray(2)
        layout.getLocationOnScreen(location)
        // Moves the avatar up by its top on screen plus its height, so it leaves the top edge;
        // e.g. top 200 and height 300 give -500.
        val avatar = ObjectAnimator.ofFloat(layout, "translationY", 0f, -(location[1] + layout.height).toFloat())
        val buttons = ObjectAnimator.ofFloat(findViewById<View>(R.id.buttons_layout), "translationY", 0f, screenHeight)
        AnimatorSet().apply {
            addListener(object : AnimatorListenerAdapter() {
                // The screen finishes only after the exit animation.
                override fun onAnimationEnd(animation: Animator) = activity.finish()
            })
            duration = 500
            interpolator = FastOutLinearInInterpolator()
            playTogether(avatar, buttons)
            start()
        }
    }

    override fun handleVoiceResult(key: Any, command: String): Boolean {
        when (key) {
            "accept" -> findViewById<HiAlphaImageButton>(R.id.btn_accept).performClick()
            "refuse" -> findViewById<HiAlphaImageButton>(R.id.btn_refuse).performClick()
        }
        // Every key counts as handled, including ones not registered here.
        return true
    }
}
