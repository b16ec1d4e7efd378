/*
 * Tests MediaEngineHolder with LeiaRtcMediaEngine for camera switching, channel membership, full
 * screen and screen capture. setUp resets ConferenceServer and installs the app context and engine
 * into the process-wide holder. tearDown removes the listener, destroys the holder, clears the
 * registered cameras and leaves the view holder's channel, because all of these are singletons
 * that outlive a test. Channel callbacks are logged as strings in events so their order can be
 * asserted.
 */
package com.cysavan.mediaengine

import android.os.Looper
import com.cysavan.mediaengine.api.IMediaEngine
import com.cysavan.mediaengine.engines.CameraPlugin
import com.cysavan.mediaengine.engines.NativeCameraEngine
import com.cysavan.mediaengine.engines.ScreenCaptureEngine
import com.cysavan.mediaengine.engines.ScreenCaptureService
import com.cysavan.mediaengine.entity.NetworkLost
import com.cysavan.mediaengine.entity.NetworkQuality
import com.cysavan.mediaengine.leiartcimpl.LeiaRtcMediaEngine
import com.cysavan.mediaengine.leiartcimpl.LeiaRtcViewManager
import com.hileia.common.server.ConferenceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaEngineTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val holder get() = MediaEngineHolder.getInstance()
    /**
     * Lazy, so one engine is built per test instance, on first use in setUp.
     */
    private val engine by lazy { LeiaRtcMediaEngine(app, true) }
    private val events = mutableListOf<String>()

    private val status = object : IMediaEngine.ChannelStatusListener {
        override fun onUserJoined(uid: String) { events.add("joined $uid") }
        override fun onUserOffline(uid: String) { events.add("offline $uid") }
        override fun onJoinChannelSuccess() { events.add("join") }
        override fun onRtcStats(networkLost: NetworkLost?) {}
        override fun onNetworkQuality(quality: NetworkQuality) {}
    }

    /**
     * Advances the main looper clock by ms. The default of 0 runs only the tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun setUp() {
        ConferenceServer.reset()
        holder.setContext(app)
        holder.setMediaEngine(engine)
    }

    @After
    fun tearDown() {
        holder.setChannelListener(null, null)
        holder.destroy()
        CameraPlugin.getInstance().clearCamera()
        MediaViewHolder.getInstance().leaveChannel()
    }

    @Test
    fun cameraOpensReversesAndClosesWithItsFramesSentToTheEngine() {
        val back = NativeCameraEngine(app, false)
        val front = NativeCameraEngine(app, true)
        // Registration order is back then front, so nextCameraEngine(false) yields back first.
        CameraPlugin.getInstance().registerCamera(back)
        CameraPlugin.getInstance().registerCamera(front)
        holder.enterChannel("1001", "100001", 0, false, "")
        holder.openCamera(0, CameraPlugin.getInstance().nextCameraEngine(false))
        idle(200)
        assertSame(back, holder.cameraEngine)
        // Within 200 ms of looper time the open camera has fed frames to the engine.
        assertTrue(engine.sentFrames > 0)

        // While the camera is open, reverse switches the holder to the other registered camera.
        holder.reverseCamera(0)
        assertTrue(holder.cameraEngine.isFrontCamera)
        holder.closeCamera()
        // Frames counted at close. The unchanged count 200 ms later shows no frames are sent after
        // closing.
        val sent = engine.sentFrames
        idle(200)
        assertNull(holder.cameraEngine)
        assertEquals(sent, engine.sentFrames)
        // closed, a reverse only moves the selection on: back to the first camera
        holder.reverseCamera(0)
        assertNull(holder.cameraEngine)
        assertSame(back, CameraPlugin.getInstance().nextCameraEngine(false))
    }

    @Test
    fun enteringTheChannelJoinsItThenReportsPeersJoiningAndLeaving() {
        // 1002 calls 1003 and 1001 accepts. On entering the channel 1002 is already present, and
        // 1003 has not accepted yet.
        ConferenceServer.login("1001", "me")
        ConferenceServer.addAccount("1002", "caller", "", 1)
        ConferenceServer.addAccount("1003", "expert", "", 1)
        val sessionId = ConferenceServer.peer("1002").callClient("1003")
        ConferenceServer.accept(sessionId, "1001")
        holder.setChannelListener(status, null)
        holder.enterChannel("1001", ConferenceServer.session(sessionId).roomId, 0, false, "")
        assertTrue(holder.isInChannel(""))
        idle()
        // The join is reported before the peer already in the room.
        assertEquals(listOf("join", "joined 1002"), events)

        ConferenceServer.peer("1003").accept()
        ConferenceServer.peer("1002").leave()
        // One engine poll period lets it see 1003 accept and 1002 leave, reported in that order.
        idle(LeiaRtcMediaEngine.POLL_MS)
        assertEquals(listOf("join", "joined 1002", "joined 1003", "offline 1002"), events)
        holder.leaveChannel()
        assertFalse(holder.isInChannel(""))
    }

    @Test
    fun fullScreenShowsTheUsersOwnViewUntilExit() {
        val views = LeiaRtcViewManager(app, "1001")
        MediaViewHolder.getInstance().mediaView = views
        val tile = views.addVideoView("1002")
        // enterFullScreen returns the tile addVideoView made for that user.
        assertSame(tile, MediaViewHolder.getInstance().enterFullScreen("1002"))
        assertTrue(MediaViewHolder.getInstance().isInFullScreen)
        assertEquals("1002", MediaViewHolder.getInstance().fullScreenId)
        MediaViewHolder.getInstance().exitFullScreen()
        assertFalse(MediaViewHolder.getInstance().isInFullScreen)
        assertNull(MediaViewHolder.getInstance().fullScreenId)
    }

    @Test
    fun screenCaptureRunsInTheForegroundServiceAndBroadcastsStartAndStop() {
        val capture = ScreenCaptureEngine(app)
        CameraPlugin.getInstance().setScreenCapture(capture)
        // Starting capture only asks for ScreenCaptureService. Robolectric does not run it, so the
        // test builds the service from the recorded intent.
        holder.startScreenCapture(0, CameraPlugin.getInstance().screenCapture)
        val started = shadowOf(app).nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, started.component!!.className)

        val service = Robolectric.buildService(ScreenCaptureService::class.java, started).create().startCommand(0, 1)
        assertEquals(15864, shadowOf(service.get()).lastForegroundNotificationId)
        idle()
        // The start broadcast goes out once the service has started and the looper has run.
        assertEquals(listOf("com.cysavan.hileia.action.START_SCREENSHARING"), shadowOf(app).broadcastIntents.map { it.action })

        holder.stopScreenCapture()
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroying the service sends the stop broadcast, and the holder is left with no camera
        // engine.
        service.destroy()
        assertNull(holder.cameraEngine)
        assertEquals("com.cysavan.hileia.action.STOP_SCREENSHARING", shadowOf(app).broadcastIntents.last().action)
    }
}
