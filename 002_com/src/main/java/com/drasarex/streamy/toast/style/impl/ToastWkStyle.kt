/*
 * Builds a bottom-anchored toast that fills the width and sits 62dp up from the bottom. Its root
 * is an anonymous AutoListenStereoVisionLayout that inflates the toast layout as its child.
 * drawToastMessage is final: it routes every redraw through updateWithinStereoVision and hands the
 * child's text and icon views to the open drawMessage. Subclasses customize by overriding
 * drawMessage and overrideStereoVision.
 */
package com.drasarex.streamy.toast.style.impl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible

import com.drasarex.streamy.DynamicDebug
import com.drasarex.streamy.external_common.dp2px
import com.drasarex.streamy.toast.style.AbsToastStyle
import com.drasarex.streamy.widget.AutoListenStereoVisionLayout
import com.cysavan.hileia.R

open class ToastWkStyle(context: Context) : AbsToastStyle() {

    /**
     * This is read through the DynamicDebug delegate, and when it is true the root is painted red
     * so its bounds can be seen.
     */
    protected val dynamicDebug by DynamicDebug()

    override val gravityByToastStyle: Int = (Gravity.FILL_HORIZONTAL or Gravity.BOTTOM)
    /**
     * dp2px turns 62dp into pixels when the style is constructed.
     */
    override val yOffsetByToastStyle: Int = dp2px(62F)

    override fun getToastRootView(inflater: LayoutInflater): AutoListenStereoVisionLayout<View> {
        val out = object : AutoListenStereoVisionLayout<View>(inflater.context) {
            @SuppressLint("InflateParams")
            override fun generateChildView(context: Context): View {
                return inflater.inflate(R.layout.layout_wk_toast_style, null)
            }

            override fun getHeightLayoutParams(): Int {
                return ViewGroup.LayoutParams.WRAP_CONTENT
            }

            // A null from overrideStereoVision falls back to the layout's own decision, while true
            // or false forces the mode.
            override fun getStereoVision(): Boolean =
                overrideStereoVision ?: super.getStereoVision()
        }
        if (dynamicDebug) {
            out.setBackgroundColor(Color.RED)
        }
        return out
    }

    open val overrideStereoVision : Boolean?
        get() = null

    /**
     * Drawing happens only when the root exists and is an AutoListenStereoVisionLayout. Otherwise
     * the safe cast yields null and nothing is drawn.
     */
    final override fun drawToastMessage(message: CharSequence, extra: List<Any>?) {
        rootViewByToastStyle?.let { v ->
            (v as? AutoListenStereoVisionLayout<View>)?.updateWithinStereoVision {
                // The inflated layout must contain toast_message and toast_icon, because
                // drawMessage takes non-null views.
                val text = it.findViewById<TextView>(R.id.toast_message)
                val icon = it.findViewById<ImageView>(R.id.toast_icon)
                drawMessage(
                    textView = text,
                    message = message,
                    iconView = icon,
                    extra = extra,
                )
            }
        }
    }

    open fun drawMessage(textView: TextView, message: CharSequence, iconView: ImageView, extra: List<Any>?) {
        textView.text = message
        // singleOrNull gives null for zero or several ToastType entries. For example, [ERROR]
        // selects the red icon, while [] or [INFO, ERROR] selects resource 0, which clears the
        // icon and hides it.
        val level = extra?.filterIsInstance<ToastType>()?.singleOrNull()
        val resId = when (level) {
            ToastType.INFO -> R.mipmap.icon_toast_right_green
            ToastType.WARN -> R.mipmap.icon_toast_right_orange
            ToastType.ERROR -> R.mipmap.icon_toast_right_red
            else -> 0
        }
        iconView.setImageResource(resId)
        iconView.isVisible = level != null
    }

    /**
     * These values are passed inside extra, and they are separate from ToastH100Style.ToastType.
     */
    enum class ToastType {
        ERROR, WARN, INFO,
    }
}
