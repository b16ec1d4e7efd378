package com.drasarex.streamy.external_common

import android.content.Context
import android.content.pm.ResolveInfo
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

private class UriByFileProviderLambda(private val outer: UriByFileBlock) : (ResolveInfo) -> Uri? {
  override fun invoke(it: ResolveInfo): Uri? {
    // Uses the matched provider's authority; FileProvider throws if the file is outside that
    // provider's configured paths.
    return FileProvider.getUriForFile(outer.context, it.providerInfo.authority, outer.file)
  }
}

/**
 * The context and file that uriByFile hands to the FileProvider fallback.
 */
private class UriByFileBlock(val context: Context, val file: File)
