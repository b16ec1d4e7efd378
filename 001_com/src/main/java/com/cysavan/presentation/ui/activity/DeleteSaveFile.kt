/*
 * Deletes the image saved at last exit, kept under a fixed file name in the SDK file directory;
 * does nothing when that directory is null.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.publiclib.utils.FileUtils
import java.io.File

fun CallingActivity.deleteFile() {
    var channelPath = HiLeiaPS.getInstance().getSDKFileDir()
    channelPath?.let {
        val savePath = "$channelPath${File.separator}last_exit_save_filename.jpg"
        val file = File(savePath)
        FileUtils.deleteFile(file)
    }
}
