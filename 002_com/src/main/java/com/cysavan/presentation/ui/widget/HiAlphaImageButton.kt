package com.cysavan.presentation.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.cysavan.presentation.utils.QMUIAlphaViewHelper

/**
 * An image button that dims while pressed or disabled, like [HiAlphaConstraintLayout].
 */
class HiAlphaImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.imageButtonStyle
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    private var mAlphaViewHelper: QMUIAlphaViewHelper? = null

    private fun getAlphaViewHelper(): QMUIAlphaViewHelper =
        mAlphaViewHelper ?: QMUIAlphaViewHelper(this).also { mAlphaViewHelper = it }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        getAlphaViewHelper().onPressedChanged(this, pressed)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        getAlphaViewHelper().onEnabledChanged(this, enabled)
    }
}
