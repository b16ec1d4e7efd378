/*
 * Robolectric tests for the toast queue and its styles. ToastUtils shows queued messages one after
 * another through the main looper, so drain moves simulated time forward in 50 ms steps and
 * records each newly shown message with its start time. The queue rules under test are skipping a
 * pending equal message, dropping blank text, a three-message limit and a longer display for long
 * text. The style tests draw messages straight into style views without showing a toast.
 */
package com.drasarex.streamy

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.cysavan.hileia.R
import com.drasarex.streamy.toast.ToastUtils
import com.drasarex.streamy.toast.compat.SafeToastCompat
import com.drasarex.streamy.toast.style.impl.ToastAliPayStyle
import com.drasarex.streamy.toast.style.impl.ToastBlackStyle
import com.drasarex.streamy.toast.style.impl.ToastH100Style
import com.drasarex.streamy.toast.style.impl.ToastQQStyle
import com.drasarex.streamy.toast.style.impl.ToastWhiteStyle
import com.drasarex.streamy.toast.style.impl.ToastWkStyle
import com.drasarex.streamy.widget.AutoListenStereoVisionLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToastTest {

    /** The style is picked once per JVM by the device model, so every test sets the model first. */
    @Before
    fun model() = ShadowBuild.setModel("HiAR H100")

    /** Runs the main looper until the queue is empty; returns the texts shown with their start times. */
    private fun drain(): List<Pair<String, Long>> {
        val shown = ArrayList<Pair<String, Long>>()
        val start = SystemClock.uptimeMillis()
        // 400 steps of 50 ms cover 20 s of simulated time. Only the latest toast is read in each
        // step, so this assumes at most one new toast per step.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (ShadowToast.shownToastCount() > shown.size) {
                val text = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_message).text
                shown += text.toString() to SystemClock.uptimeMillis() - start
            }
        }
        return shown
    }

    @Test
    fun `T1 show puts the message in the H100 toast with its level icon`() {
        ToastUtils.show("你好", ToastH100Style.ToastType.WARN)
        assertEquals(listOf("你好"), drain().map { it.first })
        // A single level type keeps the icon visible.
        val icon = ShadowToast.getLatestToast().view!!.findViewById<ImageView>(R.id.toast_icon)
        assertEquals(View.VISIBLE, icon.visibility)
    }

    @Test
    fun `queue skips a pending equal message and blank text`() {
        ToastUtils.show("a")
        // Blank text is dropped, and the second "a" equals the one still pending, so only a and b
        // are shown.
        ToastUtils.show("   ")
        ToastUtils.show("a")
        ToastUtils.show("b")
        assertEquals(listOf("a", "b"), drain().map { it.first })
    }

    @Test
    fun `queue holds three messages and drops the oldest`() {
        // All four are queued before the looper runs, and the fourth pushes out the oldest, "1".
        listOf("1", "2", "3", "4").forEach { ToastUtils.show(it) }
        assertEquals(listOf("2", "3", "4"), drain().map { it.first })
    }

    @Test
    fun `a toast queued while the queue is full and one is on screen is still shown`() {
        ToastUtils.show("1")
        // After 400 ms "1" is already on screen, so it no longer counts against the three-message
        // queue, and 2, 3 and 4 all fit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        listOf("2", "3", "4").forEach { ToastUtils.show(it) }
        assertEquals(listOf("1", "2", "3", "4"), drain().map { it.first })
    }

    @Test
    fun `safe toast handler swallows a bad window token`() {
        val toast = SafeToastCompat(RuntimeEnvironment.getApplication(), ToastBlackStyle())
        val failing = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) = throw WindowManager.BadTokenException("token gone")
        }
        // SafeHandler wraps the failing handler; the test passes only if the BadTokenException
        // does not escape idle().
        toast.SafeHandler(failing).sendEmptyMessage(0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `text over 20 characters stays 3,5 s instead of 2 s`() {
        ToastUtils.show("x".repeat(21))
        ToastUtils.show("y")
        ToastUtils.show("z")
        val times = drain().map { it.second }
        // Gaps run from one start time to the next, so each includes the display time plus the
        // pause before the next toast: about 3800 ms after the 21-character text and 2300 ms after
        // a short one, each within 50 ms.
        assertEquals(3800.0, (times[1] - times[0]).toDouble(), 50.0)
        assertEquals(2300.0, (times[2] - times[1]).toDouble(), 50.0)
    }

    @Test
    fun `T2 single TextView style and stereo Wk style draw the message`() {
        val black = ToastBlackStyle()
        black.drawToastMessage("黑", null)
        // For this style the root view is the TextView itself, limited to three lines.
        val tv = black.rootViewByToastStyle as TextView
        assertEquals("黑", tv.text.toString())
        assertEquals(3, tv.maxLines)
        assertEquals(0xEEFFFFFF.toInt(), tv.currentTextColor)
        // the other single TextView styles parse their colours the same way
        listOf(ToastWhiteStyle(RuntimeEnvironment.getApplication()), ToastQQStyle(), ToastAliPayStyle())
            .forEach { assertTrue(it.rootViewByToastStyle is TextView) }

        val wk = ToastWkStyle(RuntimeEnvironment.getApplication())
        wk.drawToastMessage("悟空", listOf(ToastWkStyle.ToastType.ERROR))
        @Suppress("UNCHECKED_CAST")
        val eyes = (wk.rootViewByToastStyle as AutoListenStereoVisionLayout<View>).updateWithinStereoVision { it }
        assertEquals(2, eyes.size)
        eyes.forEach {
            assertEquals("悟空", it.findViewById<TextView>(R.id.toast_message).text.toString())
            // Both copies get the same text and show the icon, since only one level was given.
            assertEquals(View.VISIBLE, it.findViewById<ImageView>(R.id.toast_icon).visibility)
        }
        // two levels are no single level: the icon is hidden
        wk.drawToastMessage("悟空", listOf(ToastWkStyle.ToastType.ERROR, ToastWkStyle.ToastType.INFO))
        assertEquals(View.GONE, eyes[0].findViewById<ImageView>(R.id.toast_icon).visibility)
    }
}
