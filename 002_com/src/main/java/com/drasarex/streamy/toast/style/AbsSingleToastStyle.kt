/*
 * Builds a single TextView toast from abstract style values and redraws only its text. The view is
 * made lazily on first access and then reused, so every style value is read just once. The
 * Application it needs comes from AbsToastStyle.
 */
package com.drasarex.streamy.toast.style

import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.graphics.drawable.GradientDrawable

abstract class AbsSingleToastStyle : AbsToastStyle() {

    private val messageTextView: TextView by lazy {
        TextView(application).apply {
            id = android.R.id.message
            setTextColor(textColorByToastStyle)
            // Size is given in sp, turned into pixels here and set as px; for example 14sp with a
            // scaled density of 2 gives 28px.
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    textSizeByToastStyle,
                    context.resources.displayMetrics
                )
            )
            val paddingLeft = paddingLeftByToastStyle
            val paddingTop = paddingTopByToastStyle
            val paddingRight = paddingRightByToastStyle
            val paddingBottom = paddingBottomByToastStyle
            val resourcesMetrics = context.resources.displayMetrics
            // Padding values are dp; each is converted and then truncated by toInt, so 7dp at
            // density 1.5 becomes 10.5 and then 10px.
            setPadding(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    paddingLeft.toFloat(),
                    resourcesMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    paddingTop.toFloat(),
                    resourcesMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    paddingRight.toFloat(),
                    resourcesMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    paddingBottom.toFloat(),
                    resourcesMetrics
                ).toInt()
            )
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Rounded background: the fill color plus a corner radius converted from dp to pixels.
            background =
                GradientDrawable().also {
                    it.setColor(backgroundColorByToastStyle)
                    it.setCornerRadius(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            cornerRadiusByToastStyle.toFloat(),
                            resourcesMetrics
                        )
                    )
                }
            // Elevation is only set on API 21 and up, where View.z exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this.z =
                zByToastStyle.toFloat()
            // Zero or a negative value leaves the TextView's default line limit.
            if (maxLinesByToastStyle > 0) this.maxLines = maxLinesByToastStyle
        }
    }

    /**
     * Always the same lazily built view, so every toast shares it.
     */
    override fun getToastRootView(inflater: LayoutInflater): View = messageTextView

    /**
     * extra is not used by this style.
     */
    override fun drawToastMessage(message: CharSequence, extra: List<Any>?) {
        messageTextView.text = message
    }

    /**
     * These style values are read only when the TextView is first built.
     */
    abstract val textColorByToastStyle: Int

    abstract val textSizeByToastStyle: Float

    abstract val zByToastStyle: Int

    abstract val cornerRadiusByToastStyle: Int

    abstract val backgroundColorByToastStyle: Int

    abstract val maxLinesByToastStyle: Int

    abstract val paddingLeftByToastStyle: Int

    abstract val paddingTopByToastStyle: Int

    abstract val paddingRightByToastStyle: Int

    abstract val paddingBottomByToastStyle: Int
}
