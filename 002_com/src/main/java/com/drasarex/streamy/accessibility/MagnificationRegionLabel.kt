/*
 * Formats a magnification region through its string form as a labeled, comma-terminated log
 * fragment.
 */
package com.drasarex.streamy.accessibility

import android.graphics.Region

internal object MagnificationRegionLabel : (Region) -> String {
    override fun invoke(it: Region): String = "magnificationController#magnificationRegion:$it,"
}
