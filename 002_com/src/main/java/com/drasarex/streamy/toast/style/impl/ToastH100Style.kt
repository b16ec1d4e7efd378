/*
 * Builds a full-fill toast from an inflated layout. The layout shows the message text and an
 * optional level icon. drawToastMessage works on rootViewByToastStyle, the view returned by
 * getToastRootView, and each lookup is skipped when that root or its child id is absent.
 */
package com.drasarex.streamy.toast.style.impl

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible

import com.drasarex.streamy.toast.style.AbsToastStyle
import com.cysavan.hileia.R

class ToastH100Style(context: Context) : AbsToastStyle() {

    override val gravityByToastStyle: Int = Gravity.FILL

    override fun getToastRootView(inflater: LayoutInflater): View {
        @SuppressLint("InflateParams")
        val view = inflater.inflate(R.layout.layout_toast_h100_style, null)
        return view
    }

    override fun drawToastMessage(message: CharSequence, extra: List<Any>?) {
        rootViewByToastStyle?.findViewById<TextView>(R.id.toast_message)?.let { v ->
            v.text = message
        }
        // singleOrNull yields null when extra holds no ToastType or more than one. For example,
        // [INFO] gives the info icon, while [INFO, WARN] gives resource 0, which clears the image.
        rootViewByToastStyle?.findViewById<ImageView>(R.id.toast_icon)?.let { v ->
            val level = extra?.filterIsInstance<ToastType>()?.singleOrNull()
            val resId = when (level) {
                ToastType.INFO -> R.mipmap.icon_toast_h100_style_info
                ToastType.WARN -> R.mipmap.icon_toast_h100_style_warn
                ToastType.ERROR -> R.mipmap.icon_toast_h100_style_error
                else -> 0
            }
            v.setImageResource(resId)
        }
        // The icon is shown only when exactly one ToastType was found, matching the image choice
        // above.
        rootViewByToastStyle?.findViewById<ImageView>(R.id.toast_icon)?.let { v ->
            val level = extra?.filterIsInstance<ToastType>()?.singleOrNull()
            v.isVisible = level != null
        }
    }

    /**
     * Callers pass one of these values inside the extra list to choose the icon.
     */
    enum class ToastType {
        ERROR, WARN, INFO,
    }
}
