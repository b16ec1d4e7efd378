/*
 * Checks that each screen opens with its expected content when reached by the route the app itself
 * uses. Those routes are the package's launch intent, the DefaultEngine navigator, HiLeiaPS.call,
 * or an incoming call through ringing(). Each test triggers one route, takes the activity that
 * results and asserts on its views by id. For the call screen it also checks the session id
 * HiLeiaPS holds.
 */
package com.cysavan.presentation

import android.view.View
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.data.Caller
import com.cysavan.presentation.navigation.DefaultEngine
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.activity.JoinMeetingActivity
import com.cysavan.presentation.ui.activity.MakingCallActivity
import com.cysavan.presentation.ui.activity.RecordingActivity
import com.cysavan.presentation.ui.widget.voice.VoicesCommandView
import com.hileia.common.server.ConferenceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

/**
 * The start and each screen, opened the way the program opens it: the launcher, the navigator, or an
 * incoming call of the conference stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppScreenTestBase() {

    @Test
    fun launcherIsTheRecordScreenWithItsButtonAndVoiceHintBar() {
        // The intent comes from the package manager, so the test also checks that the manifest's
        // launcher entry is RecordingActivity; the !! fails the test at once when no launcher is
        // declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Kept in screens, the same list the call tests drain with pause/stop/destroy, so this
        // hand-built screen is handled like the ones opened by navigation.
        val activity = Robolectric.buildActivity(RecordingActivity::class.java, launch).setup().also { screens += it }.get()
        assertEquals(RecordingActivity::class.java.name, launch.component?.className)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.record_button).visibility)
        val bar = activity.findViewById<VoicesCommandView>(R.id.vcv)
        // The command words are compared as an ordered list, so a reorder of the bar's commands
        // fails this as well as a changed word.
        assertEquals(listOf("开始录制", "快速标记", "返回"), bar.voices.map { it.command })
    }

    @Test
    fun outgoingCallShowsTheCalleeOnTheRingingScreen() {
        HiLeiaPS.call(host, arrayListOf(Caller("20001", "专家")))
        val activity = opened(MakingCallActivity::class.java)
        assertEquals("专家", activity.text(R.id.txt_contact_name))
    }

    @Test
    fun incomingCallOpensTheRingingScreenWithTheCaller() {
        // Overlay drawing is allowed before the call arrives, so the incoming path runs with that
        // permission granted.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = ringing()
        assertEquals("专家", activity.text(R.id.txt_contact_name))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_accept).visibility)
    }

    @Test
    fun callScreenHostsTheVideoFragment() {
        DefaultEngine.getInstance().navigateToInCall(host, arrayListOf("20001"))
        val activity = opened(CallingActivity::class.java)
        assertNotNull(activity.findViewById<View>(R.id.btn_hangup))
        // The session the conference server opened for 20001 must be the one whose id HiLeiaPS
        // keeps in mSessionId.
        assertEquals(ConferenceServer.currentSession("20001")?.id, HiLeiaPS.conferenceConfig.mSessionId)
    }

    @Test
    fun joinMeetingScreenShowsTheUser() {
        DefaultEngine.getInstance().navigateToJoinMeeting(host)
        assertEquals("现场", opened(JoinMeetingActivity::class.java).text(R.id.txt_contact_name))
    }
}
