package com.cysavan.presentation.utils

import java.util.Locale

/**
 * Durations of a recording, given in milliseconds.
 */
object TimeUtil {

    /**
     * The running timer: "HH:mm:ss".
     */
    fun formatTime(millis: Long): String {
        val seconds = millis / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * The length of an ended recording: hours only when there are any, e.g. "05分03秒".
     */
    fun formatTimeEndRecord(millis: Long): String {
        val seconds = millis / 1000
        val hours = seconds / 3600
        val rest = String.format(Locale.US, "%02d分%02d秒", seconds / 60 % 60, seconds % 60)
        return if (hours > 0) String.format(Locale.US, "%d时", hours) + rest else rest
    }
}
