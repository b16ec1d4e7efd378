/*
 * Runs a Rect-producing block on the main thread: directly when already there, otherwise blocking
 * the calling thread until the main dispatcher finishes it.
 */
package com.drasarex.streamy.external_common

import android.graphics.Rect
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * 获取执行代码块(Lambda)的 [Rect] 执行器
 */
private object RectInScreenExecutor : (() -> Rect) -> Rect {
    override fun invoke(exec: () -> Rect): Rect {
        return when (Looper.getMainLooper() != Looper.myLooper()) {
            true -> runBlocking (Dispatchers.Main) {
                exec.invoke()
            }
            else -> exec.invoke()
        }
    }
}
