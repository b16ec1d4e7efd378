package com.cysavan.presentation.listener

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cysavan.publiclib.utils.OnMultiClickListener

/**
 * Taps on the items of [recyclerView], told to [listener] with the item's position; a tap lets one
 * through per [OnMultiClickListener.MIN_CLICK_INTERVAL], as a button's click does.
 */
class RecyclerViewMultiClickListener(
    context: Context,
    private val recyclerView: RecyclerView,
    private val listener: SimpleOnItemClickListener
) : RecyclerView.OnItemTouchListener {

    private val itemClick = object : OnMultiClickListener() {
        override fun onMultiClick(v: View?) = listener.onItemClick(v, recyclerView.getChildAdapterPosition(v!!))
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            itemClick.onClick(recyclerView.findChildViewUnder(e.x, e.y) ?: return false)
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
}
