package com.cysavan.presentation.utils

import android.media.MediaMetadataRetriever

object VideoUtils {

    /**
     * The length of the video at [path] in milliseconds; 0 when it cannot be read.
     */
    fun getDuration(path: String?): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            runCatching { retriever.release() }
        }
    }
}
