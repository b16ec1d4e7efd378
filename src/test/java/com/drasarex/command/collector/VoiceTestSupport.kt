package com.drasarex.command.collector

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import com.drasarex.command.collector.callback.handle.ViewVoiceHandle
import com.drasarex.command.collector.h100.ViewVoiceConfig
import com.drasarex.hiarsiri.HiARSiriService
import com.drasarex.streamy.SingletonDelegate
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Binds the voice assistant stand-in for the H100 driver's intent, the way the device resolves it.
 */
fun bindVoiceService(): HiARSiriService {
    val controller = Robolectric.buildService(HiARSiriService::class.java)
    val service = controller.get()
    val intent = Intent("com.drasarex.hiarproviderservice").setPackage("com.drasarex.hiarsiri")
    val app = shadowOf(RuntimeEnvironment.getApplication())
    app.setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName("com.drasarex.hiarsiri", HiARSiriService::class.java.name), service.onBind(intent)
    )
    // A device does not call onServiceDisconnected for the client's own unbindService.
    app.setUnbindServiceCallsOnServiceDisconnected(false)
    // Created last: its READY broadcast is delivered within create(), and the driver binds at once.
    controller.create()
    return service
}

/**
 * Drops the process-wide driver and window observer (SingletonDelegate), so this test's Application creates its own:
 * a new process would, and a driver of an earlier test keeps a receiver and a window list that no longer exist.
 */
fun resetCollector() {
    SingletonDelegate.map.clear()
    // As on a device, also while no service is bound yet (bindVoiceService says the same).
    shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false)
}

/**
 * Runs the main looper until [done] holds: the driver submits from its own thread and waits for the binding,
 * which the main looper delivers.
 */
fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        if (done()) return true
        Thread.sleep(5)
    }
    return done()
}

/** The words the service holds for [type] over all sessions. */
fun spokenWords(type: String = "Normal"): Set<String> =
    HiARSiriService.sessionIds().flatMap { HiARSiriService.commandsOf(it, type) }.toSet()

/** The view command a screen builds on itself, with the H100 per-view config. */
class ScreenCommand(act: AppCompatActivity) : AppCompatActivityCommand<ViewVoiceConfig>(act, ViewVoiceHandle()) {
    override fun getViewVoiceConfig(targetView: View) = ViewVoiceConfig(targetView)
}

/** A resumed activity showing the views [content] builds, laid out. */
fun resumedActivity(content: (AppCompatActivity) -> View): AppCompatActivity =
    Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().apply {
        setContentView(content(this))
        shadowOf(Looper.getMainLooper()).idle()
    }

/** Marks this view (and so its subtree) as allowed to register its text, as a layout's config does. */
fun <V : View> V.voiceAllowed(): V = apply { ViewVoiceConfig(this).setRegisteredAllowed(true).config() }
