package com.cysavan.presentation.utils

import java.io.File

object FileBrowserUtils {

    private val IMAGE_SUFFIXES = listOf(".jpg", ".jpeg", ".png", ".bmp", ".webp", ".gif")

    /**
     * The image files in the folder [path], by name; paths in full, or only the names [withoutDir].
     */
    fun getImgListByDirPath(path: String, withoutDir: Boolean): ArrayList<String> {
        val files = File(path).listFiles { f -> f.isFile && IMAGE_SUFFIXES.any { f.name.lowercase().endsWith(it) } }
            ?: return arrayListOf()
        return files.sortedBy { it.name }.mapTo(arrayListOf()) { if (withoutDir) it.name else it.absolutePath }
    }
}
