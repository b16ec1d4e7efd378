/*
 * Calls the given class's get(String, String) by reflection with key and defaultValue and returns
 * its result.
 */
package com.drasarex.streamy.external_common

private class SystemPropertyGetLambda(
    private val key: String,
    private val defaultValue: String
) : (Class<*>) -> Any? {
  override fun invoke(clz: Class<*>): Any? {
    return clz.getMethod("get", String::class.java, String::class.java)
        .invoke(clz, key, defaultValue)
  }
}
