package com.cysavan.publiclib.utils.permissions

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CompletableDeferred

/**
 * Asks for the permissions through a headless fragment and returns once all are granted; throws
 * [InlineRequestPermissionException] when any is denied.
 */
suspend fun requestPermissionsForResult(activity: FragmentActivity, vararg permissions: String) {
    val receiver = InlinePermissionResult()
    RequestPermissionsAction(activity, RequestPermissionFragment.newInstance(permissions, receiver), receiver)()
    val denied = receiver.await()
    if (denied.isNotEmpty()) throw InlineRequestPermissionException(denied)
}

class InlineRequestPermissionException(val deniedPermissions: List<String>) :
    Exception("permissions denied: $deniedPermissions")

/**
 * Carries the answer from [RequestPermissionFragment] back to the suspended caller.
 */
class InlinePermissionResult {
    /** The fragment's tag in the fragment manager. */
    val TAG = "InlinePermissionResult"

    private val denied = CompletableDeferred<List<String>>()

    internal fun onResult(deniedPermissions: List<String>) {
        denied.complete(deniedPermissions)
    }

    internal suspend fun await(): List<String> = denied.await()
}
