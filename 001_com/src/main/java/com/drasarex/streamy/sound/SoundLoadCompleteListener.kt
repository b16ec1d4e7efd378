/*
 * Bridges SoundPool's load-complete callback into a suspended coroutine: it logs the callback's
 * arguments together with the owning player and URI, then resumes the waiting continuation.
 */
package com.drasarex.streamy.sound

import android.media.SoundPool
import android.net.Uri
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SoundLoadCompleteListener(
    private val continuation: Continuation<Int?>,
    private val player: ShortSoundPlayer,
    private val uri: Uri,
    private val soundId: Int
) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        XLogger.i("inter_common2403071700", player.toStringByVeracityClass() + "#loadSoundId#setOnLoadCompleteListener -> " + uri + "|sampleId:" + sampleId + "|status:" + status)
        // The sampleId and status only reach the log; the resumed value is always the soundId
        // given at construction.
        continuation.resume(soundId)
    }
}
