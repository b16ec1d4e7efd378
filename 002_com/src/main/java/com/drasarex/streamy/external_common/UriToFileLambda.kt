/*
 * Wraps a path string in a File without touching the filesystem.
 */
package com.drasarex.streamy.external_common

import java.io.File

private object UriToFileLambda : (String) -> File {
  override fun invoke(value: String): File = File(value)
}
