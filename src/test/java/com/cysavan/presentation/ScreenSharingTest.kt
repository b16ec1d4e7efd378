/*
 * Tests screen sharing started from a talking call under Robolectric. share() turns the call's
 * camera off, calls stopScreenSharing, which starts a share when none is running, and builds
 * ScreenCaptureService from the intent the app started. It keeps that service's controller in the
 * service field for later steps. The tests then check the foreground notification, the conference
 * session's cooperation type, the engine's sent frames and the floating windows in the window
 * manager. They also check how a stop, an error, a cancel or the conference's video limit ends a
 * share or keeps one from starting.
 */
package com.cysavan.presentation

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.cysavan.hileia.R
import com.cysavan.mediaengine.MediaEngineHolder
import com.cysavan.mediaengine.engines.ScreenCaptureEngine
import com.cysavan.mediaengine.engines.ScreenCaptureService
import com.cysavan.mediaengine.leiartcimpl.LeiaRtcMediaEngine
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.activity.RecordingActivity
import com.hileia.common.entity.proto.EntityOuterClass.Entity.CooperationType
import com.hileia.common.server.ConferenceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * This client shares its screen from a call: the capture service, its broadcasts turned into the call screen's
 * states, the floating window while the call is in the background, the notification, error and cancel.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenSharingTest : AppScreenTestBase() {

    /**
     * Set by share(); the tests that stop sharing destroy the service through it.
     */
    private lateinit var service: ServiceController<ScreenCaptureService>

    /**
     * Reads the cooperation type of the current conference session; it throws if there is no
     * session.
     */
    private fun cooperation() = ConferenceServer.currentSession("10001")!!.cooperation.type

    private fun CallingActivity.stopText() = findViewById<View>(R.id.txt_stop_screensharing).visibility

    /** With its camera off, the call screen's share toggle starts sharing; the system runs the service it asks for. */
    private fun share(call: CallingActivity = talkingCall()): CallingActivity {
        if (CallingActivity.isCameraOpen) call.findViewById<View>(R.id.btn_opencamera).performClick()
        assertTrue(idleUntil { !CallingActivity.isCameraOpen && call.isCameraEnable })
        // The same method toggles: with no share running it starts one, and called again in the
        // stop test it ends it.
        call.stopScreenSharing()
        // Robolectric records service starts without running them, so the last started intent is
        // used to create and start the service by hand.
        val started = shadowOf(app).allStartedServices.last()
        assertEquals(ScreenCaptureService::class.java.name, started.component?.className)
        service = Robolectric.buildService(ScreenCaptureService::class.java, started).create().startCommand(0, 1)
        // The stop-sharing label becomes visible only once the share has started.
        assertTrue(idleUntil { call.stopText() == View.VISIBLE })
        return call
    }

    /** The floating windows shown over other apps. */
    private fun floats() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { it is TextView && it.text == "正在共享屏幕" }

    @Test
    fun shareStartsTheCaptureServiceAndSendsTheCallToTheBack() {
        val call = share()
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The foreground notification's id and text are fixed values pinned by this test.
        assertEquals(15864, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("正在共享屏幕", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertTrue(toasted("屏幕共享已开始"))
        assertTrue(toasted("HiLeia 正在后台运行"))
        // Starting the share moves the call's task to the back and shows both toasts.
        assertTrue(shadowOf(call).isTaskMovedToBack)
        assertEquals(CooperationType.ScreenShare, cooperation())
        val engine = MediaEngineHolder.getInstance().mediaEngine as LeiaRtcMediaEngine
        val sent = engine.sentFrames
        // Frames keep flowing: after 300 ms the engine's sent count must have grown.
        idle(Duration.ofMillis(300))
        assertTrue(engine.sentFrames > sent)
        // the camera stays off while the screen is shared
        idle(Duration.ofSeconds(1))
        call.findViewById<View>(R.id.btn_opencamera).performClick()
        assertTrue(toasted("共享屏幕时无法切换摄像头"))
        // The refused switch leaves the screen-capture engine as the camera engine.
        assertTrue(MediaEngineHolder.getInstance().cameraEngine is ScreenCaptureEngine)
    }

    @Test
    fun stoppingTheShareStopsTheServiceAndTheMode() {
        val call = share()
        call.stopScreenSharing()
        // Stopping only asks the system to stop the service, so the test destroys it by hand; the
        // stop toast and the hidden label follow.
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertTrue(toasted("屏幕共享已停止"))
        assertTrue(idleUntil { call.stopText() == View.GONE })
        assertEquals(CooperationType.Normal, cooperation())
        assertFalse(CallingActivity.isScreenSharing)
    }

    @Test
    fun floatingWindowShowsInTheBackgroundAfterTheOverlayPermissionUntilTheCallReturnsOrEnds() {
        val call = share()
        @Suppress("UNCHECKED_CAST") val screen = screens.last() as ActivityController<CallingActivity>
        // With overlays refused, stopping the call screen asks for the permission for a result
        // instead of showing the window.
        ShadowSettings.setCanDrawOverlays(false)
        screen.pause().stop()
        val ask = shadowOf(call).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.action)
        assertTrue(floats().isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        // Granting and returning the result adds one window; restarting the screen removes it and
        // stopping it again adds it back.
        shadowOf(call).receiveResult(ask.intent, Activity.RESULT_OK, null)
        assertEquals(1, floats().size)
        screen.restart()
        assertTrue(floats().isEmpty())
        screen.stop()
        assertEquals(1, floats().size)
        // Ending the call and destroying its screen remove the window.
        call.finishCallActivity(true)
        assertTrue(idleUntil { call.isFinishing })
        screen.destroy()
        assertTrue(floats().isEmpty())
    }

    @Test
    fun aTapOnTheNotificationBringsTheAppBack() {
        share()
        // Sending the notification's pending intent starts RecordingActivity with the new-task
        // flag.
        shadowOf(service.get()).lastForegroundNotification.contentIntent.send()
        idle()
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(RecordingActivity::class.java.name, launch.component?.className)
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun aShareOverTheConferencesVideoLimitStartsNoCapture() {
        val call = talkingCall()
        call.findViewById<View>(R.id.btn_opencamera).performClick()
        assertTrue(idleUntil { !CallingActivity.isCameraOpen && call.isCameraEnable })
        // With these limits the toggle hits the conference's video limit: it toasts, keeps sharing
        // off and starts no capture service.
        ConferenceServer.setMediaLimits(16, 0)
        call.stopScreenSharing()
        assertTrue(toasted("视频开启人数已达上限"))
        assertFalse(CallingActivity.isScreenSharing)
        assertTrue(shadowOf(app).allStartedServices.none { it.component?.className == ScreenCaptureService::class.java.name })
    }

    @Test
    fun captureErrorAndCancelEndTheShareWithTheirHints() {
        val call = share()
        (MediaEngineHolder.getInstance().cameraEngine as ScreenCaptureEngine).fail(3)
        idle()
        // A capture failure with code 3 is broadcast with errorCode 3; the call screen then ends
        // the share, resets the cooperation type and asks for the service to stop.
        val error = shadowOf(app).broadcastIntents.last { it.action == "com.cysavan.hileia.action.SCREENSHARING_ERROR" }
        assertEquals(3, error.getIntExtra("errorCode", 0))
        assertTrue(toasted("屏幕共享失败"))
        assertTrue(idleUntil { call.stopText() == View.GONE && !CallingActivity.isScreenSharing })
        assertEquals(CooperationType.Normal, cooperation())
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()

        // A new share on the same call screen must start after the error; cancelling it then ends
        // it with its own toast.
        share(call)
        (MediaEngineHolder.getInstance().cameraEngine as ScreenCaptureEngine).cancel()
        assertTrue(toasted("屏幕共享已取消"))
        assertTrue(idleUntil { call.stopText() == View.GONE && !CallingActivity.isScreenSharing })
        assertEquals(CooperationType.Normal, cooperation())
    }
}
