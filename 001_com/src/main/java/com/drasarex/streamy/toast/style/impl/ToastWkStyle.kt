package com.drasarex.streamy.toast.style.impl

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.drasarex.streamy.DynamicDebug
import com.drasarex.streamy.external_common.dp2px
import com.drasarex.streamy.toast.style.AbsToastStyle
import com.drasarex.streamy.widget.AutoListenStereoVisionLayout
import com.cysavan.hileia.R

open class ToastWkStyle(context: Context) : AbsToastStyle() {

    protected val dynamicDebug by DynamicDebug()

    /**
     * Anchored to the bottom and stretched to full width, raised 62dp from the edge.
     */
    override fun getGravityByToastStyle() = Gravity.BOTTOM or Gravity.FILL_HORIZONTAL
    override fun getYOffsetByToastStyle() = 62f.dp2px()

    protected override fun getToastRootView(inflater: LayoutInflater): AutoListenStereoVisionLayout<View> {
        val context = inflater.context

        return ToastWkStyleRootView(this,inflater,context).apply {
            // When dynamicDebug is set, the root view gets a red background.
            if (dynamicDebug) setBackgroundColor(Color.RED)
        }
    }

    open fun getOverrideStereoVision(): Boolean? = null

    /**
     * Final, so subclasses change the content by overriding drawMessage instead.
     */
    final override fun drawToastMessage(message: CharSequence, extra: List<Any?>?) {
        // A root of any other type, or no root, leaves the toast unchanged.
        val rootView = getRootViewByToastStyle() as? AutoListenStereoVisionLayout<View>
        rootView?.updateWithinStereoVision {
            val messageView  = it.findViewById<TextView >(R.id.toast_message)
            val iconView     = it.findViewById<ImageView>(R.id.toast_icon   )
            drawMessage(messageView, message, iconView, extra )
        }
    }

    open fun drawMessage(textView: TextView , message: CharSequence, iconView: ImageView, extra: List<Any?>?) {
        textView.text = message
        // Zero or several ToastType entries give null, which sets image resource 0.
        extra?.filterIsInstance<ToastType>()?.singleOrNull().also {
            iconView.setImageResource(
                when (it) {
                    ToastType.ERROR -> R.mipmap.icon_toast_right_red
                    ToastType.WARN  -> R.mipmap.icon_toast_right_orange
                    ToastType.INFO  -> R.mipmap.icon_toast_right_green
                    else            -> 0
                }
            )
        }
        // The icon is shown only when exactly one ToastType is present.
        iconView.isVisible = extra?.filterIsInstance<ToastType>()?.singleOrNull() != null
    }

    enum class ToastType { ERROR, WARN, INFO }
}
