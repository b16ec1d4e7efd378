/*
 * Ties an object's cleanup to a host's lifecycle. The Fragment and Activity overloads only choose
 * a Lifecycle and delegate to the Lifecycle overload, which registers an observer. On ON_DESTROY
 * that observer runs applyDestruct on the receiver, logs either success or the caught failure, and
 * then unregisters itself. Every overload returns the receiver, so the call can be chained where
 * the object is created.
 */
package com.drasarex.streamy

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.drasarex.streamy.log.XLogger

/**
 * 将泛型 [T] 与对象绑定，并添加生命周期观察者监听，在宿主销毁时执行 [applyDestruct] 。
 */
fun <T> T.releaseWith(fragment: Fragment, applyDestruct: T.() -> Unit) = releaseWith(fragment.lifecycle, applyDestruct)

/**
 * 将泛型 [T] 与对象绑定，并添加生命周期观察者监听，在宿主销毁时执行 [applyDestruct] 。
 * 非 [LifecycleOwner] 的 [Activity] 通过 [LifecycleActivityLifecycleCallbacks] 获取生命周期。
 */
fun <T> T.releaseWith(act: Activity, applyDestruct: T.() -> Unit) = if (act is LifecycleOwner) {
    releaseWith(act.lifecycle, applyDestruct)
} else {
    // Activities that are not a LifecycleOwner get their Lifecycle from a
    // LifecycleActivityLifecycleCallbacks built around this activity.
    releaseWith(LifecycleActivityLifecycleCallbacks(act).getLifecycle(), applyDestruct)
}

/**
 * 将泛型 [T] 与对象绑定，并添加生命周期观察者监听，在宿主销毁时执行 [applyDestruct] 。
 */
fun <T> T.releaseWith(lifecycle: Lifecycle, applyDestruct: T.() -> Unit): T {
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_DESTROY -> {
                    // runCatching stops an exception thrown by applyDestruct from escaping the
                    // lifecycle dispatch, and the failure is only logged.
                    runCatching {
                        applyDestruct.invoke(this@releaseWith)
                        XLogger.i(
                            "inter_common2403071700",
                            "${LifecycleActivityLifecycleCallbacks::class.java.simpleName} -> 监听到宿主销毁，同步销毁对象引用:${this@releaseWith}",
                        )
                    }.onFailure {
                        XLogger.e(
                            "inter_common2403071700",
                            "${LifecycleActivityLifecycleCallbacks::class.java.simpleName} -> applyDestruct:${this@releaseWith}|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev.user/StreamyDevKits.git",
                            it,
                        )
                    }
                    // Removal runs whether applyDestruct succeeded or failed, so this observer
                    // gets no further events.
                    lifecycle.removeObserver(this)
                }

                else -> {}
            }
        }

    })
    return this
}
