/*
 * A ConstraintLayout that reports every press and enable change to a QMUIAlphaViewHelper. Each
 * constructor turns on both the press and the disable options of that helper. Calls go through one
 * getter, which creates the helper the first time it is needed.
 */
package com.cysavan.presentation.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.cysavan.presentation.utils.QMUIAlphaViewHelper

class HiAlphaConstraintLayout : ConstraintLayout  {
    private var mAlphaViewHelper: QMUIAlphaViewHelper? = null

    /**
     * Creates the helper on the first call and reuses it afterwards. Every member goes through
     * this getter and never reads the field directly.
     */
    private fun getAlphaViewHelper(): QMUIAlphaViewHelper {
        if (mAlphaViewHelper == null) {
            mAlphaViewHelper = QMUIAlphaViewHelper(this)
        }
        return mAlphaViewHelper!!
    }

    /**
     * The `!!` throws a NullPointerException when the context is null, so a context must always be
     * passed in, although the parameter type is nullable.
     */
    constructor(context: Context?) : super(context!!) {
        setChangeAlphaWhenPress(true)
        setChangeAlphaWhenDisable(true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        setChangeAlphaWhenPress(true)
        setChangeAlphaWhenDisable(true)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!,
        attrs,
        defStyleAttr
    ) {
        setChangeAlphaWhenPress(true)
        setChangeAlphaWhenDisable(true)
    }


    /**
     * The view's own pressed state is updated first, and only then is the helper told the new
     * value.
     */
    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        getAlphaViewHelper().onPressedChanged(this, pressed)
    }

    /**
     * Same order as setPressed: the enabled state is stored by the superclass before the helper is
     * told about it.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        getAlphaViewHelper().onEnabledChanged(this, enabled)
    }

    fun setChangeAlphaWhenPress(changeAlphaWhenPress: Boolean) {
        getAlphaViewHelper().setChangeAlphaWhenPress(changeAlphaWhenPress)
    }

    fun setChangeAlphaWhenDisable(changeAlphaWhenDisable: Boolean) {
        getAlphaViewHelper().setChangeAlphaWhenDisable(changeAlphaWhenDisable)
    }
}
