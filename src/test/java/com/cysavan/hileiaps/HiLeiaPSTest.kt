/*
 * Drives HiLeiaPS through outgoing, incoming, refused and join-meeting calls under Robolectric.
 * Each test starts from a reset ConferenceServer with two peer accounts and a logged-in local
 * user. It also starts a fresh BackendServer that Retrofit is pointed at, and a navigator that
 * appends a tag to asked for each screen request. The tests set HiLeiaPS.state by hand to play the
 * screens' part. They then pump the main looper until the flow reaches the expected state, and
 * they collect LiveDataBus events into lists.
 */
package com.cysavan.hileiaps

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.data.Caller
import com.cysavan.hileiaps.manager.enums.PSState
import com.cysavan.hileiaps.navigation.NavigatorEngine
import com.cysavan.hileiaps.net.model.MarkEntity
import com.cysavan.publiclib.livedatabus.LiveDataBus
import com.cysavan.publiclib.urlmanager.RetrofitUrlManager
import com.hileia.backend.BackendServer
import com.hileia.common.enginer.LeiaBoxEngine
import com.hileia.common.entity.proto.EntityOuterClass.Entity
import com.hileia.common.entity.proto.Enums
import com.hileia.common.server.ConferenceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The call-flow state machine through the conference and backend stand-ins; the navigator only records
 * which screen the flow asks for.
 */
@RunWith(RobolectricTestRunner::class)
class HiLeiaPSTest {

    private lateinit var backend: BackendServer
    private lateinit var activity: Activity
    /**
     * Holds screen requests in order; assertions compare the whole list or its last entry.
     */
    private val asked = mutableListOf<String>()

    /**
     * Only the navigations the tests check append to asked; the others do nothing. The stack
     * queries return null, as if no call screen were open.
     */
    private val navigator = object : NavigatorEngine {
        override fun navigateToInCall(activity: Activity, ids: ArrayList<String>) { asked += "inCall:$ids" }
        override fun navigateToContact(activity: Activity) {}
        override fun navigateToComingCall(activity: Activity) { asked += "comingCall" }
        override fun navigateToMakingCall(activity: Activity, callers: ArrayList<Caller>) { asked += "makingCall" }
        override fun navigateServiceToInCall(context: Context) {}
        override fun navigationToRecording(activity: Activity) {}
        override fun navigationToRecordingList(activity: Activity) {}
        override fun isMakingCallActivityExistsInStack(): Activity? = null
        override fun isComingCallActivityExistsInStack(): Activity? = null
        override fun isCallingActivityExistsInStack(): Activity? = null
        override fun navigationToVideoPlayer(activity: Activity, videoId: Long, videoUrl: String?, markEntities: ArrayList<MarkEntity>?, autoPlay: Boolean) {}
        override fun navigateToJoinMeeting(activity: Activity) { asked += "joinMeeting" }
        override fun isJoinMeetingActivityExistsInStack(): Activity? = null
        override fun navigateToInComingCall(activity: Activity) { asked += "inComingCall" }
        override fun navigateToInCallByChannelId(activity: Activity, channelId: String, channelKey: Int) { asked += "inCallByChannel:$channelId/$channelKey" }
    }

