/*
 * Checks that the suspending permission request fails with an InlineRequestPermissionException
 * listing the denied permissions. The coroutine starts on the activity's lifecycle scope, and
 * idling the main looper lets the request reach the activity. The test then feeds a denial back by
 * hand and idles again so the coroutine can resume and catch the exception.
 */
package com.cysavan.publiclib

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.cysavan.publiclib.utils.permissions.InlineRequestPermissionException
import com.cysavan.publiclib.utils.permissions.requestPermissionsForResult
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestPermissionsForResultTest {

    @Test
    fun deniedPermissionThrowsWithTheDeniedOnes() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var error: InlineRequestPermissionException? = null
        activity.lifecycleScope.launch {
            try {
                requestPermissionsForResult(activity, Manifest.permission.CAMERA)
            } catch (e: InlineRequestPermissionException) {
                error = e
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow records the last request, so its request code and permissions can be echoed
        // back exactly in the result.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        shadowOf(Looper.getMainLooper()).idle()
        // !! fails the test if the coroutine never resumed with the exception.
        assertEquals(listOf(Manifest.permission.CAMERA), error!!.deniedPermissions)
    }
}
