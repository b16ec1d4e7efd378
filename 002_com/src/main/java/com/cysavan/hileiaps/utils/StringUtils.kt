package com.cysavan.hileiaps.utils

/**
 * String helpers of the SDK.
 */
object StringUtils {

    /**
     * An http or https address.
     */
    @JvmStatic
    fun isUrl(s: String?): Boolean = s != null && (s.startsWith("http://", true) || s.startsWith("https://", true))

    /**
     * The items joined by commas, as the backend takes id lists.
     */
    @JvmStatic
    fun connectString(list: List<String>): String = list.joinToString(",")
}
