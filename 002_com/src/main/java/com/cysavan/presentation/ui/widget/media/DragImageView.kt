package com.cysavan.presentation.ui.widget.media

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The picture of a SLAM image mark being placed (DragLayout), at most 200dp on its longer side.
 */
class DragImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    init {
        adjustViewBounds = true
        maxWidth = (200 * resources.displayMetrics.density).toInt()
        maxHeight = maxWidth
    }
}
