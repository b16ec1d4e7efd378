/*
 * Plays short sounds from file or android.resource uris through one lazily built SoundPool.
 * loadSoundId resolves a uri to a sample, caches its id per uri, then suspends until the pool's
 * load-complete listener has added that id to loadedSoundIds, waiting at most 30 seconds. play
 * plays that sample once at full volume and keeps the returned stream id in streamIdCache, which
 * stop then uses. release frees the pool.
 */
package com.drasarex.streamy.sound

import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import com.drasarex.streamy.external_common.uriToAssets
import com.drasarex.streamy.external_common.uriToFile
import com.drasarex.streamy.external_common.uriToResourceId
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 基于SoundPool实现短音效播放器，并封装[ISoundPlayer]接口
 */
class ShortSoundPlayer(
    private val context: Context
) : ISoundPlayer {
    /**
     * The pool is built on first use, and the listener is attached in apply before any load can
     * start. With one stream allowed, starting a sound can end the one still playing.
     */
    private val poolPlayer: SoundPool by lazy {
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //处理音频
            SoundPool.Builder()
                //最大同时播放流数量
                .setMaxStreams(1)
                //音频设置
                .setAudioAttributes(
                    AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()
                )
                .build()
        } else {
            // The older constructor also allows one stream and uses the system stream type;
            // srcQuality 0 is passed.
            SoundPool(1, AudioManager.STREAM_SYSTEM, 0)
        }).apply {
            // Set once, before any load, so a sound that loads at once is not missed.
            setOnLoadCompleteListener { _, sampleId, _ ->
                loadedSoundIds.update { it + sampleId }
            }
        }
    }

    //播放返回的streamID
    private val streamIdCache: AtomicReference<Int?> by lazy { AtomicReference<Int?>() }

    /**
     * Sound ids whose loading has completed, as the pool reported them.
     */
    private val loadedSoundIds = MutableStateFlow(emptySet<Int>())

    /**
     * The sound id loaded for each uri, so playing a sound again reuses its sample.
     */
    private val soundIdByUri = ConcurrentHashMap<Uri, Int>()

    /**
     * A null from loadSoundId makes play return false. A zero stream id from SoundPool.play is
     * rejected by takeIf, so the chain ends in the false below. Any other stream id is stored and
     * play returns true.
     */
    override suspend fun play(uri: Uri): Boolean = loadSoundId(uri)?.let { loadedSoundId ->
        //左右声道音量：左声道/右声道
        poolPlayer.play(
            //音源资源
            loadedSoundId,
            //音量float 0~1，设置左右声道在 0~1 之间，默认都为 1。
            1F, 1F,
            //播放优先级
            1,
            //是否循环
            0,
            //设置播放速度，范围是 0.5~2。默认为1，代表正常速度。
            1F
        ).takeIf { playedStreamId: Int ->
            when (playedStreamId) {
                // The code treats stream id 0 as a failed play; returning false here drops the id.
                0 -> {
                    XLogger.e(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}#play播放失败 -> $uri|loadedSoundId:$loadedSoundId"
                    )
                    false
                }

                else -> {
                    XLogger.i(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}#play -> $uri|loadedSoundId:$loadedSoundId"
                    )
                    true
                }
            }
        }?.let { playedStreamId: Int ->
            streamIdCache.getAndSet(playedStreamId)?.let { streamID ->
                if (streamID != playedStreamId) {
                    // getAndSet has already stored the new id; this only logs when it differs from
                    // the previous one, for example when 3 is replaced by 4.
                    XLogger.i(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}#play -> 更新streamID:$playedStreamId|$uri"
                    )
                }
            } ?: run {
                //streamIDCache一直是null，那么playedStreamId就是第一次播放的id
                XLogger.i(
                    "inter_common2403071700",
                    "${toStringByVeracityClass()}#play -> 更新streamID:$playedStreamId|$uri"
                )
            }
            true
        } ?: false
    } ?: run {
        //loadSoundId直接返回的null
        XLogger.i(
            "inter_common2403071700",
            "${toStringByVeracityClass()}#play#loadSoundId -> soundId无效|$uri"
        )
        false
    }

    /**
     * Only the most recently played stream can be stopped. The cache is not cleared, so a second
     * stop again returns true for the same id.
     */
    override suspend fun stop(): Boolean {
        //停止播放只对play（）最近播放的流有效
        streamIdCache.get()?.let { streamID: Int ->
            XLogger.i(
                "inter_common2403071700",
                "${toStringByVeracityClass()}#stop -> |streamId:$streamID"
            )
            poolPlayer.stop(streamID)
            return true
        }
        return false
    }

    override fun release() = poolPlayer.release()

    /**
     * 将音源资源加载到播放器
     */
    private suspend fun loadSoundId(uri: Uri): Int? = soundIdByUri[uri] ?: run {
        // A cached id skips loading. File uris try an asset path first, then a plain file; other
        // schemes give null. Only nonzero ids are cached, so a failed load is retried on the next
        // call.
        when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> context.uriToAssets(uri)?.mutate { path ->
                context.assets.openFd(path).use { poolPlayer.load(it, 1) }
            } ?: context.uriToFile(uri)?.mutate { file: File ->
                poolPlayer.load(file.absolutePath, 1)
            }

            // Loads a raw resource resolved from the uri.
            ContentResolver.SCHEME_ANDROID_RESOURCE -> context.uriToResourceId(uri)?.mutate { resId ->
                poolPlayer.load(context, resId, 1)
            }

            else -> null
        }?.also { if (it != 0) soundIdByUri[uri] = it }
    }?.let { soundId: Int ->
        if (soundId == 0) {
            // The code treats 0 as a load that failed.
            XLogger.i(
                "inter_common2403071700",
                "${toStringByVeracityClass()}#loadSoundId -> $uri|PCM流转换失败"
            )
            null
        } else {
            //加载完成后返回音源资源，最多等待30秒
            withTimeoutOrNull(30_000) {
                // The wait ends only when this soundId has completed. A timeout yields null, which
                // play() treats as failure.
                loadedSoundIds.first { soundId in it }
                // For an id that is already loaded, first returns at once because the set already
                // holds it.
                soundId
            }
        }
    }

}
