/*
 * Checks the callback PermissionKit gives a FragmentActivity. Each answer is kept as a triple of
 * allGranted, granted list and denied list, and idling the main looper lets the kit run its
 * request. A test passes only if exactly one answer arrives.
 */
package com.cysavan.permission

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionKitTest {

    private val answers = mutableListOf<Triple<Boolean, List<String>, List<String>>>()

    private fun request(activity: FragmentActivity, permissions: List<String>) {
        PermissionKit.init(activity).permissions(permissions).request { allGranted, grantedList, deniedList ->
            answers.add(Triple(allGranted, grantedList, deniedList))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun grantedPermissionsAnswerAllGranted() {
        // Granted before the request, so the kit answers without asking the system.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        request(activity, listOf(Manifest.permission.CAMERA))
        assertEquals(listOf(Triple(true, listOf(Manifest.permission.CAMERA), emptyList<String>())), answers)
    }

    @Test
    fun userDenialIsReportedOnceWithTheDeniedList() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        request(activity, listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        // Robolectric records the request instead of showing a dialog. The test answers it with
        // the same request code, granting camera and denying audio.
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf(Triple(false, listOf(Manifest.permission.CAMERA), listOf(Manifest.permission.RECORD_AUDIO))),
            answers
        )
    }
}
