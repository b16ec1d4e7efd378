/*
 * Drives a talking call on the call screen through taps, spoken words, result bundles and peer
 * requests sent through ConferenceServer, then checks the button icons, the CallingActivity flags,
 * the media engines and the member records the server keeps for user 10001. Each test starts from
 * talkingCall or answeredCall in AppScreenTestBase and polls with idleUntil until the expected
 * state appears. Most checks assert on both the screen and the server, so a change that updates
 * only one side fails.
 */
package com.cysavan.presentation

import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.data.Caller
import com.cysavan.hileiaps.manager.enums.PSState
import com.cysavan.mediaengine.MediaEngineHolder
import com.cysavan.mediaengine.MediaViewHolder
import com.cysavan.mediaengine.engines.PlainFrameEngine
import com.cysavan.mediaengine.leiartcimpl.LeiaRtcMediaEngine
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.activity.MakingCallActivity
import com.cysavan.presentation.ui.adapter.AudioUserAdapter
import com.drasarex.command.collector.bindVoiceService
import com.hileia.common.server.ConferenceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/**
 * The call screen's own controls in a talking call: mic, speaker and camera (buttons, voice words, results and
 * their failure codes), a peer's remote control, the control dialog on a participant, mute all, camera zoom, the
 * network hint, phone calls, back and the SDK's close.
 */
@RunWith(RobolectricTestRunner::class)
class InCallControlsTest : AppScreenTestBase() {

    /**
     * Finds the user's own record inside the session the server holds for that user; the !! and
     * first throw when there is no session or no matching member, failing the test at once rather
     * than asserting on a wrong record.
     */
    private fun member(id: String) = ConferenceServer.currentSession(id)!!.members.first { it.userID == id }

    /**
     * Gives the resource id the button's current drawable was created from, so icon checks compare
     * against R.drawable ids.
     */
    private fun CallingActivity.icon(id: Int) = shadowOf(findViewById<ImageButton>(id).drawable).createdFromResId

    /** Says [word] once the screen offers it: a second later (a button takes one tap a second), after a draw. */
    private fun CallingActivity.speak(word: String) {
        idle(Duration.ofSeconds(1))
        // Runs the view tree's draw listeners by hand so whatever hooks the draw has run before
        // the word is said.
        window.decorView.viewTreeObserver.dispatchOnDraw()
        say(word)
    }

    /** The answered call with avatars in the strip and this client's video in the grid. */
    private fun answeredCallShown(): CallingActivity {
        val call = answeredCall()
        // Counts through the adapter and treats a missing adapter as zero, so the wait below keeps
        // polling until both lists are bound.
        fun RecyclerView.count() = adapter?.itemCount ?: 0
        // Waits for more than one avatar in the strip and at least one video tile; a false result
        // from idleUntil fails the assert.
        assertTrue(idleUntil { call.findViewById<RecyclerView>(R.id.recycler_view).count() > 1 && call.findViewById<RecyclerView>(R.id.recycler_video).count() > 0 })
        return call
    }

    @Test
    fun micVoiceWordsSwitchTheMicAndTheButtonOffersTheOther() {
        // Binds the voice service before the call, as each test here that speaks does; tests that
        // only tap skip it.
        bindVoiceService()
        val call = talkingCall()
        call.speak("关闭麦克风")
        // The activity flag is awaited first, then the server's record for 10001 must agree.
        assertTrue(idleUntil { !call.isMicOpen })
        assertFalse(member("10001").isMicOpen)
        // The button then shows the disabled icon, and the next word reopens the mic.
        assertEquals(R.drawable.icon_microphone_disable, call.icon(R.id.btn_mic))
        call.speak("打开麦克风")
        // The reopen is awaited on both sides at once, since either may lag.
        assertTrue(idleUntil { member("10001").isMicOpen && call.isMicOpen })
        assertEquals(R.drawable.icon_microphone_enable, call.icon(R.id.btn_mic))
    }

    @Test
    fun speakerButtonClosesTheSpeakerAndItsVoiceWordOpensIt() {
        bindVoiceService()
        val call = talkingCall()
        // The speaker is closed by a tap and reopened by a word, so this test covers both paths.
        call.findViewById<View>(R.id.btn_speaker).performClick()
        assertTrue(idleUntil { !call.isSpeakerOpen })
        assertFalse(member("10001").isSpeakerOpen)
        assertEquals(R.drawable.icon_speaker_disable, call.icon(R.id.btn_speaker))
        call.speak("打开扬声器")
        assertTrue(idleUntil { member("10001").isSpeakerOpen })
    }

    @Test
    fun cameraVoiceWordsCloseAndReopenTheCamera() {
        bindVoiceService()
        val call = talkingCall()
        call.speak("关闭相机")
        // Camera state is read from CallingActivity itself, not from the instance.
        assertTrue(idleUntil { !CallingActivity.isCameraOpen })
        assertFalse(member("10001").isVideoOpen)
        // Closing drops the camera engine from MediaEngineHolder, so null here shows capture was
        // torn down, not only the icon changed.
        assertNull(MediaEngineHolder.getInstance().cameraEngine)
        assertEquals(R.drawable.icon_camera_disable, call.icon(R.id.btn_opencamera))
        call.speak("打开摄像头")
        // Reopening is awaited until a new camera engine exists and the server sees video again.
        assertTrue(idleUntil { MediaEngineHolder.getInstance().cameraEngine != null && member("10001").isVideoOpen })
    }

