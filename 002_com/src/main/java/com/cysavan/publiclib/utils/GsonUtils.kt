package com.cysavan.publiclib.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

object GsonUtils {

    private val gson = Gson()

    /**
     * True for a JSON object or array.
     */
    fun isJSON(s: String?): Boolean {
        if (s.isNullOrBlank()) return false
        return try {
            val element = JsonParser.parseString(s)
            element.isJsonObject || element.isJsonArray
        } catch (e: JsonParseException) {
            false
        }
    }

    /**
     * Null for null or empty input.
     */
    fun <T> fromJson(s: String?, cls: Class<T>): T = gson.fromJson(s, cls)

    fun toJson(o: Any?): String = gson.toJson(o)
}
