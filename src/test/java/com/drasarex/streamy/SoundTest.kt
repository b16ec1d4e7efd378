/*
 * Robolectric tests for the two sound players: a pool-based player for short files and a
 * media-player-based one with a preparation time limit. Each play call suspends until loading or
 * preparation finishes. To get past that wait, the tests either complete the load by hand through
 * the SoundPool shadow, use a shadow that finishes it inside load, or run play away from the test
 * thread while the main looper is turned.
 */
package com.drasarex.streamy

import android.media.SoundPool
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.drasarex.streamy.external_common.uriByFile
import com.drasarex.streamy.external_common_jdk.getFieldValueByReflect
import com.drasarex.streamy.sound.ShortSoundPlayer
import com.drasarex.streamy.sound.SystemMediaSoundPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each media test registers a media info for this URI, which ShadowMediaPlayer needs before it
     * accepts the data source.
     */
    private val ring = Uri.parse("file:///sdcard/ring.mp3")

    @Test
    fun `T3 short sound waits for the file to load, then plays it`() = runBlocking {
        val file = File(app.cacheDir, "ding.ogg").apply { writeBytes(ByteArray(8)) }
        val player = ShortSoundPlayer(app)
        // Nothing is playing yet, so stop() reports false.
        assertFalse(player.stop())
        val played = async { player.play(app.uriByFile(file)!!) }
        // runBlocking runs on one thread, so yield lets the async play start and suspend while the
        // sound loads.
        yield()
        // The pool sits behind a lazy delegate, which Kotlin stores in a field named after the
        // property plus $delegate. It is read after play has started, so value returns the pool
        // that play is loading into.
        val pool = player.getFieldValueByReflect<Lazy<SoundPool>>("poolPlayer\$delegate", false)!!.value
        // Reporting the path as loaded resumes play, which then plays the sample and returns true.
        shadowOf(pool).notifyPathLoaded(file.absolutePath, true)
        assertTrue(played.await())
        assertTrue(shadowOf(pool).wasPathPlayed(file.absolutePath))
        assertTrue(player.stop())
        player.release()
    }

    /** A pool whose sounds finish loading within load() itself. */
    @Implements(SoundPool::class)
    class InstantSoundPool : ShadowSoundPool() {
        @Implementation
        override fun load(path: String, priority: Int) = super.load(path, priority).also { notifyPathLoaded(path, true) }
    }

    @Test
    @Config(shadows = [InstantSoundPool::class])
    fun `short sound that loads at once is played, and played again from the same sample`() = runBlocking {
        val file = File(app.cacheDir, "tick.ogg").apply { writeBytes(ByteArray(8)) }
        val player = ShortSoundPlayer(app)
        assertTrue(player.play(app.uriByFile(file)!!))
        assertTrue(player.play(app.uriByFile(file)!!))
        val pool = player.getFieldValueByReflect<Lazy<SoundPool>>("poolPlayer\$delegate", false)!!.value
        // Both playbacks share one sound id, so the second play reuses the loaded sample instead
        // of loading the file again.
        assertEquals(1, shadowOf(pool).getPathPlaybacks(file.absolutePath).map { it.soundId }.distinct().size)
    }

    /** play waits until prepared; here it runs off the main thread while the main looper turns. */
    private fun playOffMain(player: SystemMediaSoundPlayer, uri: Uri): Boolean {
        // Preparation callbacks arrive on the main looper, and the test thread is the main thread,
        // so blocking it on play would keep them from running. play therefore runs on a pool
        // thread while this loop idles the looper every 5 ms.
        val result = CompletableFuture.supplyAsync { runBlocking { player.play(uri) } }
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result.get()
    }

    @Test
    fun `T4 media sound plays and reports its completion`() {
        // MediaInfo(1000, 0) declares a 1000 ms duration with no preparation delay, so idling 1000
        // ms after play reaches the end and fires the completion listener.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), MediaInfo(1000, 0))
        val player = SystemMediaSoundPlayer(app, 5_000)
        var completed = false
        player.setOnPlayCompletionListener(object : SystemMediaSoundPlayer.OnPlayCompletionListener {
            override fun onCompletion() { completed = true }
        })
        assertTrue(playOffMain(player, ring))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(completed)
        player.release()
    }

    @Test
    fun `media sound played from the main thread gets prepared and plays`() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), MediaInfo(1000, 0))
        val player = SystemMediaSoundPlayer(app, 1_000)
        // Here play runs as a coroutine on the main looper itself, and repeated idling lets both
        // the coroutine and the preparation callbacks advance until it completes.
        val played = CoroutineScope(Handler(Looper.getMainLooper()).asCoroutineDispatcher()).async { player.play(ring) }
        while (!played.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        assertTrue(runBlocking { played.await() })
        player.release()
    }

    @Test
    fun `media sound that does not get prepared in time is not played`() {
        // A 60 000 ms preparation delay against the 200 passed to the player means play gives up
        // and returns false.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), MediaInfo(1000, 60_000))
        val player = SystemMediaSoundPlayer(app, 200)
        assertFalse(playOffMain(player, ring))
        player.release()
    }
}
