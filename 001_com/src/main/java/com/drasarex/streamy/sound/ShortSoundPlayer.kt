package com.drasarex.streamy.sound

import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import com.drasarex.streamy.external_common.uriToAssets
import com.drasarex.streamy.external_common.uriToFile
import com.drasarex.streamy.external_common.uriToResourceId
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 播放短时间的资源
 */
class ShortSoundPlayer(private val context: Context) : ISoundPlayer {

    /**
     * Holds only the latest stream id. Each successful play overwrites it, so stop() reaches only
     * the most recent sound.
     */
    private val streamIdCache = lazy { AtomicReference<Int?>(null) }

    internal val poolPlayer = lazy {
        SoundPool.Builder().apply {
            setAudioAttributes(AudioAttributes.Builder().apply {
                setUsage(AudioAttributes.USAGE_ALARM)
                setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            }.build())
            // At most 8 streams play at once. Starting a ninth makes SoundPool stop a
            // lower-priority stream.
            setMaxStreams(8)
        }.build().apply {
            setOnLoadCompleteListener { _, sampleId, status ->
                XLogger.i("inter_common2403071700", toStringByVeracityClass() + "#setOnLoadCompleteListener -> status:${status},sampleId:${sampleId}")
            }
        }
    }

    override suspend fun play(uri: Uri): Boolean {
        val loadSoundId = loadSoundId(uri)
        if (loadSoundId != null) {
            // Plays at full left and right volume, priority 1, loop 0 (once) and normal rate 1.0.
            val playedStreamId = poolPlayer.value.play(
                loadSoundId,
                1F,
                1F,
                1,
                0,
                1.0F
            )
            // SoundPool.play returns 0 when no stream could be started.
            val playSuccess = playedStreamId != 0
            if (playSuccess) {
                XLogger.i("inter_common2403071700", toStringByVeracityClass() + "#play -> " + uri + "|loadedSoundId:" + loadSoundId)
            } else {
                XLogger.e("inter_common2403071700", toStringByVeracityClass() + "#play播放失败 -> " + uri + "|loadedSoundId:" + loadSoundId)
            }
            return if (playSuccess) {
                val lastStreamId = streamIdCache.value.getAndSet(playedStreamId)
                if (lastStreamId == null || lastStreamId != playedStreamId) {
                    XLogger.i("inter_common2403071700", toStringByVeracityClass() + "#play -> 更新streamID:" + playedStreamId + '|' + uri)
                }
                true
            } else {
                false
            }
        } else {
            XLogger.i("inter_common2403071700", toStringByVeracityClass() + "#play#loadSoundId -> soundId无效|" + uri)
        }
        return false
    }

    override suspend fun stop(): Boolean {
        // The id is not cleared here, so later calls also return true.
        val streamId = streamIdCache.value.get()
        if (streamId != null) {
            XLogger.i("inter_common2403071700", toStringByVeracityClass() + "#stop -> |streamId:" + streamId)
            poolPlayer.value.stop(streamId)
            return true
        }
        return false
    }

    override fun release() {
        poolPlayer.value.release()
    }

    /**
     * Returns null for schemes other than android.resource and file, or when the pool rejects the
     * load.
     */
    private suspend fun loadSoundId(uri: Uri): Int? {
        val soundId: Int? = when (uri.scheme) {
            ContentResolver.SCHEME_ANDROID_RESOURCE -> uriToResourceId(context, uri)?.mutate {
                poolPlayer.value.load(context, it, 1)
            }

            // For file URIs an asset path is tried first. Only when that yields null is the URI
            // read as a plain file path.
            ContentResolver.SCHEME_FILE -> uriToAssets(context, uri)?.mutate {
                poolPlayer.value.load(context.assets.openFd(it), 1)
            } ?: uriToFile(context, uri)?.mutate {
                poolPlayer.value.load(it.absolutePath, 1)
            }

            else -> {
                null
            }
        }?.takeIf {
            val success = it != 0
            if (!success) {
                XLogger.i("inter_common2403071700", toStringByVeracityClass() + "#loadSoundId -> " + uri + "|PCM流转换失败")
            }
            success
        }

        if (soundId != null) {
            // Wait (at most 30s) until the pool reports the sample as loaded
            return withTimeoutOrNull(30_000L) {
                suspendCoroutine<Int?> { coroutine ->
                    poolPlayer.value.setOnLoadCompleteListener(
                        SoundLoadCompleteListener(coroutine, this@ShortSoundPlayer, uri, soundId)
                    )
                }
            }.also {
                // Runs on every outcome, so no listener stays bound to a finished continuation.
                // This also drops the logging listener set when the pool was built.
                poolPlayer.value.setOnLoadCompleteListener(null)
            }
        }
        return null
    }
}
