/*
 * Declares an observer of window changes: listeners can be added or removed, and it picks the
 * best-matched foreground view under a window root.
 */
package com.drasarex.command.collector.windowchange

import android.view.View

/**
 * 窗体变化观察者
 */
interface IWindowChangeObserver {

    fun register(windowChangeListener: WindowChangeListener)

    fun removeRegister(windowChangeListener: WindowChangeListener)

    /**
     * 获取当前前台的最合适的绑定view
     */
    fun getBestMatchedForegroundView(targetWindowRootView: View): View?

    /**
     * 发生了变化的监听器
     */
    fun interface WindowChangeListener {
        /**
         * 当前窗体发生了变化, 无需再告知是哪个窗体了。
         */
        fun onChange()
    }
}
