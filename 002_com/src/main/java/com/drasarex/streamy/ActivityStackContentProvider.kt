/*
 * Content provider that reports which activity of this process is currently started. onCreate
 * registers an ActivityStackAdapter on the Application. The adapter keeps the most recently
 * started activity until that same activity stops. query turns that into a one-row cursor.
 */
package com.drasarex.streamy

import android.app.Activity
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.utils.UtilsApp

import java.util.concurrent.atomic.AtomicReference

class ActivityStackContentProvider : AbsContentProviderCompat() {

	/**
	 * Created lazily; onCreate is its first use, so the same instance receives callbacks and
	 * answers queries.
	 */
	private val internalActivityStackAdapter by lazy {
		ActivityStackAdapter()
	}

	override fun onCreate(): Boolean {
		// If the Application cannot be obtained the callbacks are never registered, and query
		// returns null from then on.
		UtilsApp.getApplicationByReflect()?.registerActivityLifecycleCallbacks(internalActivityStackAdapter)
		return true
	}

	/**
	 *
	 * > 参数 projection 可以理解为期望返回的投影.
	 *
	 */
	override fun query(
		uri: Uri,
		projection: Array<out String>?,
		selection: String?,
		selectionArgs: Array<out String>?,
		sortOrder: String?
	): Cursor? {
		// All query arguments are ignored. The cursor has one column named after
		// ActivityStackAdapter's simple class name and one row with the activity's class name;
		// with no started activity the result is null.
		return internalActivityStackAdapter
			.currentActivity()
			?.run {
				MatrixCursor(arrayOf(ActivityStackAdapter::class.java.simpleName)).apply {
					newRow().add(componentName.className)
				}
			}
	}

	class ActivityStackAdapter : ActivityLifecycleCallbacksAdapter() {

		/**
		 * An AtomicReference makes the value written by lifecycle callbacks visible to query,
		 * which may run on another thread.
		 */
		private val currentActivityAtomicReference by lazy {
			AtomicReference<Activity?>()
		}

		override fun onActivityStarted(activity: Activity) {
			super.onActivityStarted(activity)
			XLogger.i("inter_common2403071700", "${this.toStringByVeracityClass()}#onActivityStarted -> $activity")
			// Each start overwrites the reference, so the newest started activity wins even before
			// the previous one stops.
			currentActivityAtomicReference.set(activity)
		}

		override fun onActivityStopped(activity: Activity) {
			super.onActivityStopped(activity)
			XLogger.i("inter_common2403071700", "${this.toStringByVeracityClass()}#onActivityStopped -> $activity")
			// Only the stored activity's stop clears the reference; a covered activity stops after
			// the next one started.
			currentActivityAtomicReference.compareAndSet(activity, null)
		}

		fun currentActivity(): Activity? {
			return currentActivityAtomicReference.get()
		}
	}
}
