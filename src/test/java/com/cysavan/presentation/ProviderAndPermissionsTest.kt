/*
 * Covers three pieces of platform glue under Robolectric: the content provider that answers which
 * screen is on top, the overlay permission flow that runs before a call rings, and
 * PermissionUtil's request and result callbacks. Each test first sets system state through
 * Robolectric shadows, such as the overlay setting, the manufacturer, an app-op mode, a resolvable
 * intent, a denied permission or the rationale flag. It then reads the intents the host activity
 * started, or the callbacks the util called. nextStartedActivity removes each intent it returns,
 * so each call moves on to a further started intent.
 */
package com.cysavan.presentation

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Process
import android.provider.Settings
import com.cysavan.presentation.navigation.DefaultEngine
import com.cysavan.presentation.permission.DefaultFloatPermission
import com.cysavan.presentation.scanner.ScannerActivity
import com.cysavan.presentation.utils.PermissionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings

/** The activity-stack provider other apps ask, the overlay permission a call needs, the runtime permission helper. */
@RunWith(RobolectricTestRunner::class)
class ProviderAndPermissionsTest : AppScreenTestBase() {

    private val overlay = Settings.ACTION_MANAGE_OVERLAY_PERMISSION

    @Test
    fun activityStackProviderAnswersTheStartedScreenUntilItStops() {
        // The provider's authority and "top" path; the query answers with a row whose first column
        // is the name of the screen on top, or null when none is.
        val uri = Uri.parse("content://com.cysavan.hileia.streamy.activitystack/top")
        // Reads the first column of the first row; the use block closes the cursor, and a null
        // cursor yields null.
        val top = { app.contentResolver.query(uri, null, null, null, null)?.use { it.moveToFirst(); it.getString(0) } }
        // Robolectric creates the provider on first use, a device with the process: before any screen
        top()
        DefaultEngine.getInstance().navigationToQRCode(host)
        opened(ScannerActivity::class.java)
        assertEquals(ScannerActivity::class.java.name, top())
        // Once the scanner is paused and stopped, the provider no longer reports it, so only a
        // started screen counts as on top.
        screens.last().pause().stop()
        assertNull(top())
    }

    @Test
    fun anIncomingCallAsksForTheOverlayPermissionAndRings() {
        // With overlays refused, an incoming call must first send the user to the overlay settings
        // page.
        ShadowSettings.setCanDrawOverlays(false)
        // the latest first: the ringing screen, then the settings page asked just before it
        ringing()
        val asked = shadowOf(host).nextStartedActivity
        // The settings intent targets this app through a "package:" URI holding its package name.
        assertEquals(listOf(overlay, "package:${app.packageName}"), listOf(asked.action, asked.dataString))
    }

    @Test
    fun onMiuiTheBackgroundStartIsAskedFirstThenTheOverlay() {
        // Sets the manufacturer, marks app-op 10021 as ignored for this uid, and registers an
        // activity for the editor intent so the permission helper has something to start.
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowSettings.setCanDrawOverlays(false)
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        appOps.setMode(10021, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val editor = Intent("miui.intent.action.APP_PERM_EDITOR")
        shadowOf(app.packageManager).addResolveInfoForIntent(editor, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.miui.securitycenter"; name = "PermissionsEditor" }
        })
        DefaultFloatPermission.getInstance().checkPermission(host)
        val editorAsked = shadowOf(host).nextStartedActivity
        assertEquals(app.packageName, editorAsked.getStringExtra("extra_pkgname"))
        // Only the editor page is started for now, carrying this package name; the overlay page
        // must wait until it returns.
        assertNull(shadowOf(host).peekNextStartedActivity())
        // the user allows it in the vendor's editor and comes back
        appOps.setMode(10021, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // Returning a result to the host resumes the flow; with the op now allowed, the next page
        // asked for is the overlay settings.
        shadowOf(host).receiveResult(editorAsked, Activity.RESULT_OK, null)
        assertEquals(overlay, shadowOf(host).nextStartedActivity.action)
    }

    @Test
    fun permissionUtilAsksForTheMissingPermissionsAndReportsTheAnswer() {
        val heard = mutableListOf<String>()
        val callback = object : PermissionUtil.PermissionResultCallBack {
            override fun showRationaleForPermission() { heard += "rationale" }
            override fun onPermissionGranted() { heard += "granted" }
            override fun showNeverAskForPermission(permissions: Array<String>) { heard += "never ${permissions.toList()}" }
            override fun showDeniedForPermission(permissions: Array<String>) { heard += "denied ${permissions.toList()}" }
        }
        // Request codes 3 and 7 mark the camera check and the push check; results are later fed
        // back by these codes.
        PermissionUtil.checkPermissions(host, PermissionUtil.cameraPermission, 3, callback)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        PermissionUtil.checkPermissions(host, PermissionUtil.pushPermission, 7, callback)
        PermissionUtil.requestPermissions(host)
        val request = shadowOf(host).lastRequestedPermission
        // Only RECORD_AUDIO is denied, so the single request made after both checks asks for that
        // permission alone.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // a first denial may be asked again; one with "don't ask again" may not; an interrupted request grants nothing
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        PermissionUtil.onRequestPermissionResult(7, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        PermissionUtil.onRequestPermissionResult(3, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        PermissionUtil.onRequestPermissionResult(7, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        PermissionUtil.onRequestPermissionResult(7, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        PermissionUtil.onRequestPermissionResult(7, arrayOf(), intArrayOf())
        val audio = Manifest.permission.RECORD_AUDIO
        // Rationale and denial both carry the denied permission; after the rationale flag is
        // cleared, a denial counts as never-ask, and the empty result adds nothing to the list.
        assertEquals(listOf("granted", "rationale", "denied [$audio]", "granted", "never [$audio]"), heard)
        // the user is sent to the app's settings page
        PermissionUtil.skipAppIfo(host)
        // The helper opens the app details settings page for this package.
        val settings = shadowOf(host).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${app.packageName}"),
            listOf(settings.action, settings.dataString))
    }
}
