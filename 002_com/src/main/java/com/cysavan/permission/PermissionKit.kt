package com.cysavan.permission

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runtime permissions: `PermissionKit.init(activity).permissions(list).request { allGranted,
 * grantedList, deniedList -> }` asks through the activity's result registry (so it may be called
 * at any point of the activity's life) and calls back once with the answer, on the main thread.
 * Permissions already granted are answered without a dialog.
 */
class PermissionKit private constructor(private val activity: FragmentActivity) {

    private var permissions: List<String> = emptyList()

    fun permissions(list: List<String>): PermissionKit {
        permissions = list.toList()
        return this
    }

    fun request(callback: (allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) -> Unit) {
        val asked = permissions
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "PermissionKit#" + nextKey.getAndIncrement(), ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher.unregister()
            val (granted, denied) = asked.partition { result[it] == true }
            callback(denied.isEmpty(), granted, denied)
        }
        launcher.launch(asked.toTypedArray())
    }

    companion object {
        private val nextKey = AtomicInteger()

        @JvmStatic
        fun init(activity: FragmentActivity): PermissionKit = PermissionKit(activity)
    }
}
