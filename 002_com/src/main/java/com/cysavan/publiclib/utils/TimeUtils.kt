package com.cysavan.publiclib.utils

import com.drasarex.streamy.internal_common.formatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    const val DEFAULT_YMDHMS = "yyyy-MM-dd HH:mm:ss"
    const val DEFAULT_YMD = "yyyy-MM-dd"

    fun milliseconds2String(ms: Long, pattern: String = DEFAULT_YMDHMS): String = Date(ms).formatter(pattern)

    fun getCurTimeString(): String = milliseconds2String(System.currentTimeMillis())

    /**
     * The time from start to now as "HH:mm:ss" (hours may pass 99), both given as
     * [DEFAULT_YMDHMS]; a null start counts from now.
     */
    fun getIntervalTime(now: String, start: String?): String {
        val format = SimpleDateFormat(DEFAULT_YMDHMS, Locale.getDefault())
        val end = format.parse(now)!!.time
        val begin = if (start == null) end else format.parse(start)!!.time
        val seconds = (end - begin) / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
