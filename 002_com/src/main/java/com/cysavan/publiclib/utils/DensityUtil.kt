/*
 * Converts dp to pixels, rounded: 10 dp at density 2.75 gives 28.
 */
package com.cysavan.publiclib.utils

import android.content.Context

object DensityUtil {

    fun dp2px(ctx: Context, dp: Float): Int = (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()
}
