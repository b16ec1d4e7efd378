/*
 * Drives a call this client receives and a meeting it joins, from the server side through to the
 * call screen. The server's peers call, hang up or leave; the tests then click the screens'
 * buttons or deliver permission results. Each test asserts on HiLeiaPS.state, the member state the
 * server records for 10001, the screen's shown member ids (strip) and the events and errors
 * reported. idleUntil is used wherever a result arrives only after queued main-thread work has
 * run. Tests that change shared settings, such as SDKConfig.autoAnswerEnabled, restore them.
 */
package com.cysavan.presentation

import android.Manifest
import android.content.pm.PackageManager
import android.media.ToneGenerator
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.core.ErrorEventManager
import com.cysavan.hileiaps.manager.core.EventManager
import com.cysavan.hileiaps.manager.enums.PSState
import com.cysavan.hileiaps.manager.event.CallEventCore
import com.cysavan.mediaengine.MediaEngineHolder
import com.cysavan.presentation.navigation.DefaultEngine
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.activity.ComingCallActivity
import com.cysavan.presentation.ui.activity.JoinMeetingActivity
import com.hileia.common.server.ConferenceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/**
 * A call this client takes (the incoming ringing screen, then the call screen with call type 0) and a
 * meeting it joins (the joining screen, then the call screen with call type 2).
 */
@RunWith(RobolectricTestRunner::class)
class TakeCallTest : CallTestBase() {

    /**
     * Reads the Robolectric shadow of the system Vibrator, so it tells only whether vibration is
     * running, not its pattern.
     */
    private fun ComingCallActivity.vibrating() = shadowOf(getSystemService(Vibrator::class.java)).isVibrating

    /** A meeting of 专家 and 同事, without this client. */
    private fun meeting(): ConferenceServer.Session {
        ConferenceServer.addAccount("20002", "同事", "", 0)
        val sessionId = ConferenceServer.call("20001", arrayOf("20002"))
        // The peer accepts, so the session already has two members; a join by this client should
        // bring the strip to three ids.
        ConferenceServer.peer("20002").accept()
        return ConferenceServer.session(sessionId)
    }

    @Test
    fun incomingCallRingsAndAcceptEntersTheCall() {
        val coming = ringing()
        // Read while ringing: the ringing screen finishes on accept, and the later asserts look up
        // this same session.
        val sessionId = HiLeiaPS.conferenceConfig.mSessionId
        assertEquals("专家", coming.text(R.id.txt_contact_name))
        assertEquals("邀请你进行视频通话", coming.text(R.id.txt_call_hint))
        // single() also asserts that exactly one tone was played.
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().single().type())
        assertTrue(coming.vibrating())

