/*
 * Contract for a sound player that plays by Uri and stops; both calls suspend and return a
 * Boolean.
 */
package com.drasarex.streamy.sound

import android.net.Uri

interface ISoundPlayer {

    suspend fun play(uri: Uri): Boolean

    suspend fun stop(): Boolean

    fun release()
}
