/*
 * Runs the outgoing-call screen in landscape full screen: it shows the people being called, plays
 * the ring, and ends the call from the hangup button, back key, voice command or a permission
 * denial. An enter animation slides the avatars and hangup button in; when it ends, the button is
 * enabled and the shared HiLeiaPS state moves from CallerConferenceStart to
 * CallerLeiaAccountApply. The callers come from the intent and are shown first by name only, then
 * replaced by the avatar list the view model returns. Every hangup path goes through
 * endMakingCall, while finishCallActivity and onDestroy share isNeedClose so the ring is stopped
 * only once.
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
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drasarex.command.collector.LifecycleCommand
import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.core.ErrorEventManager
import com.cysavan.hileiaps.manager.core.EventManager
import com.cysavan.hileiaps.manager.data.Caller
import com.cysavan.hileiaps.manager.enums.ConferenceUserState
import com.cysavan.hileiaps.manager.enums.PSState
import com.cysavan.hileiaps.manager.event.CallEventCore
import com.cysavan.hileiaps.net.model.ContactResponse
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.hileiaps.utils.ExtUtils
import com.cysavan.hileiaps.utils.StringUtils
import com.cysavan.presentation.Constants
import com.cysavan.presentation.ui.adapter.GridSpaceItemDecoration
import com.cysavan.presentation.ui.adapter.MakingCallAdapter
import com.cysavan.presentation.ui.base.BaseActivity
import com.cysavan.presentation.ui.viewmodel.ComingCallViewModel
import com.cysavan.presentation.ui.widget.HiAlphaImageButton
import com.cysavan.presentation.utils.ColorUtils
import com.cysavan.presentation.utils.DisplayUtils
import com.cysavan.publiclib.base.AppManager
import com.cysavan.publiclib.glidemodule.GlideUtil
import com.cysavan.publiclib.glidemodule.HiGlideApp
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.OnMultiClickListener
import com.cysavan.publiclib.utils.ScreenUtils
import com.cysavan.publiclib.widget.NiceImageView
import com.cysavan.publiclib.widget.interpolator.FastOutLinearInInterpolator
import com.cysavan.publiclib.widget.interpolator.FastOutSlowInInterpolator
import com.hileia.common.utils.XLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MakingCallActivity : BaseActivity(), IVoiceHandle {

    /**
     * finishCallActivity checks this flag on the activity it finds in the stack before animating
     * or finishing it.
     */
    override fun isMakingCallActivity() = true
    override var TAG = "MakingCallActivity"

    private val mViewModel: ComingCallViewModel by viewModels()

    /**
     * Shorter side of the screen in pixels, used as the distance that moves the hangup button
     * fully off screen; on a 1920x1080 screen it is 1080.
     */
    private var screenHeight = 0f
    /**
     * Set once by finishCallActivity or onDestroy; afterwards further back presses and repeated
     * finish requests do nothing.
     */
    private var isNeedClose = false

    private lateinit var mMakingCallAdapter : MakingCallAdapter
    /**
     * Callers passed in by the intent; memberList holds what is actually displayed, filled first
     * from these names and later overwritten by the fetched avatars.
     */
    private var beCallerList: ArrayList<Caller> = arrayListOf()
    private var memberList : ArrayList<ContactResponse> = arrayListOf()

    override fun getLayoutId(): Int {
        return R.layout.activity_making_call
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature only works before the content view is set, which is why both window
        // calls run ahead of super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)

        isNeedClose = false
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        val screenSize = ScreenUtils.getScreenSize(applicationContext)
        // Takes the smaller of the two reported dimensions, so the value is right whichever
        // orientation the screen reports.
        screenHeight = (if (screenSize[0] > screenSize[1]) screenSize[1] else screenSize[0]).toFloat()
    }

    override fun initView() {
        val lifecycleCommand = LifecycleCommand(this)
        // Clears earlier registrations so this screen listens only for the "hangup" key, which
        // handleVoiceResult maps to a button click.
        lifecycleCommand.clear()
        lifecycleCommand.register("hangup", this, "挂断")
        lifecycleCommand.registerComplete()

        findViewById<RecyclerView>(R.id.avatar_container).layoutManager = GridLayoutManager(this,2)
        mMakingCallAdapter = MakingCallAdapter()
        findViewById<RecyclerView>(R.id.avatar_container).adapter = mMakingCallAdapter
        // Spacing for the two-column grid is given in dp and converted to pixels so it scales with
        // screen density.
        findViewById<RecyclerView>(R.id.avatar_container).addItemDecoration(GridSpaceItemDecoration(2,  DisplayUtils.dp2px(this,20f), DisplayUtils.dp2px(this,10f)))

        // The animation touches views, so it is switched to the main dispatcher whatever context
        // the coroutine starts on.
        launch {
            withContext(Dispatchers.Main){
                enterAnimation()
            }
        }
    }

    /**
     * Advances the call only from CallerConferenceStart; in any other state, for example after a
     * hangup already changed it, nothing happens.
     */
    private fun startMakingCall() {
        if (HiLeiaPS.state == PSState.CallerConferenceStart) {
            HiLeiaPS.instance.state = PSState.CallerLeiaAccountApply
        }
    }

    override fun initData() {
        DebugUtils.logI("refreshView  initData" ,2)
        intent.extras?.apply {
            // If the bundle lacks this extra, the !! throws; if the intent has no extras at all,
            // the list stays empty.
            beCallerList = getParcelableArrayList<Caller>(Constants.INTENT_EXTRA_PARAM_BE_CALL)!!
        }
        DebugUtils.logI("refreshView22 :" +(beCallerList.size) ,2)

        // With no callers nothing is drawn and no avatars are requested, but the ring still starts
        // below.
        if (beCallerList.isNotEmpty()) {
            DebugUtils.logI("refreshView11 :" +(beCallerList.size) ,2)
            for (caller in beCallerList) {
                memberList.add(ContactResponse(name = caller.name))
            }
            refreshView()

            if (HiLeiaPS.getExternalConfig().showAvatarAndInvitation) {
                mViewModel.getAvatarList(beCallerList)
            }
        }

        playRingAndVibrate()
    }

    override fun initListener() {
        registerOnClickListener()
        // Only a successful result with at least one item replaces the list; a failure or an empty
        // result leaves the name-only entries on screen.
        mViewModel.getAvatarList().observe(this) {
            if (it.isSuccess() && it.data != null ) {
                if (it.data!!.items.isNotEmpty()) {
                    memberList.clear()

                    memberList.addAll(it.data!!.items)
                    refreshView()
                }
            }
        }
    }

    private fun registerOnClickListener() {
        findViewById<HiAlphaImageButton>(R.id.voip_call_hangup).setOnClickListener(object :
            OnMultiClickListener() {
            override fun onMultiClick(v: View?) {
                // Disabled at once so a second tap cannot send the cancel events twice.
                findViewById<HiAlphaImageButton>(R.id.voip_call_hangup).isEnabled = false
                endMakingCall()
            }
        })
    }

    override fun refreshView() {
        DebugUtils.logI("refreshView:" +(memberList.size) ,1)

        // Two or more members use the grid; one member uses the single-avatar layout. Both callers
        // only reach this with at least one entry in memberList, which memberList[0] needs.
        if (memberList.size > 1) {
            findViewById<ConstraintLayout>(R.id.avatar_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.avatar_container).visibility = View.VISIBLE

            mMakingCallAdapter.setNewInstance(memberList)
        } else {
            findViewById<ConstraintLayout>(R.id.avatar_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.avatar_container).visibility = View.GONE

            refreshView(memberList[0])
        }
    }

    @SuppressLint("Range")
    private fun refreshView(contactResponse: ContactResponse? = null) {
        contactResponse?.apply {
            if (!ExtUtils.isNullString(avatar)) {
                if (StringUtils.isUrl(avatar)) {
                    GlideUtil.loadAvatar(HiGlideApp.with(this@MakingCallActivity), findViewById<NiceImageView>(R.id.img_avatar), avatar, R.drawable.default_portrait)
                } else {
                    if (!ExtUtils.isNullString(bgColor)) {
                        // Color.parseColor throws on a malformed string, so a bad bgColor falls
                        // back to the seed without a color instead of crashing.
                        kotlin.runCatching {
                            findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(avatar,Color.parseColor(ColorUtils.getARGBColor(bgColor)))
                        }.onFailure {
                            findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(avatar)
                        }
                    } else {
                        findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(avatar)
                    }
                }
            } else {
                if (!ExtUtils.isNullString(bgColor)) {
                    kotlin.runCatching {
                        findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(
                            name,
                            Color.parseColor(ColorUtils.getARGBColor(bgColor))
                        )
                    }.onFailure {
                        findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(name)
                    }
                } else {
                    findViewById<NiceImageView>(R.id.img_avatar).setTextSeed(name)
                }
            }
            findViewById<TextView>(R.id.txt_contact_name).text = name
        }
    }

    override fun onBackPressed() {
        // Once the screen is closing, a further back press sends nothing again.
        if (isNeedClose) return
        endMakingCall()
    }

    override fun showDeniedForPermission() {
        // A permission denial ends the call like a hangup; the flag only changes the log line.
        endMakingCall(true)
    }

    /**
     * Stops the ring, reports the caller hangup through the error, event and call channels, then
     * acts on the current state. It does not finish the screen itself.
     */
    private fun endMakingCall(permissions: Boolean = false) {
        stopRingAndVibrate()

        DebugUtils.logI("主叫方挂断：cancelConference:$permissions" ,1)
        val msg = LeiaBoxUtils.getContext().getString(R.string.exception_message_caller_hangup)
        ErrorEventManager.sendErrorMessage(12010, msg)
        EventManager.callStateCancelled(HiLeiaPS.conferenceId, 1)
        CallEventCore.sendFailMessage(msg)

        // In these four setup states only the hangup flag on the conference config is set; in any
        // other state the cancel code is set and the state moves to CallerConferenceCancel.
        if (HiLeiaPS.state == PSState.CallerLeiaAccountApply || HiLeiaPS.state == PSState.CallerLeiaAccountLogin
            || HiLeiaPS.state == PSState.CallerConferenceApply || HiLeiaPS.state == PSState.CallerConferenceAddMember) {
            HiLeiaPS.getConferenceConfig().hangup = true
        } else {
            HiLeiaPS.cancelCode = ConferenceUserState.ConferenceUserStateTerminate
            HiLeiaPS.instance.state = PSState.CallerConferenceCancel
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers the case where the screen is destroyed without finishCallActivity, so the ring is
        // still stopped exactly once.
        if (!isNeedClose) {
            isNeedClose = true
            stopRingAndVibrate()
        }
    }

    /**
     * Stops the ring off the main thread, then finds the live MakingCallActivity in the app stack.
     * A resumed one plays the exit animation, which finishes it; one that is not resumed is
     * finished at once.
     */
    override fun finishCallActivity(endCall: Boolean) {
        if (!isNeedClose) {
            isNeedClose = true

            launch {
                withContext(Dispatchers.IO) {
                    stopRingAndVibrate()
                }
                withContext(Dispatchers.Main) {
                    val stackActivity = AppManager.getAppManager().isActivityExistsInStack(MakingCallActivity::class.java)
                    if (stackActivity == null) {
                        XLog.e(TAG, "MakingCallActivity is not exist")
                        // With no instance in the stack, nothing is finished and only an error is
                        // logged.
                        return@withContext
                    }
                    DebugUtils.logI("MakingCallActivity ${stackActivity.javaClass.name}" ,1)
                    if (AppManager.getAppManager().isActivityAlive(stackActivity)) {
                        if (stackActivity is BaseActivity && stackActivity.isMakingCallActivity()) {
                            if (stackActivity.isResume) {
                                // The code is already on the main dispatcher here, so
                                // runOnUiThread runs the block right away.
                                runOnUiThread {
                                    exitAnimation(stackActivity)
                                }
                            } else {
                                stackActivity.finish()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Slides the grid down from 1000 px above its place and the hangup button up from screenHeight
     * below, both over 1000 ms.
     */
    fun enterAnimation() {
        val containerTranslationY = ObjectAnimator.ofFloat(findViewById<RecyclerView>(R.id.avatar_container), "translationY", -1000f, 0f)
        val hangupTranslationY = ObjectAnimator.ofFloat(findViewById<HiAlphaImageButton>(R.id.voip_call_hangup), "translationY", screenHeight, 0F)

        AnimatorSet().apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    findViewById<HiAlphaImageButton>(R.id.voip_call_hangup).isEnabled = false
                }

                // The call is only started once the screen is fully in place; until then the
                // hangup button stays disabled.
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<HiAlphaImageButton>(R.id.voip_call_hangup).isEnabled = true
                    startMakingCall()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            duration = 1000
            interpolator = FastOutSlowInInterpolator()
            playTogether(containerTranslationY, hangupTranslationY)
            start()
        }
    }

    fun exitAnimation(activity: Activity) {
        val location = IntArray(2)
        findViewById<RecyclerView>(R.id.avatar_container).getLocationOnScreen(location)
        // Distance that moves the grid fully above the screen: its top on screen plus its height.
        // A grid at y=200 that is 400 px tall moves by -600.
        val avatarStartTranslationY = location[1] + findViewById<RecyclerView>(R.id.avatar_container).height
        val containerTranslationY =  ObjectAnimator.ofFloat(findViewById<RecyclerView>(R.id.avatar_container), "translationY", 0f, -avatarStartTranslationY.toFloat())
        // The button slides down by screenHeight at the same time, over 800 ms.
        val hangupTranslationY = ObjectAnimator.ofFloat(findViewById<HiAlphaImageButton>(R.id.voip_call_hangup), "translationY", 0F, screenHeight)

        AnimatorSet().apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    findViewById<HiAlphaImageButton>(R.id.voip_call_hangup).isEnabled = false
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The given activity is finished only when the animation ends, so the
                    // slide-out is seen in full.
                    activity.finish()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            duration = 800
            interpolator = FastOutLinearInInterpolator()
            playTogether(containerTranslationY, hangupTranslationY)
            start()
        }
    }

    override fun handleVoiceResult(key: Any, command: String): Boolean {
        if (key is String) {
            // Only the "hangup" key acts, and it clicks the button so a voice hangup takes the
            // same path as a tap. True is returned for every key.
            if (key == "hangup") {
                findViewById<HiAlphaImageButton>(R.id.voip_call_hangup).performClick()
            }
        }
        return true
    }

}
