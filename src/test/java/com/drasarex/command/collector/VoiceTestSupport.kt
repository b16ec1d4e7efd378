package com.drasarex.command.collector

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.drasarex.hiarsiri.HiARSiriService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Binds the voice assistant stand-in for the H100 driver's intent, the way the device resolves it.
 */
fun bindVoiceService(): HiARSiriService {
    val service = Robolectric.setupService(HiARSiriService::class.java)
    val intent = Intent("com.drasarex.hiarproviderservice").setPackage("com.drasarex.hiarsiri")
    val app = shadowOf(RuntimeEnvironment.getApplication())
    app.setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName("com.drasarex.hiarsiri", HiARSiriService::class.java.name), service.onBind(intent)
    )
    // A device does not call onServiceDisconnected for the client's own unbindService.
    app.setUnbindServiceCallsOnServiceDisconnected(false)
    return service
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
