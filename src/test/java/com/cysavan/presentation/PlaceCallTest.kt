/*
 * Places calls from host through HiLeiaPS and DefaultEngine and follows them through
 * MakingCallActivity and CallingActivity to their end, with peers driven through ConferenceServer.
 * The checks cover the ringing screen, who appears in the avatar strip and video grid, where
 * volume levels land, and the entries EventManager, ErrorEventManager and CallEventCore record
 * when a call ends or is cancelled. Each step polls with idleUntil or idles a fixed time before
 * asserting.
 */
package com.cysavan.presentation

import android.media.ToneGenerator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.core.ErrorEventManager
import com.cysavan.hileiaps.manager.core.EventManager
import com.cysavan.hileiaps.manager.data.Caller
import com.cysavan.hileiaps.manager.enums.PSState
import com.cysavan.hileiaps.manager.event.CallEventCore
import com.cysavan.presentation.navigation.DefaultEngine
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.activity.MakingCallActivity
import com.cysavan.presentation.ui.adapter.MakingCallAdapter
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.drasarex.command.collector.bindVoiceService
import com.drasarex.command.collector.spokenWords
import com.drasarex.hiarsiri.HiARSiriService
import com.hileia.common.enginer.LeiaBoxEngine
import com.hileia.common.entity.proto.EntityOuterClass.Entity
import com.hileia.common.server.ConferenceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

/**
 * A call this client places: the ringing screen, the call screen with call type 1, and how they end.
 */
@RunWith(RobolectricTestRunner::class)
class PlaceCallTest : CallTestBase() {

    @Test
    fun placedCallRingsThenShowsWhoJoinsAndLeaves() {
        // Adds account 20002 so it can be called and can answer.
        ConferenceServer.addAccount("20002", "同事", "", 0)
        HiLeiaPS.call(host, arrayListOf(Caller("20001", "老王"), Caller("20002", "同事")))
        val making = opened(MakingCallActivity::class.java)
        val callees = making.findViewById<RecyclerView>(R.id.avatar_container)
        // the backend's profiles replace the names the host gave
        assertTrue(idleUntil { (callees.adapter as MakingCallAdapter).data.map { it.name } == listOf("专家", "同事") })
        assertEquals(View.VISIBLE, callees.visibility)
        // single() also shows the ringtone was played just once.
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().single().type())
        // after the entry animation the caller's steps open the call screen, which calls both
        assertEquals(PSState.CallerConferenceWaitingJoinChannel, HiLeiaPS.state)
        val calling = opened(CallingActivity::class.java, making)
        // A call placed this way opens the call screen with call type 1.
        assertEquals(1, calling.callType)
        val sessionId = HiLeiaPS.conferenceConfig.mSessionId
        // Both callees have member state 0 before either accepts; the voice hang-up test sees 1
        // for this client after it hangs up.
        assertEquals(listOf(0, 0), listOf("20001", "20002").map { memberState(sessionId, it) })
        // The navigator hands back the very ringing screen, so assertSame checks identity, not
        // equality.
        assertSame(making, DefaultEngine.getInstance().isMakingCallActivityExistsInStack())

        ConferenceServer.peer("20001").accept()
        // The first accept both moves to talking and finishes the ringing screen.
        assertTrue(idleUntil { HiLeiaPS.state == PSState.CallerConferenceTalking && making.isFinishing })
        ConferenceServer.peer("20002").accept()
        ConferenceServer.peer("20002").switchCamera(true)
        // The strip is compared as a set, so any order passes; the grid gains 20002 once its
        // camera is on.
        assertTrue(idleUntil { calling.strip.toSet() == setOf("10001", "20001", "20002") && "20002" in calling.grid })
        ConferenceServer.peer("20002").leave()
        assertTrue(idleUntil { calling.strip.toSet() == setOf("10001", "20001") && "20002" !in calling.grid })

