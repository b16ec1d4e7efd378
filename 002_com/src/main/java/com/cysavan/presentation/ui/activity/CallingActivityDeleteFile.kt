/*
 * Deletes the last-exit image file inside the SDK file directory. When that directory is null,
 * nothing is deleted.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.publiclib.utils.FileUtils
import java.io.File

suspend fun deleteFileTask() {
    val channelPath = HiLeiaPS.instance.sdkFileDir
    channelPath?.let {
        val filepath = channelPath + File.separator + "last_exit_save_filename.jpg"
        val file = File(filepath)
        FileUtils.deleteFile(file)
    }
}
