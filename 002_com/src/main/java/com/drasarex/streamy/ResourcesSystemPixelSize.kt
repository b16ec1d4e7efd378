/*
 * Returns the pixel size of a system dimension resource by id, rounded to whole pixels.
 */
package com.drasarex.streamy

import android.content.res.Resources

/** 基于DimensionPixelSize（尺寸四舍五入为整数像素） */
private object ResourcesSystemPixelSize: (Int) -> Int {

    override fun invoke(it: Int): Int {
        return Resources.getSystem().getDimensionPixelSize(it)
    }

}
