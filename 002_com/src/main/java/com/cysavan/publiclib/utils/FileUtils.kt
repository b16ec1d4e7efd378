package com.cysavan.publiclib.utils

import java.io.File

object FileUtils {

    /**
     * Deletes the file, or the folder with everything in it. True when nothing is left.
     */
    fun deleteFile(file: File): Boolean = file.deleteRecursively()

    fun deleteFile(path: String): Boolean = deleteFile(File(path))

    fun isFileExists(path: String): Boolean = File(path).exists()

    /**
     * The last segment of the path; "" for null.
     */
    fun getFileName(path: String?): String = if (path == null) "" else File(path).name
}
