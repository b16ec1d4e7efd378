package com.cysavan.hileiaps.utils

import android.os.FileObserver
import java.io.File

/**
 * Watches the record dir [path] and reports each file closed after writing, by its full path.
 */
@Suppress("DEPRECATION")
class VideoFileObserver(private val path: String?, mask: Int) : FileObserver(path ?: "", mask) {

    interface OnVideoFileSaved {
        fun onVideoFileSaved(path: String)
    }

    @Volatile
    private var callback: OnVideoFileSaved? = null

    fun setVideoSaveCallback(callback: OnVideoFileSaved?) {
        this.callback = callback
    }

    override fun onEvent(event: Int, file: String?) {
        if (event and CLOSE_WRITE != 0 && file != null) {
            callback?.onVideoFileSaved(File(path, file).absolutePath)
        }
    }
}
