/*
 * An image button that switches its background between a "record" drawable and a "stop" drawable.
 * Both drawables are resource ids read from the RecordButton styleable attributes. startRecord
 * shows the stop drawable and stopRecord shows the record drawable. An id of 0 means the attribute
 * was not set, and that switch is then skipped. Each switch also sets alpha back to 1 and enables
 * the button.
 */
package com.cysavan.presentation.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.cysavan.hileia.R

class RecordButton : AppCompatImageButton {

    private var recordDrawable:Int = 0
    private var stopDrawable:Int = 0

    /**
     * Goes through the two-argument constructor with null attributes, so no drawable is read and
     * both ids stay 0.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs, defStyleAttr)
    }

    private fun init(attrs: AttributeSet?, defStyleAttr: Int) {
        if(attrs!=null){
            // The TypedArray is recycled in the finally block, so it is released even if reading
            // an attribute throws.
            val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RecordButton, defStyleAttr, /* defStyleRes= */0)
            try {
                // The current value, 0, is passed as the default, so a missing attribute leaves
                // the id unset.
                recordDrawable =
                    a.getResourceId(R.styleable.RecordButton_record_drawable, recordDrawable)
                stopDrawable = a.getResourceId(R.styleable.RecordButton_stop_drawable, stopDrawable)
            } finally {
                a.recycle()
            }
        }
        // A button inflated with a record drawable starts in the record (idle) look.
        if(recordDrawable!=0){
            this.setBackgroundResource(recordDrawable)
            alpha = 1f
            isEnabled = true
        }
    }

    fun startRecord(){
        if(stopDrawable!=0){
            this.setBackgroundResource(stopDrawable)
            alpha = 1f
            isEnabled = true
        }
    }

    fun stopRecord(){
        if(recordDrawable!=0){
            this.setBackgroundResource(recordDrawable)
            alpha = 1f
            isEnabled = true
        }
    }
}
