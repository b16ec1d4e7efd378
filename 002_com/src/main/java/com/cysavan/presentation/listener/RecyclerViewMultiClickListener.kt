package com.cysavan.presentation.listener

import android.content.Context
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Taps on the items of [recyclerView], told to [listener] with the item's position; a second tap
 * within [MIN_CLICK_INTERVAL] of the last one is dropped.
 */
class RecyclerViewMultiClickListener(
    context: Context,
    private val recyclerView: RecyclerView,
    private val listener: SimpleOnItemClickListener
) : RecyclerView.OnItemTouchListener {

    private var lastClickTime = 0L

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return false
            val now = SystemClock.elapsedRealtime()
            if (lastClickTime != 0L && now - lastClickTime < MIN_CLICK_INTERVAL) return true
            lastClickTime = now
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child))
            return true
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(e)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    open class SimpleOnItemClickListener {
        open fun onItemClick(view: View?, position: Int) {}
    }

    companion object {
        const val MIN_CLICK_INTERVAL = 1000L
    }
}
