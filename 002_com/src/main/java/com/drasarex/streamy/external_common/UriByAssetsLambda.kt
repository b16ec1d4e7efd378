/*
 * Turns an asset descriptor into a file URI under android_asset that is built from fileName alone.
 */
package com.drasarex.streamy.external_common

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri

import androidx.core.net.toUri

private class UriByAssetsLambda(private val context: Context, private val fileName: String) :
  (AssetFileDescriptor) -> Uri {
  override fun invoke(it: AssetFileDescriptor): Uri {
    return "file:///android_asset/$fileName".toUri()
  }
}
