/*
 * Picks the second-to-last list element, or null for shorter lists.
 */
package com.drasarex.streamy.external_common

private object UriToResourceIdLambda : (List<String>) -> String? {
  override fun invoke(it: List<String>): String? {
    return it.getOrNull(it.lastIndex - 1)
  }
}
