/*
 * Reads call settings from a private SharedPreferences file, opened anew on every read through
 * prefs. Each getter supplies its own default: resolution 1 (1280x720), CBR and retouch off,
 * hardware encode and decode on, 15 fps, and a 1500 / 200 kbps range.
 */
package com.cysavan.publiclib.storage

import android.content.Context

/**
 * The call settings, read from SharedPreferences [NAME]; a value never stored reads as its default.
 */
object SettingShared {
    /**
     * These getters only read this file name and these keys, so a value stored under any other
     * name or key is never seen.
     */
    const val NAME = "setting_shared"
    const val KEY_CALL_RESOLUTION = "call_resolution"
    const val KEY_ENABLE_CBR = "enable_cbr"
    const val KEY_ENABLE_RETOUCH = "enable_retouch"
    const val KEY_HARDWARE_ENCODE = "enable_hardware_encode"
    const val KEY_HARDWARE_DECODE = "enable_hardware_decode"
    const val KEY_CALL_FPS = "call_fps"
    const val KEY_CALL_MAX_BPS = "call_max_bps"
    const val KEY_CALL_MIN_BPS = "call_min_bps"

    /**
     * Opened on every call with MODE_PRIVATE; Android caches the instance per file name, so
     * repeated reads stay cheap.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** 0: 640x360, 1: 1280x720, 2: 1920x1080. */
    fun getCallResolution(ctx: Context): Int = prefs(ctx).getInt(KEY_CALL_RESOLUTION, 1)

    fun isEnableCBR(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLE_CBR, false)

    fun isEnableRetouch(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLE_RETOUCH, false)

    fun isEnableHardwareEncode(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_HARDWARE_ENCODE, true)

    fun isEnableHardwareDecode(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_HARDWARE_DECODE, true)

    fun getCallFps(ctx: Context): Int = prefs(ctx).getInt(KEY_CALL_FPS, 15)

    /** kbps */
    fun getCallMaxBps(ctx: Context): Int = prefs(ctx).getInt(KEY_CALL_MAX_BPS, 1500)

    /** kbps */
    fun getCallMinBps(ctx: Context): Int = prefs(ctx).getInt(KEY_CALL_MIN_BPS, 200)
}
