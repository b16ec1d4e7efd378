/*
 * Adds floating views through the application's WindowManager and keeps each one under its tag, so
 * a tag shows at most one window. dismiss removes a window again. Builder gathers the layout, side
 * and tag, then show inflates the view and attaches it.
 */
package com.cysavan.hileiaps.floatview

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.annotation.LayoutRes
import com.cysavan.hileiaps.floatview.enums.ShowPattern
import com.cysavan.hileiaps.floatview.enums.SidePattern
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.utils.DebugUtils

/**
 * Floating windows over other apps (they need the overlay permission), one per tag. A tap on a window
 * brings the call screen back.
 */
object CysavanFloat {

    /**
     * Holds a tag exactly while its view is attached through this object.
     */
    private val windows = HashMap<String, View>()

    fun with(activity: Activity) = Builder(activity)

    /**
     * Removes the window shown under [tag], if any.
     */
    fun dismiss(tag: String) {
        // Removing from the map first makes a second dismiss of the same tag a no-op.
        val view = windows.remove(tag) ?: return
        DebugUtils.logI("CysavanFloat dismiss $tag", 1)
        windowManager(view.context).removeViewImmediate(view)
    }

    /**
     * Uses the application context, so the windows belong to no activity and outlive the one that
     * built them.
     */
    private fun windowManager(context: Context) =
        context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    class Builder internal constructor(private val activity: Activity) {
        private var showPattern = ShowPattern.BACKGROUND
        private var sidePattern = SidePattern.RESULT_SIDE
        private var mirrorX = false
        private var layoutId = 0
        /**
         * Windows shown without setTag all share this empty key, so only the first of them
         * appears.
         */
        private var tag = ""

        fun setShowPattern(pattern: ShowPattern) = apply { showPattern = pattern }

        fun setSidePattern(pattern: SidePattern) = apply { sidePattern = pattern }

        /**
         * Puts the window at the right side instead of the left.
         */
        fun setMirrorX(mirror: Boolean) = apply { mirrorX = mirror }

        fun setLayout(@LayoutRes layout: Int) = apply { layoutId = layout }

        fun setTag(floatTag: String) = apply { tag = floatTag }

        /**
         * Shows the window; a window already shown under the same tag stays as it is.
         */
        fun show() {
            if (windows.containsKey(tag)) return
            val context = activity.applicationContext
            val view = LayoutInflater.from(context).inflate(layoutId, null)
            // A tap goes to the in-call screen through the navigator, and does nothing when none
            // is set.
            view.setOnClickListener {
                HiLeiaPS.getSDKConfig().navigatorEngine?.navigateServiceToInCall(it.context)
            }
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.TYPE_PHONE
                },
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
            // E.g. mirrorX true gives END | CENTER_VERTICAL, the right edge at mid height.
            params.gravity = (if (mirrorX) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
            DebugUtils.logI("CysavanFloat show $tag $showPattern $sidePattern", 1)
            windowManager(context).addView(view, params)
            // Stored only after addView succeeds, so a failed add leaves the tag free.
            windows[tag] = view
        }
    }
}
