package com.drasarex.streamy.toast.style.impl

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

    override fun getGravityByToastStyle() = Gravity.FILL

    override fun getToastRootView(inflater: LayoutInflater): View {
        // Inflated with no parent, so the XML root's layout params are not applied.
        return inflater.inflate(R.layout.layout_toast_h100_style, null)
    }

    override fun drawToastMessage(message: CharSequence, extra: List<Any?>?) {
        getRootViewByToastStyle()?.findViewById<TextView>(R.id.toast_message)?.apply {
            text = message
        }
        getRootViewByToastStyle()?.findViewById<ImageView>(R.id.toast_icon)?.apply {
            // Only a single ToastType in extra selects an icon. None, or more than one, gives
            // null, which maps to resource 0.
            extra?.filterIsInstance<ToastType>()?.singleOrNull().let {
                setImageResource(
                    when (it) {
                        ToastType.ERROR -> R.mipmap.icon_toast_h100_style_error
                        ToastType.WARN -> R.mipmap.icon_toast_h100_style_warn
                        ToastType.INFO -> R.mipmap.icon_toast_h100_style_info
                        null -> 0
                    }
                )
            }
            // The icon is visible only when exactly one ToastType was found, matching the image
            // choice above.
            isVisible = extra?.filterIsInstance<ToastType>()?.singleOrNull() != null
        }
    }

    enum class ToastType { ERROR, WARN, INFO }
}
