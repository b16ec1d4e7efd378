/*
 * Plays one sound at a time through a single, lazily created MediaPlayer, with a coroutine Mutex
 * so play and stop never overlap. play resets the player and picks a data source by the URI
 * scheme. It then prepares asynchronously and suspends until onPrepared or the timeout. Only if
 * prepared does it start playback and route the player's completion to the stored
 * OnPlayCompletionListener. stop waits on the same lock, so it runs only after any pending prepare
 * has finished or timed out.
 */
package com.drasarex.streamy.sound

import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * timeout is passed to withTimeoutOrNull, so it is in milliseconds.
 */
class SystemMediaSoundPlayer(
    private val context: Context,
    private val timeout: Long
) : ISoundPlayer {
    /**
     * Built on first access, which may be the isPlaying read in stop's first log line.
     */
    private val soundMediaPlayer by lazy {
        MediaPlayer().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val attributes = AudioAttributes.Builder().apply {
                    setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    setFlags(AudioAttributes.FLAG_LOW_LATENCY)
                    setUsage(AudioAttributes.USAGE_MEDIA)
                    setLegacyStreamType(AudioManager.STREAM_MUSIC)
                }.build()
                setAudioAttributes(attributes)
            } else {
                @Suppress("DEPRECATION")
                setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // OnCompletionListener for it.
            setOnErrorListener { _, what, extra ->
                XLogger.i(
                    "inter_common2403071700",
                    "${this@SystemMediaSoundPlayer.toStringByVeracityClass()}#play#setOnErrorListener -> $what|$extra"
                )
                return@setOnErrorListener true
            }
            setOnBufferingUpdateListener { _, percent ->
                XLogger.i(
                    "inter_common2403071700",
                    "${this@SystemMediaSoundPlayer.toStringByVeracityClass()}#setOnBufferingUpdateListener -> $percent"
                )
            }
            setOnInfoListener { _, what, extra ->
                XLogger.i(
                    "inter_common2403071700",
                    "${this@SystemMediaSoundPlayer.toStringByVeracityClass()}#setOnInfoListener -> $what|$extra"
                )
                return@setOnInfoListener true
            }
        }
    }

    interface OnPlayCompletionListener {
        fun onCompletion()
    }

    private val lock = Mutex()

    /**
     * The listener is read only when playback completes, so replacing it mid-sound changes which
     * listener hears about that sound.
     */
    private val onPlayCompletionListenerAtomic by lazy {
        AtomicReference<OnPlayCompletionListener>()
    }

    fun setOnPlayCompletionListener(onPlayCompletionListener: OnPlayCompletionListener) {
        // Logs only when the new listener is not equal to the old one, so setting the same
        // listener again stays silent.
        val old = onPlayCompletionListenerAtomic.getAndSet(onPlayCompletionListener)
        if (old != onPlayCompletionListener) {
            XLogger.i(
                "inter_common2403071700",
                "${this.toStringByVeracityClass()}#setOnPlayCompletionListener -> $onPlayCompletionListener"
            )
        }
    }

    override suspend fun play(uri: Uri): Boolean {
        XLogger.i("inter_common2403071700", "${this.toStringByVeracityClass()}#play -> $uri")
        return lock.withLock {
            // The wait suspends inside the lock until prepare finishes or the timeout passes, so
            // the caller's thread, the main one too, stays free to deliver onPrepared; stop()
            // waits on the same lock meanwhile.
            val prepared = run {
                // A null result means the timeout passed before onPrepared, and play then reports
                // false.
                withTimeoutOrNull(timeout) {
                    suspendCancellableCoroutine<Boolean> { continuation ->
                        soundMediaPlayer.setOnPreparedListener {
                            if (continuation.isActive) {
                                continuation.resume(true)
                            }
                        }
                        // reset returns the player to the idle state, which setDataSource requires
                        // after an earlier play; it also discards a prepare left over from a
                        // timed-out call.
                        soundMediaPlayer.reset()
                        // android.resource, file and content URIs are resolved through the
                        // Context; any other scheme is passed as a plain path or URL string.
                        when (uri.scheme) {
                            ContentResolver.SCHEME_ANDROID_RESOURCE,
                            ContentResolver.SCHEME_FILE,
                            ContentResolver.SCHEME_CONTENT -> soundMediaPlayer.setDataSource(
                                context,
                                uri
                            )

                            else -> soundMediaPlayer.setDataSource(uri.toString())
                        }
                        // If setDataSource throws, the exception leaves play, and withLock still
                        // releases the lock.
                        soundMediaPlayer.prepareAsync()
                    }
                } ?: run {
                    XLogger.i(
                        "inter_common2403071700",
                        "${this@SystemMediaSoundPlayer.toStringByVeracityClass()}#play#suspendCoroutineWithTimeout -> 播报异常|timeout:$timeout|$uri"
                    )
                    false
                }
            }
            if (prepared) {
                // Cleared on both branches so a late onPrepared cannot reach a finished
                // continuation.
                soundMediaPlayer.setOnPreparedListener(null)
                soundMediaPlayer.setOnCompletionListener {
                    XLogger.i(
                        "inter_common2403071700",
                        "${this.toStringByVeracityClass()}#setOnCompletionListener -> $uri"
                    )
                    onPlayCompletionListenerAtomic.get()?.onCompletion()
                }
                // Returns as soon as playback starts; the end of the sound is reported only
                // through the completion listener.
                soundMediaPlayer.start()
                true
            } else {
                soundMediaPlayer.setOnPreparedListener(null)
                soundMediaPlayer.setOnCompletionListener(null)
                false
            }
        }
    }

    override suspend fun stop(): Boolean {
        XLogger.i(
            "inter_common2403071700",
            "${this.toStringByVeracityClass()}#stop -> synchronized之前|isPlaying:${soundMediaPlayer.isPlaying}"
        )
        // A stop that arrives during a pending play waits here until that play returns.
        return lock.withLock {
            XLogger.i(
                "inter_common2403071700",
                "${this.toStringByVeracityClass()}#stop -> synchronized之后|isPlaying:${soundMediaPlayer.isPlaying}"
            )
            if (soundMediaPlayer.isPlaying) {
                XLogger.i("inter_common2403071700", "${this.toStringByVeracityClass()}#stop")
                soundMediaPlayer.stop()
            }
            // Reports true whether or not anything was playing.
            true
        }
    }

    /**
     * Does not take the lock, so it can run while a play is still waiting for prepare.
     */
    override fun release() {
        soundMediaPlayer.release()
    }
}
