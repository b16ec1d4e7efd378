package com.cysavan.presentation.utils

import android.content.Context

object AssetsUtils {

    /**
     * The names of the pictures in the assets folder [dir] that start with [prefix] and end with [suffix].
     */
    fun getAssetPicPath(context: Context, dir: String, prefix: String, suffix: String): List<String> {
        val names = runCatching { context.assets.list(dir.trimEnd('/')) }.getOrNull() ?: return emptyList()
        return names.filter { it.startsWith(prefix) && it.endsWith(suffix) }.sorted()
    }
}
