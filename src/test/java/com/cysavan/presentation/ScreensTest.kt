package com.cysavan.presentation

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.manager.data.Caller
import com.cysavan.presentation.navigation.DefaultEngine
import com.cysavan.presentation.scanner.ScannerActivity
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.activity.ComingCallActivity
import com.cysavan.presentation.ui.activity.JoinMeetingActivity
import com.cysavan.presentation.ui.activity.MakingCallActivity
import com.cysavan.presentation.ui.activity.PreviewPictureActivity
import com.cysavan.presentation.ui.activity.RecordingActivity
import com.cysavan.presentation.ui.widget.voice.VoicesCommandView
import com.cysavan.publiclib.urlmanager.RetrofitUrlManager
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.drasarex.command.collector.resetCollector
import com.hileia.backend.BackendServer
import com.hileia.common.server.ConferenceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

/**
 * The start and each screen, opened the way the program opens it: the launcher, the navigator, or an
 * incoming call of the conference stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendServer
    private lateinit var host: Activity
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        resetCollector()
        ConferenceServer.reset()
        ConferenceServer.addAccount("20001", "专家", "", 0)
        HiLeiaPS.login("10001", "现场")
        backend = BackendServer().start()
        RetrofitUrlManager.getInstance().setGlobalDomain(backend.baseUrl())
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    /** The screens close as the program closes them, and their toasts run out: engines and toasts are process-wide. */
    @After
    fun tearDown() {
        screens.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        backend.stop()
    }

    private fun idleUntil(done: () -> Boolean): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    /** Starts the screen the host was asked to open, as the system would. */
    private fun <T : Activity> opened(cls: Class<T>): T {
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun launcherIsTheRecordScreenWithItsButtonAndVoiceHintBar() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(RecordingActivity::class.java, launch).setup().also { screens += it }.get()
        assertEquals(RecordingActivity::class.java.name, launch.component?.className)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.record_button).visibility)
        val bar = activity.findViewById<VoicesCommandView>(R.id.vcv)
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
        ShadowSettings.setCanDrawOverlays(true)
        ConferenceServer.peer("20001").callClient()
        assertTrue(idleUntil { shadowOf(host).peekNextStartedActivity() != null })
        val activity = opened(ComingCallActivity::class.java)
        assertEquals("专家", activity.text(R.id.txt_contact_name))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_accept).visibility)
    }

    @Test
    fun callScreenHostsTheVideoFragment() {
        DefaultEngine.getInstance().navigateToInCall(host, arrayListOf("20001"))
        val activity = opened(CallingActivity::class.java)
        assertNotNull(activity.findViewById<View>(R.id.btn_hangup))
        assertEquals(ConferenceServer.currentSession("20001")?.id, HiLeiaPS.conferenceConfig.mSessionId)
    }

    @Test
    fun joinMeetingScreenShowsTheUser() {
        DefaultEngine.getInstance().navigateToJoinMeeting(host)
        assertEquals("现场", opened(JoinMeetingActivity::class.java).text(R.id.txt_contact_name))
    }

    @Test
    fun previewShowsTheCallsPictures() {
        File(LeiaBoxUtils.getSettingManager().channelDir, "a.png").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        DefaultEngine.getInstance().navigationToPreview(host)
        val activity = opened(PreviewPictureActivity::class.java)
        assertTrue(idleUntil { activity.text(R.id.num_indicator) == "1/1" })
    }

    @Test
    fun scannerOpensOnItsCameraView() {
        DefaultEngine.getInstance().navigationToQRCode(host)
        val activity = opened(ScannerActivity::class.java)
        assertFalse(activity.isFinishing)
        assertNotNull(activity.findViewById<View>(R.id.scanner_back))
    }
}