        ConferenceServer.peer("20001").leave()
        assertEnded(calling, "通话已结束")
        // The peer leaving ends the call with one finished event for the session's room and one
        // 13002 error report.
        assertEquals(listOf("callStateFinished", ConferenceServer.session(sessionId).roomId), EventManager.reported.single())
        assertEquals(13002 to "会话异常关闭，原因：20", ErrorEventManager.reported.single())
        assertEquals(PSState.Idle, HiLeiaPS.state)
    }

    @Test
    fun namesInTheGridAndTheFullScreenVolumeStayWithTheirOwnUser() {
        ConferenceServer.addAccount("20002", "同事", "", 0)
        // Navigating with ids skips the ringing screen: the call screen is the first one opened.
        DefaultEngine.getInstance().navigateToInCall(host, arrayListOf("20001", "20002"))
        val calling = opened(CallingActivity::class.java)
        listOf("20001", "20002").forEach { ConferenceServer.peer(it).accept() }
        assertTrue(idleUntil { calling.strip.size == 3 && "10001" in calling.grid })
        // the last in the strip speaks and shows video, after which this client's camera comes back
        val (silent, speaker) = calling.strip.drop(1)
        calling.findViewById<View>(R.id.btn_opencamera).performClick()
        calling.findViewById<View>(R.id.btn_mic).performClick()
        // This client closes camera and mic, and the silent peer closes its mic, so only the
        // speaker is heard.
        ConferenceServer.peer(silent).switchMic(false)
        assertTrue(idleUntil { "10001" !in calling.grid && !calling.isMicOpen })
        ConferenceServer.peer(speaker).switchCamera(true)
        assertTrue(idleUntil { calling.grid == listOf(speaker) })
        // A second passes before the camera button is tapped again.
        idle(Duration.ofSeconds(1))
        calling.findViewById<View>(R.id.btn_opencamera).performClick()
        // This client's tile comes first and the speaker's second, so position 1 is the speaker's
        // tile.
        assertTrue(idleUntil { calling.grid == listOf("10001", speaker) })
        val tile = { calling.findViewById<RecyclerView>(R.id.recycler_video).findViewHolderForAdapterPosition(1)!!.itemView }
        assertEquals(if (speaker == "20001") "专家" else "同事", tile().findViewById<TextView>(R.id.video_name).text.toString())

        calling.mCallingVideoFragment.handleVoiceResult("enterFullScreen:2", "")
        val mic = calling.findViewById<ImageView>(R.id.img_fullscreen_mic)
        // Three samples half a second apart must all read 5000, so the level stays with the
        // full-screen user rather than jumping to another.
        repeat(3) { idle(Duration.ofMillis(500)); assertEquals(5000, mic.drawable.level) }
    }

    @Test
    fun aVolumeReachesOnlyItsOwnUsersTile() {
        val calling = talkingCall()
        // this client speaks with its camera off; 专家, shown alone, is not heard with the speaker closed
        calling.findViewById<View>(R.id.btn_opencamera).performClick()
        // With this client's camera off the grid empties before the peer shows video.
        assertTrue(idleUntil { calling.grid.isEmpty() })
        idle(Duration.ofSeconds(1))
        calling.findViewById<View>(R.id.btn_speaker).performClick()
        ConferenceServer.peer("20001").switchCamera(true)
        assertTrue(idleUntil { calling.grid == listOf("20001") && !calling.isSpeakerOpen })
        val mic = { calling.findViewById<RecyclerView>(R.id.recycler_video).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.img_grid_mic) }
        // The peer is shown alone and the speaker is closed, and its mic level must stay 0 in each
        // sample.
        repeat(3) { idle(Duration.ofMillis(500)); assertEquals(0, mic().drawable.level) }
    }

    @Test
    fun voiceWordHangsUpTheTalkingCall() {
        bindVoiceService()
        DefaultEngine.getInstance().navigateToInCall(host, arrayListOf("20001"))
        val calling = opened(CallingActivity::class.java)
        val sessionId = HiLeiaPS.conferenceConfig.mSessionId
        ConferenceServer.peer("20001").accept()
        assertTrue(idleUntil { calling.strip.size == 2 })
        // a device draws the screen, and the words of its buttons are taken in
        calling.window.decorView.viewTreeObserver.dispatchOnDraw()
        say("挂断")
        assertEnded(calling, "通话已结束")
        // This client's member state becomes 1 and one error report is made for the hang-up.
        assertEquals(1, memberState(sessionId, "10001"))
        assertEquals(13002 to "用户挂断", ErrorEventManager.reported.single())
    }

    @Test
    fun hangUpWhileTheCalleeRingsCancelsTheCall() {
        HiLeiaPS.call(host, arrayListOf(Caller("20001", "专家")))
        val making = opened(MakingCallActivity::class.java)
        val calling = opened(CallingActivity::class.java, making)
        val sessionId = HiLeiaPS.conferenceConfig.mSessionId
        calling.findViewById<View>(R.id.btn_hangup).performClick()
        assertEnded(calling, "通话已结束")
        assertTrue(making.isFinishing)
        assertNull(ConferenceServer.currentSession("20001"))
        val roomId = ConferenceServer.session(sessionId).roomId
        assertEquals(listOf("callStateCancelled", roomId, 10), EventManager.reported.single())
        assertEquals(PSState.Idle, HiLeiaPS.state)
    }

    @Test
    fun ringingScreenHangsUpByVoiceButtonOrBackKeyBeforeTheConferenceExists() {
        bindVoiceService()
        // Three ways to hang up run in turn, each placing a fresh call.
        listOf<(MakingCallActivity) -> Unit>(
            { assertTrue(idleUntil { "挂断" in spokenWords() }); HiARSiriService.speak("挂断") },
            { it.findViewById<View>(R.id.voip_call_hangup).performClick() },
            { it.onBackPressed() },
        ).forEachIndexed { i, hangUp ->
            HiLeiaPS.call(host, arrayListOf(Caller("20001", "专家")))
            // The ringing screen is built by hand from the intent host started, so the test
            // controls when visible() runs.
            val controller = Robolectric.buildActivity(MakingCallActivity::class.java, shadowOf(host).nextStartedActivity)
            screens += controller.create().start().postCreate(null).resume()
            // the back key comes during the entry animation, whose end then starts nothing
            if (i < 2) controller.visible()
            hangUp(controller.get())
            if (i == 2) controller.visible()
            assertTrue(idleUntil { controller.get().isFinishing })
            // The screen is torn down before checking what it started.
            controller.pause().stop().destroy()
            // the call screen, asked for once the animation has ended, is never created here
            assertEquals(i < 2, shadowOf(host).nextStartedActivity != null)
        }
        assertTrue(ConferenceServer.sessions().isEmpty())
        // Each cancel reports an empty room id, and no session is left on the server.
        assertEquals(List(3) { listOf("callStateCancelled", "", 1) }, EventManager.reported)
        assertEquals(List(3) { 12010 to "主叫方挂断" }, ErrorEventManager.reported)
        assertEquals(List(3) { "主叫方挂断" }, CallEventCore.failures)
        assertEquals(PSState.Idle, HiLeiaPS.state)
    }

    @Test
    fun eachCloseReasonShowsItsTipThenTheScreenGoesBack() {
        ConferenceServer.addAccount("20002", "同事", "", 0)
        ConferenceServer.addAccount("20003", "工程师", "", 0)
        ConferenceServer.call("20002", arrayOf("20003"))
        // Sends a session state of 5 with close reason 99 for the current session straight to the
        // engine's listener.
        val unknownReason = {
            LeiaBoxEngine.getInstance().eventListener.onSessionStateChanged(Entity.SessionStateInfo.newBuilder()
                .setSessionId(HiLeiaPS.conferenceConfig.mSessionId).setSessionState(5).setCloseReason(99).build())
        }
        // Each case holds the callee, what happens once the call screen opens, and the tip the
        // screen must end with.
        listOf<Triple<String, () -> Unit, String>>(
            Triple("10001", {}, "不能呼叫自己"), // 6: nobody but oneself to call
            Triple("20001", { ConferenceServer.peer("20001").refuse() }, "对方忙"), // 22
            Triple("20002", {}, "对方忙"), // 21: in another call
            Triple("30001", {}, "无人接听"), // 30: no such account
            // 108: signed out (and in again for the next call)
            Triple("20001", { LeiaBoxUtils.getAccountManager().logout(); HiLeiaPS.login("10001", "现场") }, "通话已结束"),
            Triple("20001", unknownReason, "无人接听"),
        ).forEach { (callee, then, tip) ->
            DefaultEngine.getInstance().navigateToInCall(host, arrayListOf(callee))
            val calling = opened(CallingActivity::class.java)
            then()
            assertEnded(calling, tip)
            // Destroys the last screen so the next case starts with none open.
            screens.last().pause().stop().destroy()
        }
    }

    @Test
    fun withoutTheImLinkTheNavigatorStartsNoCall() {
        // After logout none of the three navigator entries starts a screen; a network hint is
        // shown and no call screen is in the stack.
        LeiaBoxUtils.getAccountManager().logout()
        DefaultEngine.getInstance().navigateToInCall(host, arrayListOf("20001"))
        DefaultEngine.getInstance().navigateToInCallByChannelId(host, "100001", 1234)
        DefaultEngine.getInstance().navigateToInComingCall(host)
        assertNull(shadowOf(host).peekNextStartedActivity())
        assertTrue(toasted("网络不可用"))
        assertNull(DefaultEngine.getInstance().isCallingActivityExistsInStack())
    }
}
