package com.cysavan.publiclib.bgstart.impl

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.cysavan.publiclib.bgstart.api.PermissionListener
import com.cysavan.publiclib.bgstart.utils.Miui
import java.util.concurrent.atomic.AtomicInteger

/**
 * Starting activities from the background. MIUI guards it with its own app-op ("display pop-up
 * windows while running in the background"); other systems need nothing beyond the float
 * permission the caller checks itself.
 */
class BgStart private constructor() {

    /**
     * On MIUI the app-op must be allowed; elsewhere there is nothing to hold.
     */
    fun hasBgStartPermission(activity: Activity): Boolean {
        if (!Miui.isMIUI()) return true
        val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = kotlin.runCatching {
            AppOpsManager::class.java.getMethod(
                "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java
            ).invoke(appOps, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), activity.packageName) as Int
        }.getOrDefault(AppOpsManager.MODE_ALLOWED)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Opens the vendor's permission editor when the device's brand is one of [brands] and the
     * permission is missing, and reports the state found on return: granted or denied. Granted
     * at once when nothing is to be asked; cancel when the editor cannot be opened.
     */
    fun requestStartPermission(activity: Activity, listener: PermissionListener, brands: Array<String>) {
        val brandMatches = brands.any { it.equals(Build.BRAND, true) || it.equals(Build.MANUFACTURER, true) }
        if (!brandMatches || hasBgStartPermission(activity)) {
            listener.onGranted()
            return
        }
        val registry = (activity as? ComponentActivity)?.activityResultRegistry
        if (registry == null) {
            listener.cancel()
            return
        }
        val editor = Intent("miui.intent.action.APP_PERM_EDITOR")
            .putExtra("extra_pkgname", activity.packageName)
        if (editor.resolveActivity(activity.packageManager) == null) {
            listener.cancel()
            return
        }
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = registry.register("BgStart#" + nextKey.getAndIncrement(),
            ActivityResultContracts.StartActivityForResult()) {
            launcher.unregister()
            if (hasBgStartPermission(activity)) listener.onGranted() else listener.onDenied()
        }
        launcher.launch(editor)
    }

    fun startActivity(activity: Activity, intent: Intent, tag: String) {
        Log.i(TAG, "startActivity $tag, bg permission: ${hasBgStartPermission(activity)}")
        activity.startActivity(intent)
    }

    companion object {
        private const val TAG = "BgStart"

        /** MIUI's app-op for starting activities from the background. */
        private const val OP_BACKGROUND_START_ACTIVITY = 10021

        private val nextKey = AtomicInteger()
        private val instance = BgStart()

        @JvmStatic
        fun getInstance(): BgStart = instance
    }
}