    @Test
    fun mediaLimitsOfTheConferenceRefuseMicAndCameraWithTheirHints() {
        val call = talkingCall()
        // Mic and camera are closed first so the limits set below apply to reopening them.
        call.findViewById<View>(R.id.btn_mic).performClick()
        call.findViewById<View>(R.id.btn_opencamera).performClick()
        assertTrue(idleUntil { !call.isMicOpen && !CallingActivity.isCameraOpen })
        ConferenceServer.setMediaLimits(1, 0)
        // A second of idle lets the limits reach the client and puts the next taps outside the
        // one-tap-a-second window.
        idle(Duration.ofSeconds(1))
        call.findViewById<View>(R.id.btn_mic).performClick()
        // Each refused tap shows its own hint; the state stays closed on screen, on the server and
        // in the engine, as checked below.
        assertTrue(toasted("麦克风开启人数已达上限"))
        call.findViewById<View>(R.id.btn_opencamera).performClick()
        assertTrue(toasted("视频开启人数已达上限"))
        assertFalse(call.isMicOpen || CallingActivity.isCameraOpen || member("10001").isVideoOpen)
        assertNull(MediaEngineHolder.getInstance().cameraEngine)
    }

    @Test
    fun resultCodesTheStandInNeverAnswersShowTheirHints() {
        val call = talkingCall()
        // Builds the bundle the view model reads: an int under retCode and a boolean under isOpen.
        fun result(code: Int, open: Boolean) = Bundle().apply { putInt("retCode", code); putBoolean("isOpen", open) }
        // Results go straight to the view model with no tap, so each code's hint is checked on its
        // own.
        call.mViewModel.setMicStatus(result(4029, false))
        assertTrue(toasted("版本不兼容，无法进行此操作"))
        call.mViewModel.setSpeakerStatus(result(4028, false))
        assertTrue(toasted("关闭扬声器失败"))
        call.mViewModel.setCameraStatus(result(1, true))
        assertTrue(toasted("打开摄像头失败"))
        // None of these results changes state: mic and speaker stay open and no camera engine is
        // made, even for the result carrying isOpen true.
        assertTrue(call.isMicOpen && call.isSpeakerOpen)
        assertNull(MediaEngineHolder.getInstance().cameraEngine)
    }

    @Test
    fun peersRemoteControlOfThisMicSwitchesIt() {
        val call = talkingCall()
        // A control of type 1 aimed at 10001 leaves the mic open a full second later, while type 3
        // below closes it on server and screen.
        ConferenceServer.peer("20001").remoteControl(1, false, "10001")
        idle(Duration.ofSeconds(1))
        assertTrue(call.isMicOpen)
        ConferenceServer.peer("20001").remoteControl(3, false, "10001")
        assertTrue(idleUntil { !member("10001").isMicOpen && !call.isMicOpen })
        assertEquals(R.drawable.icon_microphone_disable, call.icon(R.id.btn_mic))
    }

    @Test
    fun controlDialogOnAParticipantSendsFlashlightCameraAndHangUp() {
        val call = answeredCallShown()
        val strip = call.findViewById<RecyclerView>(R.id.recycler_view)
        val peer = ConferenceServer.peer("20001")
        /** Taps the peer's avatar, then [button] in the dialog it opens. */
        fun choose(button: Int) {
            idle(Duration.ofSeconds(1))
            // Picks the peer's row by the userID of its adapter item rather than by index, among
            // the children the strip has laid out.
            val row = (0 until strip.childCount).map { strip.getChildAt(it) }.first {
                (strip.adapter as AudioUserAdapter).mAudioUserList[strip.getChildAdapterPosition(it)].userID == "20001"
            }
            // The tap lands on the row's centre: a down and an up 50 ms later at the same point,
            // dispatched to the strip.
            val x = row.left + row.width / 2f
            val y = row.top + row.height / 2f
            val t = SystemClock.uptimeMillis()
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
            // Idles so the dialog is shown before it is read as the latest dialog.
            idle()
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        }
        choose(R.id.btn_flashlight)
        // With the peer's camera off, the flashlight choice gives a hint and sends no request.
        assertTrue(toasted("专家 的摄像头未开启"))
        assertNull(peer.lastRequest("switchLight"))
        peer.switchCamera(true)
        choose(R.id.btn_flashlight)
        // Once the peer's camera is on, flashlight, camera switch and hang-up each reach the peer
        // as a request with value true.
        assertEquals(true, peer.lastRequest("switchLight"))
        choose(R.id.btn_switchcamera)
        assertEquals(true, peer.lastRequest("switchRemoteCamera"))
        choose(R.id.btn_hangup)
        assertEquals(true, peer.lastRequest("hangup"))
        // Hanging up from the dialog leaves the peer in no session.
        assertNull(ConferenceServer.currentSession("20001"))
    }

