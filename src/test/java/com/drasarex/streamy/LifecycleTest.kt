/*
 * Robolectric tests for the lifecycle helpers: release callbacks tied to an activity or a
 * fragment, fragment argument delegates, a debounce policy driven by the main looper, a differ
 * that reports increases, a debug flag read from a global setting, logging into logcat, and the
 * activity stack provider. The time-based cases move the main looper clock forward by hand with
 * idleFor, so delayed callbacks fire only inside those calls.
 */
package com.drasarex.streamy

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.drasarex.streamy.internal_common.fragmentArgument
import com.drasarex.streamy.log.XLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {

    @Test
    fun `T12 release runs once when a plain activity is destroyed`() {
        // setup() drives the activity through create, start and resume, so the release is
        // registered on a live activity.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        var released = 0
        "player".releaseWith(controller.get()) { released++ }
        // Pausing and stopping must not trigger the release; only destroy does, and exactly once.
        controller.pause().stop()
        assertEquals(0, released)
        controller.destroy()
        assertEquals(1, released)
    }

    class ArgFragment : Fragment() {
        /**
         * Assigning title stores it in the fragment's arguments under the property name, which the
         * test then reads back with the key "title".
         */
        var title: String by fragmentArgument()
        /**
         * Nothing is ever stored for count, so reading it yields the default 7.
         */
        val count: Int by fragmentArgument(7)
    }

    @Test
    fun `fragment arguments and a release bound to the fragment`() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ArgFragment().apply { title = "标题" }
        assertEquals("标题", fragment.requireArguments().getString("title"))
        assertEquals(7, fragment.count)
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        var released = false
        // The receiver of releaseWith is only the value being released; the callback follows the
        // fragment's lifecycle and has fired once the removal commits.
        Any().releaseWith(fragment) { released = true }
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertTrue(released)
    }

    @Test
    fun `T13 debounce starts, counts progress and ends with the last value after a quiet period`() {
        val calls = ArrayList<String>()
        // With a 100 ms check delay the trace is: notify(1) starts, notify(2) is progress with
        // count 0, and notify(3) after 80 ms is progress with count 1. After 80 more ms only 80 ms
        // have passed since the last notify, so nothing ends. Another 20 ms reach 100 ms of quiet
        // and end with 3, and the next notify starts a new run.
        val policy = object : DelayCompensatePolicy<Int>() {
            override fun checkDelayMillis() = 100L
            override fun onPolicyStart(value: Int) { calls += "start$value" }
            override fun onPolicyProgress(value: Int, repeatCount: Long) { calls += "progress$value/$repeatCount" }
            override fun onPolicyEnd(value: Int) { calls += "end$value" }
        }
        val looper = shadowOf(Looper.getMainLooper())
        policy.notify(1)
        policy.notify(2)
        looper.idleFor(Duration.ofMillis(80))
        policy.notify(3)
        looper.idleFor(Duration.ofMillis(80))
        assertEquals(listOf("start1", "progress2/0", "progress3/1"), calls)
        looper.idleFor(Duration.ofMillis(20))
        policy.notify(4)
        assertEquals(listOf("start1", "progress2/0", "progress3/1", "end3", "start4"), calls)
    }

    @Test
    fun `differ gives the increase since the last value, reset forgets it, tracked task swallows its failure`() {
        val differ = object : IncreasedValueDiffer<Long>() {
            override fun compareDiff(oldValue: Long, newValue: Long) = newValue - oldValue
        }
        // The first value has nothing to compare with, so it yields null; 150 then gives 150 - 100
        // = 50.
        assertNull(differ.putAndGetIncreasedValue(100))
        assertEquals(50L, differ.putAndGetIncreasedValue(150))
        // A null input yields null and leaves 150 stored, so 170 still gives 20.
        assertNull(differ.putAndGetIncreasedValue(null))
        assertEquals(20L, differ.putAndGetIncreasedValue(170))
        // After reset no previous value is kept, so 500 again yields null.
        differ.reset()
        assertNull(differ.putAndGetIncreasedValue(500))

        var ran = false
        // With true as the second argument, run() returns normally even though the block throws
        // after setting ran.
        TrackedRunnable({ ran = true; error("boom") }, true).run()
        assertTrue(ran)
    }

    class Host {
        /**
         * The property is delegated, so each read of debug goes through DynamicDebug; this is why
         * its value can change between reads.
         */
        val debug by DynamicDebug()
    }

    @Test
    fun `T14 dynamic debug follows its global setting, logs reach logcat`() {
        val host = Host()
        assertFalse(host.debug)
        // Writing 1 under this global setting name turns the same host's debug to true, so the
        // delegate rereads the setting instead of keeping its first answer.
        Settings.Global.putInt(
            RuntimeEnvironment.getApplication().contentResolver,
            "com.cysavan.hileia/com.drasarex.streamy.LifecycleTest/com.drasarex.streamy.LifecycleTestHost", 1
        )
        assertTrue(host.debug)

        // Once the logcat handler is registered, an XLogger error reaches ShadowLog with its
        // level, message and throwable intact.
        XLogger.register(AndroidLogcatHandler())
        XLogger.e("T14", "坏了", IllegalStateException("x"))
        val log = ShadowLog.getLogsForTag("T14").single()
        assertEquals(Log.ERROR, log.type)
        assertEquals("坏了", log.msg)
        assertEquals("x", log.throwable.message)
    }

    @Test
    fun `the activity stack keeps the new activity when the one it covers stops`() {
        val provider = Robolectric.setupContentProvider(ActivityStackContentProvider::class.java)
        // The order follows a real switch: the first activity pauses, the second is created and
        // resumed, then the first stops. The stop of the covered activity must not drop the new
        // top entry.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        first.pause()
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        first.stop()
        // The first row's first column holds the class name of the activity now on top.
        val cursor = provider.query(Uri.EMPTY, null, null, null, null)!!
        assertTrue(cursor.moveToFirst())
        assertEquals(FragmentActivity::class.java.name, cursor.getString(0))
    }
}
