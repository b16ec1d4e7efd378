package com.drasarex.streamy

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.drasarex.streamy.log.XLogger

enum class ScreenDisplayRect {

    MethodByWindowManagerDefaultDisplayPoint {
        override fun getScreenDisplayRect(context: Context, isDebug: Boolean): Rect? {
            return ContextCompat.getSystemService(context, WindowManager::class.java)
                ?.defaultDisplay?.run {
                    val point = Point()
                    // On API 17 and above getRealSize includes the system bars; older versions
                    // only offer getSize, which can leave them out.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 17
                        getRealSize(point)
                    } else {
                        getSize(point)
                    }
                    Rect(0, 0, point.x, point.y)
                }
        }
    },

    MethodByWindowManagerDefaultDisplay {
        override fun getScreenDisplayRect(context: Context, isDebug: Boolean): Rect? {
            // Inside run, this refers to the Display, so the enum constant is captured first for
            // the log line.
            val method = this
            return ContextCompat.getSystemService(context, WindowManager::class.java)
                ?.defaultDisplay?.run {
                    val rect = Rect(0, 0, width, height)
                    if (isDebug) XLogger.i("ext_common2403071700", "$method#非实时结果 -> [$rect]")
                    rect
                }
        }
    },

    /**
     * 安卓该API目前无法取得沉浸式全面屏的真实分辨率。
     * */
    MethodByResourcesDisplayMetrics {
        override fun getScreenDisplayRect(context: Context, isDebug: Boolean): Rect? {
            return context.resources?.displayMetrics?.run {
                Rect(0, 0, widthPixels, heightPixels)
            }
        }
    };


    /**
     * Returns null when the window service, display or metrics are unavailable; the rectangle
     * always starts at 0,0.
     */
    abstract fun getScreenDisplayRect(context: Context, isDebug: Boolean = false): Rect?


}
