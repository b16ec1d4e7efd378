/*
 * Returns the pixel offset of a system dimension resource by id, dropping any fraction.
 */
package com.drasarex.streamy

import android.content.res.Resources

/** 基于DimensionPixelOffset（尺寸截断为整数像素） */
private object RDimenSystemPixelOffset: (Int) -> Int {
    override fun invoke(it: Int): Int = Resources.getSystem().getDimensionPixelOffset(it)
}
