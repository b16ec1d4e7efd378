/*
 * Gates the pager's touch handling on one flag. When scrollable is false, both touch methods
 * return false without running the ViewPager code, so drags neither turn pages nor get taken from
 * the children.
 */
package com.cysavan.publiclib.widget.viewpager

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be turned off; pages still change through setCurrentItem.
 */
class ControlSlidingViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var scrollable = true

    fun setScrollable(scrollable: Boolean) {
        this.scrollable = scrollable
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = scrollable && super.onTouchEvent(ev)

    /**
     * Not intercepting lets touches go on to the views inside the page.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scrollable && super.onInterceptTouchEvent(ev)
}
