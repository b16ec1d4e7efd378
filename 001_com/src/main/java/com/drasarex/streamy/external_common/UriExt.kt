package com.drasarex.streamy.external_common

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.FileUtils
import android.webkit.MimeTypeMap
import androidx.annotation.AnyRes
import androidx.core.content.FileProvider
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.io.File
import java.io.FileOutputStream
import kotlin.random.Random

private const val LOG_TAG = "ext_common2403071700"

// android.resource://<package>/<type>/<name>: the first segment is the resource type
fun Context.uriToResourceId(uri: Uri) = when(uri.scheme) {
    // The last segment is looked up as the name and the first as the type, in this app's package;
    // getIdentifier yields 0 when nothing matches.
    ContentResolver.SCHEME_ANDROID_RESOURCE -> uri.pathSegments
        .takeIf { it.size >= 1 }?.mutate { it.firstOrNull() }?.mutate { defType ->
            resources.getIdentifier(uri.lastPathSegment, defType, packageName)
        }
    else -> null
}

/**
 * Inverse of uriToResourceId; an unknown id makes the Resources getters throw instead of returning
 * null.
 */
fun Context.uriByResourceId(@AnyRes resId: Int): Uri? = Uri.parse(
    ContentResolver.SCHEME_ANDROID_RESOURCE
            +"://${resources.getResourcePackageName(resId)}"
            +"/${resources.getResourceTypeName(resId)}"
            +"/${resources.getResourceEntryName(resId)}"
)

private const val AssetsParsePre = "file:///android_asset"
fun Context.uriToAssets(uri: Uri): String? = when(uri.scheme) {
    ContentResolver.SCHEME_FILE -> {
        if (uri.pathSegments.firstOrNull() != "android_asset") null
        else uri.pathSegments.drop(1).joinToString("/")
    }
    else -> null
}

fun Context.uriByAssets(fileName: String) = runCatching {
    // openFd only checks that the asset opens; if it throws, the failure is logged and null
    // returned.
    assets.openFd(fileName).use {
        Uri.parse("$AssetsParsePre/${fileName}")
    }
}.onFailure {
    XLogger.e(
        LOG_TAG,
        "$this#assetsToUri -> $fileName|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev.user/StreamyDevKits.git",
        it
    )
}.getOrNull()

/**
 * A missing file gives null; only if Uri.fromFile throws are GET_CONTENT providers searched, and a
 * FileProvider Uri is built only when exactly one has a non-blank authority.
 */
fun Context.uriByFile(file: File): Uri? = file
    .takeIf { it.exists() }
    ?.mutate {
        (runCatching { Uri.fromFile(it) }.getOrNull())?.also {
            XLogger.i(LOG_TAG, "${toStringByVeracityClass()}#uriByFile -> $file")
        } ?: run {
            packageManager
                .queryIntentContentProviders(Intent(Intent.ACTION_GET_CONTENT), 0)
                .filter { it.providerInfo.authority.isNotBlank() }
                .onEach {
                    XLogger.i(LOG_TAG, "${toStringByVeracityClass()}#uriByFile -> $file")
                }
                .singleOrNull()?.mutate {
                    FileProvider.getUriForFile(this, it.providerInfo.authority, file)
                } ?: run {
                    XLogger.e(LOG_TAG, "${toStringByVeracityClass()} -> File转换失败:$file")
                    null
                }
        }
    }

fun Context.uriToFile(uri: Uri): File? = uri.scheme?.run {
    when(this) {
        ContentResolver.SCHEME_FILE -> uri.path
            ?.mutate { File(it) }?.takeIf { it.exists() }
        ContentResolver.SCHEME_CONTENT -> kotlin.run {
            // The cache name is the millis plus a random number, with the extension for the
            // content's MIME type; an unknown type puts the text null there.
            val name = "${System.currentTimeMillis()}${Random.nextInt(0, 9999)}.${
                MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
            }"
            contentResolver.openInputStream(uri)
                ?.use { ios ->
                    File("${cacheDir.absolutePath}/$name")
                        .apply {
                        FileOutputStream(this).use { fos ->
                            FileUtils.copy(ios, fos)
                        } }
                }
        }
        else -> null
    }
}
