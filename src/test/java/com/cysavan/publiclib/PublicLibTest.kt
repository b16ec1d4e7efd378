/*
 * Exercises several public-library helpers against the test Application: the keyed LiveData bus,
 * the settings preferences, the activity stack manager, URL scheme resolution, interval formatting
 * and image saving. Each test builds its own state through the framework shadows and asserts only
 * on returned values or visible side effects. The bus and the app manager are process-wide
 * singletons, so a test that touches them undoes what it added, as the bus test does by removing
 * its observer.
 */
package com.cysavan.publiclib

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.cysavan.publiclib.base.AppManager
import com.cysavan.publiclib.livedatabus.LiveDataBus
import com.cysavan.publiclib.storage.SettingShared
import com.cysavan.publiclib.utils.DeviceUtil
import com.cysavan.publiclib.utils.TimeUtils
import com.cysavan.publiclib.utils.image.ImageUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PublicLibTest {

    /**
     * A getter rather than a stored value, so each access reads the Application of the environment
     * the current test runs in.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun liveDataBusDeliversPostedValueToObserverOfKey() {
        val received = mutableListOf<String>()
        val observer = Observer<String> { received.add(it) }
        LiveDataBus.get("channel_progress_notify").observeForever(observer)
        LiveDataBus.get("channel_progress_notify").postValue("50%")
        // postValue hands the value to the main looper; without idling it, the observer list would
        // still be empty at the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // The test relies on get returning the same channel for the same key across calls.
        // Removing the forever-observer keeps later posts on this key from reaching it.
        LiveDataBus.get("channel_progress_notify").removeObserver(observer)
        assertEquals(listOf("50%"), received)
    }

    @Test
    fun settingSharedReadsStoredValueElseDefault() {
        // Nothing is stored yet, so the defaults are expected: 1 for the resolution and true for
        // hardware encoding.
        assertEquals(1, SettingShared.getCallResolution(app))
        assertTrue(SettingShared.isEnableHardwareEncode(app))
        // commit writes synchronously, so the reads that follow see 2 and false at once.
        app.getSharedPreferences(SettingShared.NAME, Context.MODE_PRIVATE).edit()
            .putInt(SettingShared.KEY_CALL_RESOLUTION, 2).putBoolean(SettingShared.KEY_HARDWARE_ENCODE, false).commit()
        assertEquals(2, SettingShared.getCallResolution(app))
        assertFalse(SettingShared.isEnableHardwareEncode(app))
    }

    @Test
    fun appManagerTracksActivitiesFromCreateToDestroy() {
        // Registration comes before the activity is built, so the manager sees its creation.
        AppManager.getAppManager().register(app)
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        assertSame(activity, AppManager.getAppManager().isActivityExistsInStack(FragmentActivity::class.java))
        assertTrue(AppManager.getAppManager().isActivityAlive(activity))
        // finish alone is expected to make the activity not alive while it is still in the stack.
        // Only destroy removes it, as the null lookup afterwards shows.
        activity.finish()
        assertFalse(AppManager.getAppManager().isActivityAlive(activity))
        controller.destroy()
        assertNull(AppManager.getAppManager().isActivityExistsInStack(FragmentActivity::class.java))
    }

    @Test
    fun schemeValidOnlyForUrlsThisAppOpens() {
        val component = ComponentName(app, "com.cysavan.hileia.SchemeTarget")
        val pm = shadowOf(app.packageManager)
        // An activity with a VIEW filter for the test scheme makes URLs of that scheme resolvable.
        // The second URL uses a scheme that no activity claims, so it is rejected.
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("hileia")
        })
        assertTrue(DeviceUtil.schemeValid(app, "hileia://open?action=record"))
        assertFalse(DeviceUtil.schemeValid(app, "other://open?action=record"))
    }

    @Test
    fun intervalIsTimeSinceStartAsHoursMinutesSeconds() {
        // 10:01:05 minus 09:00:00 is 1 h 1 min 5 s, padded to 01:01:05. A null start time gives
        // 00:00:00.
        assertEquals("01:01:05", TimeUtils.getIntervalTime("2024-05-01 10:01:05", "2024-05-01 09:00:00"))
        assertEquals("00:00:00", TimeUtils.getIntervalTime("2024-05-01 10:01:05", null))
    }

    @Test
    fun saveImageWritesPngIntoDirAndEmitsItsPath() {
        val dir = File(app.cacheDir, "board").path
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
        // blockingFirst waits for the first emitted path, so the file exists when it is checked.
        // Decoding it back confirms that the 8x6 size survived the PNG write.
        val path = ImageUtils.observableSaveImage(app, dir, bitmap, false).blockingFirst()
        assertEquals(dir, File(path).parent)
        assertTrue(path.endsWith(".png"))
        val decoded = BitmapFactory.decodeFile(path)
        assertEquals(8, decoded.width)
        assertEquals(6, decoded.height)
    }
}
