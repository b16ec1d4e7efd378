/*
 * Wraps a lambda as a Runnable that catches and logs any exception it throws and, when isDebug is
 * set, logs the wait before running and the run time, both measured against one timestamp.
 */
package com.drasarex.streamy

import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.concurrent.atomic.AtomicLong

/*
* 使用AtomicLong（原子长整数）来实现了一个简单的Runnable实现，主要目的是跟踪任务的执行时间。
* 通过AtomicLong来实现线程安全和可见性控制, 确保在多线程环境下对共享变量的原子性访问。
*/
open class TrackedRunnable(
    private val futureRunnable: () -> Unit,
   private val isDebug: Boolean
) : Runnable {
    private val trackedTime = AtomicLong(System.currentTimeMillis())

    override fun run() {
        if(isDebug) {
            // getAndSet returns the old stamp and stores now: built at 1000 and run at 1250, this
            // logs 250 and the run time is then measured from 1250.
            XLogger.i("ext_common_jdk2403071700","${this.toStringByVeracityClass()} -> 等待耗时:${System.currentTimeMillis() - trackedTime.getAndSet(System.currentTimeMillis())}")
        }
        runCatching {
            futureRunnable()
        }.onFailure {
            XLogger.e("ext_common_jdk2403071700","${this.toStringByVeracityClass()}#onFailure -> ${it.message}|版本:1.0.5,路径:external_common_jdk,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git",it)
        }
        if(isDebug) {
            XLogger.i("ext_common_jdk2403071700","${this.toStringByVeracityClass()} -> 执行耗时:${System.currentTimeMillis() - trackedTime.getAndSet(System.currentTimeMillis())}")
        }
    }
}