    @Before
    fun setUp() {
        // Resetting first keeps accounts and sessions from an earlier test out of this one. The
        // two peers must exist before any call is made.
        ConferenceServer.reset()
        ConferenceServer.addAccount("20001", "专家", "", 0)
        ConferenceServer.addAccount("20002", "同事", "", 0)
        HiLeiaPS.login("10001", "现场")
        backend = BackendServer().start()
        // The backend's URL is known only after start, so the global domain is set after it.
        RetrofitUrlManager.getInstance().setGlobalDomain(backend.baseUrl())
        // Set before any call, so that every navigation the flow asks for is recorded.
        HiLeiaPS.SDKConfig.navigatorEngine = navigator
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    /**
     * Pumps the main looper in 20 ms steps, up to 200 times (about 4 s of looper time). The short
     * sleep gives work on other threads time to post back. The final check counts a condition that
     * turns true on the last pass.
     */
    private fun idleUntil(done: () -> Boolean): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    /**
     * The observers are never removed. Each list must be created before the step that posts its
     * events.
     */
    private fun <T> events(key: String): MutableList<T> = mutableListOf<T>().also { list ->
        @Suppress("UNCHECKED_CAST")
        (LiveDataBus.get(key) as androidx.lifecycle.LiveData<T>).observeForever(Observer { list.add(it) })
    }

    @Test
    fun callerStepsOpenTheCallScreenAndTheEngineEventsReachTheScreens() {
        // call asks for the making-call screen straight away and leaves the state at
        // CallerConferenceStart until the screen moves it on.
        HiLeiaPS.call(activity, arrayListOf(Caller("20001", "专家")))
        assertEquals(listOf("makingCall"), asked)
        assertEquals(PSState.CallerConferenceStart, HiLeiaPS.state)

        // the ringing screen's entry animation ends
        HiLeiaPS.state = PSState.CallerLeiaAccountApply
        // From CallerLeiaAccountApply the flow carries on by itself until it waits for the channel
        // join. By then it has asked for the in-call screen with the callee ids.
        assertTrue(idleUntil { HiLeiaPS.state == PSState.CallerConferenceWaitingJoinChannel })
        assertEquals("inCall:[20001]", asked.last())

        // the call screen calls; the callee answers and the session talks
        val states = events<Entity.SessionStateInfo>("call_session_state_changed")
        val joined = events<Entity.ChannelUserStateInfo>("call_user_joined")
        // Places the session through the engine and records its id in conferenceConfig. The peer's
        // accept then produces the session and user events.
        HiLeiaPS.conferenceConfig.mSessionId =
            LeiaBoxEngine.getInstance().callManager().call(Enums.SessionSource.SESSION_MULTI, "", arrayOf("20001"))
        ConferenceServer.peer("20001").accept()
        // The user-joined event is checked only after this wait, so it must have arrived by the
        // time the session-state event with value 4 does.
        assertTrue(idleUntil { states.any { it.sessionState == 4 } })
        assertTrue(joined.any { it.userID == "20001" })

        // the call screen joins the media channel
        HiLeiaPS.state = PSState.CallerConferenceJoinChannelSucceeded
        // Joining the channel moves the flow to talking by itself. Setting end-talking afterwards
        // must end with isInCalling false.
        assertTrue(idleUntil { HiLeiaPS.state == PSState.CallerConferenceTalking })
        HiLeiaPS.state = PSState.CallerConferenceEndTalking
        assertTrue(idleUntil { !HiLeiaPS.isInCalling() })
    }

    @Test
    fun hangUpDuringTheEarlyStepsCancelsTheCall() {
        HiLeiaPS.call(activity, arrayListOf(Caller("20001", "专家")))
        HiLeiaPS.state = PSState.CallerLeiaAccountApply
        // Hang-up is requested through the flag during the account-apply step. The flow must
        // return to Idle without asking for the in-call screen, and it clears the flag again.
        HiLeiaPS.conferenceConfig.hangup = true
        assertTrue(idleUntil { HiLeiaPS.state == PSState.Idle })
        assertEquals(listOf("makingCall"), asked)
        assertEquals(false, HiLeiaPS.conferenceConfig.hangup)
    }

    @Test
    fun incomingCallRingsThenAnswerEntersTheCall() {
        ConferenceServer.peer("20001").callClient()
        // The incoming call reaches the flow through the looper, so the test waits for the
        // coming-call request before checking the state.
        assertTrue(idleUntil { asked == listOf("comingCall") })
        assertEquals(PSState.CalleeConferenceComingCall, HiLeiaPS.state)
        assertEquals("0", HiLeiaPS.conferenceConfig.currentConference.autoAnswer)

        // answer works synchronously. The screen request, the new state and the server-side
        // session state are all checked without pumping the looper.
        HiLeiaPS.answer(activity)
        assertEquals("inComingCall", asked.last())
        assertEquals(PSState.CalleeConferenceWaitingJoinChannel, HiLeiaPS.state)
        val session = ConferenceServer.sessionByRoom(HiLeiaPS.conferenceId)
        assertEquals(4, session.state)
        HiLeiaPS.state = PSState.CalleeConferenceEndTalking
        assertTrue(idleUntil { !HiLeiaPS.isInCalling() })
    }

    @Test
    fun refusedOrAbandonedIncomingCallEndsTheFlow() {
        val first = ConferenceServer.peer("20001").callClient()
        assertTrue(idleUntil { asked.size == 1 })
        // refuse is synchronous too: Idle and the server session's state and close reason are
        // checked straight away.
        HiLeiaPS.refuse()
        assertEquals(PSState.Idle, HiLeiaPS.state)
        assertEquals(5, ConferenceServer.session(first).state)
        assertEquals(22, ConferenceServer.session(first).closeReason)

        // a second call whose caller gives up before the answer
        ConferenceServer.peer("20002").callClient()
        assertTrue(idleUntil { asked.size == 2 })
        // The caller hanging up before any answer must bring the flow back to Idle with no action
        // from the local side.
        ConferenceServer.peer("20002").hangup()
        assertTrue(idleUntil { HiLeiaPS.state == PSState.Idle })
    }

    @Test
    fun joinMeetingOpensTheWaitingScreenThenTheRoom() {
        // A session that one peer starts and the other accepts supplies the room id and key used
        // below. The local invitation is refused and asked is cleared, so later comparisons start
        // from empty.
        val session = ConferenceServer.session(ConferenceServer.peer("20001").callClient("20002"))
        ConferenceServer.peer("20002").accept()
        assertTrue(idleUntil { asked == listOf("comingCall") })
        HiLeiaPS.refuse()
        asked.clear()

        HiLeiaPS.joinMeeting(session.roomId, session.roomKey)
        assertTrue(idleUntil { asked == listOf("joinMeeting") })
        assertEquals(PSState.CalleeConferenceComingCall, HiLeiaPS.state)
        // the waiting screen's entry animation ends
        HiLeiaPS.state = PSState.CalleeConferenceComing
        // After CalleeConferenceComing the flow asks for the in-call screen by room id and key,
        // then waits in JoinMeetingWaitingJoinChannel.
        assertTrue(idleUntil { asked.size == 2 })
        assertEquals("inCallByChannel:${session.roomId}/${session.roomKey}", asked.last())
        assertEquals(PSState.JoinMeetingWaitingJoinChannel, HiLeiaPS.state)
        HiLeiaPS.state = PSState.CalleeConferenceEndTalking
        assertTrue(idleUntil { !HiLeiaPS.isInCalling() })
    }
}
