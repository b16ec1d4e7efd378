/*
 * Resizes one compound drawable of a TextView, given in dp, and rescales bitmap drawables to pixel
 * sizes.
 */
package com.cysavan.publiclib.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.TextView

class DrawableUtil {
    companion object{
        /**
         * Values 0 to 3 follow the left, top, right, bottom order of compoundDrawables, so each
         * constant is also the array index.
         */
        const  val LEFT = 0; //左边
        const  val TOP = 1; //上边
        const  val RIGHT = 2; //右边
        private const  val BOTTOM = 3; //下边
        fun setRadioButtonDrawableSize(view: TextView, width:Float, height:Float, location:Int){
            // Sizes are converted from dp to pixels with the view's context.
            var width = DensityUtil.dp2px(view.context,width)
            var height = DensityUtil.dp2px(view.context,height)
            val drawables =  view.compoundDrawables
            // Each branch sets only the chosen side, so the other three sides are cleared. If the
            // chosen side has no drawable, all four sides end up empty. A location outside 0 to 3
            // changes nothing.
            when (location) {
                LEFT -> {
                    drawables[LEFT]?.setBounds(0, 0, width, height)
                    view.setCompoundDrawables(drawables[LEFT], null, null, null)
                }
                TOP -> {
                    drawables[TOP]?.setBounds(0, 0, width, height)
                    view.setCompoundDrawables(null, drawables[TOP], null, null)
                }
                RIGHT -> {
                    drawables[RIGHT]?.setBounds(0, 0, width, height)
                    view.setCompoundDrawables(null, null, drawables[RIGHT], null)
                }
                BOTTOM -> {
                    drawables[BOTTOM]?.setBounds(0, 0, width, height)
                    view.setCompoundDrawables(null, null, null, drawables[BOTTOM])
                }
            }
        }

        /**
         * 缩放图片
         *
         * @param image 原图片
         * @param sizeX  新图片宽度 pix
         * @param sizeY  新图片高度 pix
         * @return 新图片 new BitmapDrawable(scaledBitmap)
         */
        fun scaleImage(context: Context, image: Drawable?, sizeX: Int, sizeY: Int): Drawable? {
            if (image != null && image is BitmapDrawable) {
                var imageBitmap: Bitmap = image.getBitmap()
                // With filtering off and no aspect check, a 100x50 bitmap asked for 200x200 is
                // stretched to 200x200.
                var scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, sizeX, sizeY, false)
                return BitmapDrawable(context.resources, scaledBitmap)
            }
            // Null or non-bitmap drawables come back unscaled.
            return image
        }
    }
}
