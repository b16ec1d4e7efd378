package com.cysavan.presentation

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.mediaengine.MediaEngineHolder
import com.cysavan.presentation.navigation.DefaultEngine
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.activity.ComingCallActivity
import com.cysavan.publiclib.urlmanager.RetrofitUrlManager
import com.drasarex.command.collector.resetCollector
import com.drasarex.command.collector.spokenWords
import com.drasarex.hiarsiri.HiARSiriService
import com.hileia.backend.BackendServer
import com.hileia.common.server.ConferenceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The text of the toast on screen, if any. */
fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_message)?.text?.toString()

/**
 * What the screen tests share: the conference stand-in with this client (10001 "现场") signed in and a peer
 * 20001 "专家", the backend stand-in the SDK talks to, the runtime permissions the screens ask granted, and
 * a host activity the navigator starts screens from.
 */
abstract class AppScreenTestBase {

    protected val app get() = RuntimeEnvironment.getApplication()
    protected lateinit var backend: BackendServer
    protected lateinit var host: Activity
    protected val screens = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUpApp() {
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
    fun tearDownApp() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        idle(Duration.ofSeconds(15))
        backend.stop()
    }

    protected fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Runs the main looper (and lets the io threads work) until [done] holds, for at most about 4 s of real time. */
    protected fun idleUntil(done: () -> Boolean): Boolean {
        repeat(200) {
            idle(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    /** Starts the screen [from] was asked to open, as the system would. */
    protected fun <T : Activity> opened(cls: Class<T>, from: Activity = host): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()
    }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A call this client places to 20001 through the navigator, answered: the call screen once it is in the RTC channel with its camera open. */
    protected fun talkingCall(): CallingActivity {
        DefaultEngine.getInstance().navigateToInCall(host, arrayListOf("20001"))
        val activity = opened(CallingActivity::class.java)
        ConferenceServer.peer("20001").accept()
        assertTrue(idleUntil { activity.isCameraEnable && MediaEngineHolder.getInstance().cameraEngine != null })
        return activity
    }

    /** 专家 (20001) calls this client: the ringing screen HiLeiaPS opens. */
    protected fun ringing(): ComingCallActivity {
        ConferenceServer.peer("20001").callClient()
        assertTrue(idleUntil { shadowOf(host).peekNextStartedActivity() != null })
        return opened(ComingCallActivity::class.java)
    }

    /** 专家 calls and this client answers on the ringing screen once its buttons work: the call screen that opens. */
    protected fun answeredCall(): CallingActivity {
        ShadowSettings.setCanDrawOverlays(true)
        val ringing = ringing()
        assertTrue(idleUntil { ringing.findViewById<View>(R.id.btn_accept).isEnabled })
        ringing.findViewById<View>(R.id.btn_accept).performClick()
        assertTrue(idleUntil { shadowOf(ringing).peekNextStartedActivity() != null })
        return opened(CallingActivity::class.java, ringing)
    }

    /**
     * Runs the main looper (and lets the io threads work) until a toast has shown [text], for up to 10 s of its
     * time: toasts queue, each shown for 2 s or more in the one toast the app reuses.
     */
    protected fun toasted(text: String): Boolean {
        repeat(100) {
            if (ShadowToast.showedCustomToast(text, R.id.toast_message)) return true
            idle(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        return false
    }

    /** Waits (up to about 20 s) for the io threads' work and what they hand back to the main looper, the clock standing. */
    protected fun awaitIo(done: () -> Boolean) = (0..2000).any { idle(); done() || run { Thread.sleep(10); false } }

    /** Speaks [word] to the voice stand-in once the screen has registered it; one session hears it. */
    protected fun say(word: String) {
        assertTrue(word, awaitIo { word in spokenWords() })
        assertEquals(1, HiARSiriService.speak(word))
        idle()
    }
}
