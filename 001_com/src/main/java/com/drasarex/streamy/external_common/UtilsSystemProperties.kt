/*
 * Reads and writes Android system properties by reflection on android.os.SystemProperties,
 * dropping any failure.
 */
package com.drasarex.streamy.external_common

import com.drasarex.streamy.external_common_jdk.mutate

/**
 * [android.os.SystemProperties] 相关操作
 * 不保证稳定性
 * 不保证线程安全性
 */
@Deprecated("")
object UtilsSystemProperties {
    //android.os.SystemProperties.get
    fun getProperty(key: String, defaultValue: String): String {
        // Any reflection failure or non-String result gives defaultValue; the Class object as
        // receiver is ignored because get is static.
        return kotlin.runCatching {
            Class.forName("android.os.SystemProperties").mutate {
                it.getMethod("get", String::class.java, String::class.java)
                    .invoke(it, key, defaultValue)
            }
        }.getOrNull() as? String ?: defaultValue
    }

    fun setProperty(key: String?, value: String?) {
        // A failure, such as lacking permission to set the property, is swallowed and nothing
        // reports it.
        runCatching {
            val systemProperties = Class.forName("android.os.SystemProperties")
            systemProperties.getMethod("set", String::class.java, String::class.java)
                .invoke(systemProperties, key, value)
        }
    }
}