        coming.findViewById<View>(R.id.btn_accept).performClick()
        // Vibration stops as part of the accept click, before the ringing screen is checked as
        // finishing.
        assertFalse(coming.vibrating())
        assertTrue(coming.isFinishing)
        val calling = opened(CallingActivity::class.java, coming)
        assertEquals(0, calling.callType)
        // 4 is the member state the server holds for 10001 once it is in the call; the join and
        // channel tests expect the same value, and 1 after a hangup.
        assertEquals(4, memberState(sessionId, "10001"))
        // Polls until both hold: the talking state as callee and a strip showing this client and
        // the caller.
        assertTrue(idleUntil { HiLeiaPS.state == PSState.CalleeConferenceTalking && calling.strip.toSet() == setOf("10001", "20001") })
        assertTrue(MediaEngineHolder.getInstance().isInChannel(""))
        // the caller hangs up: the end goes out once
        ConferenceServer.peer("20001").leave()
        assertEnded(calling, "通话已结束")
        // single() proves the finished event is reported once, although both the caller's leave
        // and the screen's end could report it.
        assertEquals(listOf("callStateFinished", ConferenceServer.session(sessionId).roomId), EventManager.reported.single())
    }

    @Test
    fun refuseDeclinesTheCall() {
        val coming = ringing()
        val sessionId = HiLeiaPS.conferenceConfig.mSessionId
        val roomId = HiLeiaPS.conferenceId
        coming.findViewById<View>(R.id.btn_refuse).performClick()
        assertTrue(coming.isFinishing)
        // 22 is the close reason a refusal leaves on the session; a busy rejection leaves 21.
        assertEquals(22, ConferenceServer.session(sessionId).closeReason)
        // The refusal is reported three ways: one event with room id, own id and 1, one error
        // 11013, and one call failure, each exactly once.
        assertEquals(listOf("callStateDeclined", roomId, "10001", 1), EventManager.reported.single())
        assertEquals(11013 to "被邀请方拒绝加入", ErrorEventManager.reported.single())
        assertEquals(listOf("被邀请方拒绝加入"), CallEventCore.failures)
        // No screen follows a refusal.
        assertNull(shadowOf(host).peekNextStartedActivity())
        assertEquals(PSState.Idle, HiLeiaPS.state)
    }

    @Test
    fun autoAnswerTakesTheCallWithoutRinging() {
        // SDKConfig is shared across tests, so the finally block puts the flag back even when an
        // assert fails.
        HiLeiaPS.SDKConfig.autoAnswerEnabled = true
        try {
            val sessionId = ConferenceServer.peer("20001").callClient()
            // The backend marks the room for auto answer with "1"; the client must then open the
            // ringing screen without any click.
            backend.setAutoAnswer(ConferenceServer.session(sessionId).roomId, "1")
            assertTrue(idleUntil { shadowOf(host).peekNextStartedActivity() != null })
            val coming = opened(ComingCallActivity::class.java)
            assertEquals("正在接听…", coming.text(R.id.txt_call_hint))
            // With auto answer the accept and refuse buttons are hidden and the hint shows the
            // answering text instead.
            assertEquals(View.GONE, coming.findViewById<View>(R.id.buttons_layout).visibility)
            assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
            assertEquals(0, opened(CallingActivity::class.java, coming).callType)
            assertEquals(4, memberState(sessionId, "10001"))
        } finally {
            HiLeiaPS.SDKConfig.autoAnswerEnabled = false
        }
    }

    @Test
    fun aSecondCallWhileOneRingsFindsTheClientBusy() {
        // The second caller's account must exist on the server before it can call.
        ConferenceServer.addAccount("20002", "同事", "", 0)
        val coming = ringing()
        val second = ConferenceServer.peer("20002").callClient()
        // Runs queued work once, so the busy reply has reached the server before its close reason
        // is read.
        idle()
        assertEquals(21, ConferenceServer.session(second).closeReason)
        assertNull(shadowOf(host).peekNextStartedActivity())
        // The first call keeps ringing and the state stays CalleeConferenceComing.
        assertFalse(coming.isFinishing)
        assertEquals(PSState.CalleeConferenceComing, HiLeiaPS.state)
    }

    @Test
    fun callerGivingUpClosesTheRingingScreen() {
        val coming = ringing()
        // hangup before any answer, unlike leave in the first test, cancels the ringing call.
        ConferenceServer.peer("20001").hangup()
        assertTrue(idleUntil { coming.isFinishing })
        assertFalse(coming.vibrating())
        assertEquals(PSState.Idle, HiLeiaPS.state)
    }

    @Test
    fun joinMeetingShowsTheUserThenJoinsTheRoom() {
        val meeting = meeting()
        HiLeiaPS.joinMeeting(meeting.roomId, meeting.roomKey)
        assertTrue(idleUntil { shadowOf(host).peekNextStartedActivity() != null })
        val joining = opened(JoinMeetingActivity::class.java)
        assertEquals("现场", joining.text(R.id.txt_contact_name))
        assertEquals("正在加入会议…", joining.text(R.id.txt_connection_hint))
        // Back returns true and the screen keeps running, so back is consumed while joining.
        assertTrue(joining.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(joining.isFinishing)

        val calling = opened(CallingActivity::class.java, joining)
        assertEquals(2, calling.callType)
        assertEquals(4, memberState(meeting.id, "10001"))
        // The joining screen finishes only after the state reaches JoinMeetingTalking, so both are
        // awaited together.
        assertTrue(idleUntil { HiLeiaPS.state == PSState.JoinMeetingTalking && joining.isFinishing })
        assertTrue(idleUntil { calling.strip.toSet() == setOf("10001", "20001", "20002") })
    }

    @Test
    fun deniedPermissionHangsTheJoinUp() {
        val meeting = meeting()
        // Audio recording is denied before the join, so the join screen asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        HiLeiaPS.joinMeeting(meeting.roomId, meeting.roomKey)
        assertTrue(idleUntil { shadowOf(host).peekNextStartedActivity() != null })
        // Built by hand rather than with opened, so the permission result can be delivered between
        // start and postCreate/resume.
        val controller = Robolectric.buildActivity(JoinMeetingActivity::class.java, shadowOf(host).nextStartedActivity)
        screens += controller.create().start()
        // the user denies before the entry animation ends
        val asked = shadowOf(controller.get()).lastRequestedPermission
        // Grant results match the requested list in length and order; only RECORD_AUDIO is denied,
        // which ties the hangup to that one permission.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) {
                if (asked.requestedPermissions[it] == Manifest.permission.RECORD_AUDIO) PackageManager.PERMISSION_DENIED
                else PackageManager.PERMISSION_GRANTED
            })
        // The rest of the lifecycle runs after the denial, as when the user answers during the
        // entry animation.
        controller.postCreate(null).resume().visible()
        assertTrue(idleUntil { controller.get().isFinishing })
        // The cancelled event carries the room id and 7, and is reported once.
        assertEquals(listOf("callStateCancelled", meeting.roomId, 7), EventManager.reported.single())
        assertEquals(11013 to "缺少必要权限，已挂断", ErrorEventManager.reported.single())
        assertEquals(listOf("缺少必要权限，已挂断"), CallEventCore.failures)
        assertEquals(PSState.Idle, HiLeiaPS.state)
        // Client 10001 never stays a member of the session.
        assertTrue(ConferenceServer.session(meeting.id).members.none { it.userID == "10001" })
    }

    @Test
    fun hostJoinsAChannelById() {
        val meeting = meeting()
        DefaultEngine.getInstance().navigateToInCallByChannelId(host, meeting.roomId, meeting.roomKey)
        val calling = opened(CallingActivity::class.java)
        assertEquals(2, calling.callType)
        assertEquals(4, memberState(meeting.id, "10001"))
        assertTrue(idleUntil { MediaEngineHolder.getInstance().isInChannel("") && calling.strip.toSet() == setOf("10001", "20001", "20002") })
    }

    @Test
    fun rejoiningAMeetingByChannelIdShowsItsMembersAgain() {
        val meeting = meeting()
        val members = setOf("10001", "20001", "20002")
        HiLeiaPS.joinMeeting(meeting.roomId, meeting.roomKey)
        assertTrue(idleUntil { shadowOf(host).peekNextStartedActivity() != null })
        val joining = opened(JoinMeetingActivity::class.java)
        val first = opened(CallingActivity::class.java, joining)
        // Waits until the camera is on and all three members show, so the hangup below ends a
        // fully set up call.
        assertTrue(idleUntil { joining.isFinishing && first.isCameraEnable && first.strip.toSet() == members })
        first.findViewById<View>(R.id.btn_hangup).performClick()
        assertTrue(idleUntil { first.isFinishing })
        // Every screen from the first call is destroyed and the list cleared, so the second join
        // starts with no activity left.
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
        // After the hangup the server holds state 1 for 10001 and the client is idle again.
        assertEquals(listOf(1, PSState.Idle), listOf(memberState(meeting.id, "10001"), HiLeiaPS.state))

        DefaultEngine.getInstance().navigateToInCallByChannelId(host, meeting.roomId, meeting.roomKey)
        val again = opened(CallingActivity::class.java)
        assertEquals(4, memberState(meeting.id, "10001"))
        assertTrue(idleUntil { again.strip.toSet() == members })
    }

    @Test
    fun aWrongChannelKeyEndsTheCallAtOnce() {
        val meeting = meeting()
        // A key that differs from the meeting's own.
        DefaultEngine.getInstance().navigateToInCallByChannelId(host, meeting.roomId, meeting.roomKey + 1)
        assertEnded(opened(CallingActivity::class.java), "通话已结束")
        // The call screen ends, and 10001 is never added to the session.
        assertTrue(ConferenceServer.session(meeting.id).members.none { it.userID == "10001" })
    }
}
