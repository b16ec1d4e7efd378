/*
 * Converts dp to whole pixels by handing the work to DensityUtil.
 */
package com.cysavan.presentation.utils

import android.content.Context
import com.cysavan.publiclib.utils.DensityUtil

object DisplayUtils {

    fun dp2px(context: Context, dp: Float): Int = DensityUtil.dp2px(context, dp)
}
