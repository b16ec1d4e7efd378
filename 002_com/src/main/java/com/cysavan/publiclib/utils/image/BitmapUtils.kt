package com.cysavan.publiclib.utils.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

object BitmapUtils {

    /**
     * The view as drawn now, at its laid-out size.
     */
    @JvmStatic
    fun getViewBitmap(v: View): Bitmap {
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        return bitmap
    }
}
