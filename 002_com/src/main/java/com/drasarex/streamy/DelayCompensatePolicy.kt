/*
 * Debounces bursts of notify calls. The first call of a burst fires onPolicyStart and later calls
 * fire onPolicyProgress with a running count. Every call caches the value and reposts this
 * Runnable on the main-looper Handler, so run fires onPolicyEnd with the last value once
 * checkDelayMillis passes with no new call. run clears the started flag, so the next notify opens
 * a new burst.
 */
package com.drasarex.streamy

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * @Description:频繁通知的延迟补偿策略:首次通知回调onPolicyStart,后续通知回调onPolicyProgress,
 * 停止通知checkDelayMillis毫秒后以最后一次的值回调onPolicyEnd
 */

abstract class DelayCompensatePolicy<T> : Runnable {
    private val cacheLastedValue: AtomicReference<T?> by lazy { AtomicReference() }
    private val startAtomicState: AtomicBoolean by lazy { AtomicBoolean(false) }
    private val progressAtomicCount: AtomicLong by lazy { AtomicLong(0) }
    private val policyHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    fun notify(value: T) {
        if (!startAtomicState.getAndSet(true)) {
            onPolicyStart(value)
            // The count resets only when a burst starts, so the first progress call reports 0 and
            // the second reports 1.
            progressAtomicCount.set(0)
        } else {
            onPolicyProgress(value, progressAtomicCount.getAndIncrement())
        }
        cacheLastedValue.set(value)
        postDelayEndStateCheck(checkDelayMillis())
    }

    abstract fun checkDelayMillis(): Long


    protected open fun onPolicyStart(value: T) {}
    protected open fun onPolicyProgress(value: T, repeatCount: Long) {}
    protected open fun onPolicyEnd(value: T) {}

    fun postDelayEndStateCheck(millis: Long = 0) {
        // Removing before posting leaves at most one pending check, so each notify pushes the end
        // further out.
        policyHandler.removeCallbacks(this)
        policyHandler.postDelayed(this, millis)
    }


    final override fun run() {
        // 重置开始状态,若策略未开始则不处理
        if (!startAtomicState.getAndSet(false)) return
        // 确保策略结束时对应更新方法的执行
        val value = cacheLastedValue.get() ?: return
        onPolicyEnd(value)
    }

}
