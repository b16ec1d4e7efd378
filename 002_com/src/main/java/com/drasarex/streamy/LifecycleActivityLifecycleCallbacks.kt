/*
 * Turns the application-wide activity callbacks for one activity into a LifecycleRegistry, so that
 * activity can be observed as a LifecycleOwner. Construction registers with the application at
 * once. Each callback drops other activities, calls the adapter, then pushes the matching event.
 * On the target's destruction it emits ON_DESTROY and unregisters itself, so an instance tracks a
 * single activity lifetime.
 */
package com.drasarex.streamy

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

internal class LifecycleActivityLifecycleCallbacks(
    private val targetActivity: Activity
) : ActivityLifecycleCallbacksAdapter(), LifecycleOwner {
    init {
        targetActivity.application.registerActivityLifecycleCallbacks(this)
    }

    private val mRegistry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle {
        return mRegistry
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The application sends callbacks for every activity, so events from any activity other
        // than the target are discarded before the registry sees them.
        if (activity != targetActivity) return
        super.onActivityCreated(activity, savedInstanceState)
        mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }


    override fun onActivityStarted(activity: Activity) {
        if (activity != targetActivity) return
        super.onActivityStarted(activity)
        mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity != targetActivity) return
        super.onActivityResumed(activity)
        mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity != targetActivity) return
            super.onActivityPaused(activity)
        mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity != targetActivity) return
        super.onActivityStopped(activity)
        mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }


    override fun onActivityDestroyed(activity: Activity) {
        if (activity != targetActivity) return
        super.onActivityDestroyed(activity)
        mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // After unregistering, no more callbacks arrive, and the registry stays at its final
        // destroyed state.
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> 移除[${targetActivity}]生命周期监控")
        targetActivity.application.unregisterActivityLifecycleCallbacks(this)
    }
}
