package com.cysavan.publiclib.base

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The stack of live activities, kept from the Application's activity lifecycle callbacks: an
 * activity is pushed when created and removed when destroyed.
 */
class AppManager private constructor() {

    private val activityStack = ArrayList<Activity>()

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            activityStack.add(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            activityStack.remove(activity)
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /**
     * Called once by the Application, when the process starts with no activity; activities created
     * before this are not tracked.
     */
    fun register(application: Application) {
        activityStack.clear()
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    /**
     * The newest activity of exactly this class, or null when none is in the stack.
     */
    fun isActivityExistsInStack(cls: Class<out Activity>): Activity? =
        activityStack.lastOrNull { it.javaClass == cls }

    /**
     * The newest live activity, the one the user sees; null when none is alive.
     */
    fun currentActivity(): Activity? = activityStack.lastOrNull { isActivityAlive(it) }

    /**
     * True while the activity is in the stack and neither finishing nor destroyed.
     */
    fun isActivityAlive(activity: Activity): Boolean =
        activityStack.contains(activity) && !activity.isFinishing && !activity.isDestroyed

    companion object {
        private val instance = AppManager()

        @JvmStatic
        fun getAppManager(): AppManager = instance
    }
}
