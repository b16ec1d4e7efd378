package com.drasarex.streamy.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * timeout is in milliseconds, as passed to withTimeoutOrNull.
 */
class SystemMediaSoundPlayer(internal val context: Context, internal val timeout: Long) :
    ISoundPlayer {

    interface OnPlayCompletionListener {

        fun onCompletion()
    }

    private val onPlayCompletionListenerAtomic = lazy {
        AtomicReference<OnPlayCompletionListener?>(null)
    }

    /**
     * Only one listener is kept. A new one replaces the previous, and it is logged only when it
     * changes.
     */
    fun setOnPlayCompletionListener(onPlayCompletionListener: OnPlayCompletionListener) {
        val lastValue = onPlayCompletionListenerAtomic.value.getAndSet(onPlayCompletionListener)
        if (lastValue == null || lastValue != onPlayCompletionListener) {
            XLogger.i("inter_common2403071700", toStringByVeracityClass() + "#setOnPlayCompletionListener -> " + onPlayCompletionListener)
        }
    }

    internal val soundMediaPlayer = lazy {
        MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().apply {
                setUsage(AudioAttributes.USAGE_ALARM)
                setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            }.build())
            setOnErrorListener { _, what, extra ->
                XLogger.e("inter_common2403071700", this@SystemMediaSoundPlayer.toStringByVeracityClass() + "#setOnErrorListener -> what:" + what + "|extra:" + extra)
                // Returning false makes MediaPlayer call the completion listener after an error.
                false
            }
        }
    }

    override suspend fun play(uri: Uri): Boolean {
        XLogger.i("inter_common2403071700", toStringByVeracityClass() + "#play -> " + uri)
        // Serializes play and stop on this object. runBlocking below holds the calling thread
        // until the prepare wait ends.
        synchronized(this) {
            // Prepare the data source and wait (at most timeout) for the prepared callback
            val prepared = runBlocking(Dispatchers.IO) {
                // A timeout yields null, which becomes false.
                withTimeoutOrNull(timeout) {
                    suspendCoroutine<Boolean> { coroutine ->
                        soundMediaPlayer.value.run {
                            // reset returns a reused player to the idle state, which setDataSource
                            // requires.
                            reset()
                            setOnPreparedListener(SystemMediaPreparedListener(coroutine, this@SystemMediaSoundPlayer, uri))
                            setDataSource(context, uri)
                            prepareAsync()
                        }
                    }
                } ?: false
            }
            if (prepared) {
                soundMediaPlayer.value.run {
                    setOnPreparedListener(null)
                    setOnCompletionListener {
                        XLogger.i("inter_common2403071700", this@SystemMediaSoundPlayer.toStringByVeracityClass() + "#setOnCompletionListener -> " + uri)
                        // Read at completion time, so a listener set during playback is still
                        // notified.
                        onPlayCompletionListenerAtomic.value.get()?.onCompletion()
                    }
                    start()
                }
                return true
            }
            soundMediaPlayer.value.run {
                setOnPreparedListener(null)
                setOnCompletionListener(null)
            }
        }
        return false
    }

    override suspend fun stop(): Boolean {
        XLogger.i("inter_common2403071700", toStringByVeracityClass() + "#stop -> synchronized之前|isPlaying:" + soundMediaPlayer.value.isPlaying)
        // Returns true whether or not something was playing.
        return synchronized(this) l@{
            XLogger.i("inter_common2403071700", toStringByVeracityClass() + "#stop -> synchronized之后|isPlaying:" + soundMediaPlayer.value.isPlaying)
            if (soundMediaPlayer.value.isPlaying) {
                XLogger.i("inter_common2403071700", toStringByVeracityClass() + "#stop")
                soundMediaPlayer.value.stop()
                return@l true
            } else {
                return@l true
            }
        }
    }

    override fun release() {
        soundMediaPlayer.value.release()
    }
}
