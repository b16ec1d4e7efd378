package com.cysavan.hileiaps.utils

import android.os.StatFs
import com.cysavan.publiclib.utils.LeiaBoxUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Where inspection videos are recorded: "record" in the app's external files dir.
 */
object Storage {

    /** The record video dir, null when external storage is not available. */
    fun filePath(): String? =
        LeiaBoxUtils.getContext().getExternalFilesDir(null)?.let { File(it, "record").absolutePath }

    /** A new video's name: the time now, e.g. 20240131_142501. */
    fun getRecordFileName(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    /** Bytes free for recording, 0 without external storage. */
    fun getAvailableSpace(): Long =
        LeiaBoxUtils.getContext().getExternalFilesDir(null)?.let { StatFs(it.path).availableBytes } ?: 0
}
