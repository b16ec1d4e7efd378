package com.cysavan.publiclib.utils

import android.os.SystemClock
import android.view.View

/**
 * A click listener that lets one click through per [MIN_CLICK_INTERVAL]; taps in between are
 * dropped.
 */
abstract class OnMultiClickListener : View.OnClickListener {

    private var lastClickTime = 0L

    abstract fun onMultiClick(v: View?)

    override fun onClick(v: View?) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime == 0L || now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now
            onMultiClick(v)
        }
    }

    companion object {
        const val MIN_CLICK_INTERVAL = 1000L
    }
}