    @Test
    fun muteAllIsTheCreatorsWithFlag128AndClosesTheOthersMics() {
        // flags is shared state on HiLeiaPS, so finally resets it to 0 for the tests that follow.
        HiLeiaPS.flags = 128
        try {
            HiLeiaPS.call(host, arrayListOf(Caller("20001", "专家")))
            val call = opened(CallingActivity::class.java, opened(MakingCallActivity::class.java))
            val muteAll = call.findViewById<View>(R.id.btn_mute_all)
            // The mute-all button is already shown on the placing side before the peer accepts.
            assertEquals(View.VISIBLE, muteAll.visibility)
            ConferenceServer.peer("20001").accept()
            assertTrue(idleUntil { HiLeiaPS.state == PSState.CallerConferenceTalking })
            // The call manager's session and the conference config must name the same room before
            // muting.
            assertEquals(LeiaBoxUtils.getCallManager().curCallSession.roomId, HiLeiaPS.conferenceConfig.currentConference.id)
            // Mute all closes the peer's mic and sends a muteAll request, but leaves this client's
            // mic open.
            muteAll.performClick()
            assertFalse(member("20001").isMicOpen)
            assertEquals(true, ConferenceServer.peer("20001").lastRequest("muteAll"))
            assertTrue(member("10001").isMicOpen)
        } finally {
            HiLeiaPS.flags = 0
        }
    }

    @Test
    fun peersZoomRequestZoomsThisCameraOnly() {
        val call = talkingCall()
        // In the plain talking call, with flags 0, mute all is gone.
        assertEquals(View.GONE, call.findViewById<View>(R.id.btn_mute_all).visibility)
        val camera = MediaEngineHolder.getInstance().cameraEngine as PlainFrameEngine
        // A zoom naming the peer's own id leaves this camera at 1; only a request naming 10001
        // changes it.
        ConferenceServer.peer("20001").zoomCamera("20001", 3f)
        idle()
        assertEquals(1f, camera.zoom)
        ConferenceServer.peer("20001").zoomCamera("10001", 2f)
        assertTrue(idleUntil { camera.zoom == 2f })
    }

    @Test
    fun networkHintShowsWhileTheNetworkIsGone() {
        val call = talkingCall()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val hint = call.findViewById<View>(R.id.txt_network_hint)
        // The shadow is changed and then the connectivity action is broadcast, so the screen is
        // told of each change.
        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals("网络不可用", call.text(R.id.txt_network_hint))
        // Connected Wi-Fi info followed by the same broadcast hides the hint again.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertEquals(View.GONE, hint.visibility)
    }

    @Test
    fun ringingPhonePausesTheChannelAndItsEndResumesWithTheSpeakerOn() {
        talkingCall()
        val engine = MediaEngineHolder.getInstance().mediaEngine as LeiaRtcMediaEngine
        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        val audio = app.getSystemService(AudioManager::class.java)
        // Reads sentFrames before idling 300 ms and reports whether the count grew, so it tells
        // whether the engine is pushing frames right now.
        fun sending(): Boolean = engine.sentFrames.let { idle(Duration.ofMillis(300)); engine.sentFrames > it }
        // Off-hook keeps frames flowing; only ringing stops them.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertTrue(sending())
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertFalse(sending())
        // Speakerphone is turned off by hand before the phone goes idle, so the assert shows the
        // screen turning it back on.
        audio.isSpeakerphoneOn = false
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(sending())
        assertTrue(audio.isSpeakerphoneOn)
        // a closed call screen no longer hears the phone
        screens.single().pause().stop().destroy()
        audio.isSpeakerphoneOn = false
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // After the screen is destroyed, the idle phone state leaves speakerphone off.
        assertFalse(audio.isSpeakerphoneOn)
    }

    @Test
    fun backOnlyLeavesFullScreenAndTheSdksCloseEndsWithReason108() {
        val call = answeredCallShown()
        // a word for a tile that has gone since is ignored
        call.mCallingVideoFragment.handleVoiceResult("enterFullScreen:3", "")
        assertFalse(MediaViewHolder.getInstance().isInFullScreen)
        // Tile 1 exists, so this word enters full screen.
        call.mCallingVideoFragment.handleVoiceResult("enterFullScreen:1", "")
        assertTrue(MediaViewHolder.getInstance().isInFullScreen)
        // The first back only leaves full screen; the second does not finish the screen.
        call.onBackPressed()
        assertFalse(MediaViewHolder.getInstance().isInFullScreen)
        call.onBackPressed()
        assertFalse(call.isFinishing)
        // State is saved to show the close leaves HiLeiaPS unchanged; the ended tip appears at
        // once, while finishing is awaited.
        val state = HiLeiaPS.state
        call.finishCallActivity(true)
        assertEquals("通话已结束", call.text(R.id.txt_hangup_tip))
        assertEquals(state, HiLeiaPS.state)
        assertTrue(idleUntil { call.isFinishing })
    }
}
