/*
 * Bridges MediaPlayer's prepared callback into a suspended coroutine: once preparation finishes it
 * logs the owning player and URI, then resumes the waiting continuation.
 */
package com.drasarex.streamy.sound

import android.media.MediaPlayer
import android.net.Uri
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SystemMediaPreparedListener(
    private val continuation: Continuation<Boolean>,
    private val player: SystemMediaSoundPlayer,
    private val uri: Uri,
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        //准备完毕
        XLogger.i("inter_common2403071700", player.toStringByVeracityClass() + "#play#setOnPreparedListener -> " + uri)
        // The prepared callback carries no status, so this listener always resumes with true.
        continuation.resume(true)
    }
}
