/*
 * Converts a dp value to pixels using the system display metrics, not an activity's.
 */
package com.cysavan.presentation

import android.content.res.Resources
import android.util.TypedValue

fun Float.toPx(): Float {
    val resources = Resources.getSystem()
    val metrics = resources.displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this,metrics)
}
