package com.cysavan.presentation.ui.widget.media

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * A card of the mark colour with rounded corners, behind the text of a text mark.
 */
internal fun markCard(color: Int, radius: Float): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius
}

/**
 * The text of a SLAM text mark being placed (DragLayout).
 */
class DragEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    fun setBgColor(bgColor: Int) {
        background = markCard(bgColor, 6 * resources.displayMetrics.density)
    }
}
