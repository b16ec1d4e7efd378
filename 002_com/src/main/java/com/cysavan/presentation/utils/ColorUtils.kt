package com.cysavan.presentation.utils

/**
 * Colours of the backend (web notation "#RRGGBB" or "#RRGGBBAA", the '#' optional) in the "#AARRGGBB"
 * notation Color.parseColor reads.
 */
object ColorUtils {

    private const val DEFAULT_COLOR = "#FF4A90E2"

    fun getARGBColor(color: String?): String {
        val hex = color?.trim()?.removePrefix("#") ?: return DEFAULT_COLOR
        return when (hex.length) {
            6 -> "#FF$hex"
            8 -> "#${hex.substring(6)}${hex.substring(0, 6)}"
            else -> DEFAULT_COLOR
        }
    }
}
