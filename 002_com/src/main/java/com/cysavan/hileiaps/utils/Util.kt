/*
 * Recording helpers. One wake lock is kept in a shared object field: acquireWakeLock takes it and
 * releaseWakeLock drops it. A separate helper reads a thumbnail frame from a video file.
 */
package com.cysavan.hileiaps.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.PowerManager

object Util {

    private var wakeLock: PowerManager.WakeLock? = null

    /** Keeps the screen on while recording, until [releaseWakeLock]. */
    @Suppress("DEPRECATION")
    fun acquireWakeLock(context: Context) {
        // Because of the null check, repeated calls hold only one lock, so a single release undoes
        // all of them.
        if (wakeLock == null) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, "hileiaps:record")
                .apply { acquire() }
        }
    }

    fun releaseWakeLock() {
        wakeLock?.release()
        // Clearing the field lets the next acquire create a fresh lock. With no lock held, this
        // method does nothing.
        wakeLock = null
    }

    /** A frame of the video, null when it cannot be read. */
    fun createVideoThumbnail(path: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            // A negative time leaves the choice of frame to the retriever.
            retriever.getFrameAtTime(-1)
        } catch (e: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
    }
}
