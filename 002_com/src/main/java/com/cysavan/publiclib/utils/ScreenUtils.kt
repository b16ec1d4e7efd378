/*
 * Gives the full display size in pixels, read from the default display's real metrics.
 */
package com.cysavan.publiclib.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

object ScreenUtils {

    /**
     * [width, height] of the whole display in pixels.
     */
    @Suppress("DEPRECATION")
    fun getScreenSize(ctx: Context): IntArray {
        // getRealMetrics includes the system bar areas, so the result can exceed the app window.
        val metrics = DisplayMetrics()
        (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }
}
