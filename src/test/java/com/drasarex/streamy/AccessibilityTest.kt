/*
 * Tests the accessibility side of the library: a clickable-node analysis over a fake window tree,
 * a service that publishes status bar height, input-method state and top component, and in-app
 * readers that settle a value by comparing several sources. Windows and nodes are built with the
 * companion helpers and shadow setters. The analysis delivers results on a worker thread through a
 * blocking queue, so tests wait with a timeout instead of idling a looper. Every reader is called
 * with false as its last argument.
 */
package com.drasarex.streamy

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.drasarex.streamy.accessibility.AbsAccessibilityServiceCompat
import com.drasarex.streamy.accessibility.process.AbsAccessibilityEventProcess
import com.drasarex.streamy.accessibility.process.AbsClickableNodeAnalysisEventProcess
import com.drasarex.streamy.accessibility.process.annotation.ImmShownStateAnnotationEventProcess.ImmShowStatusAnnotation
import com.drasarex.streamy.accessibility.process.annotation.StatusBarHeightAnnotationEventProcess.StatusBarHeightAnnotation
import com.drasarex.streamy.accessibility.process.annotation.getAccessibilityAnnotationValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccessibilityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A service with no event processes and debug off, so only the base class's own publishing is
     * exercised.
     */
    class Svc : AbsAccessibilityServiceCompat() {
        override fun useDebug() = false
        override fun getAccessibilityEventProcessBy() = emptySet<AbsAccessibilityEventProcess>()
    }

    /**
     * Wraps a node and exposes its text. Children are created as the same type, so the whole tree
     * is wrapped alike.
     */
    class Node(node: AccessibilityNodeInfoCompat, parent: Node?) :
        AbsClickableNodeAnalysisEventProcess.AbsClickalableAnalysisNodeInfo<Node>(node, parent, false) {
        val text get() = sourceNode.text.toString()
        override fun createChildNodeInfoBy(node: AccessibilityNodeInfoCompat, parentNode: Node) = Node(node, parentNode)
    }

    /**
     * The window supplier always yields one application window, id 1, 300x300, rooted at the given
     * node.
     */
    class Clicks(context: Context, root: AccessibilityNodeInfo) :
        AbsClickableNodeAnalysisEventProcess<Node>(context, { listOf(window(1, AccessibilityWindowInfo.TYPE_APPLICATION, Rect(0, 0, 300, 300), root)) }) {
        val rendered = LinkedBlockingQueue<List<Node>>()
        override fun useDebug() = false
        override fun createPotentialableNodeInfoBy(node: AccessibilityNodeInfoCompat, parentNode: Node?) = Node(node, parentNode)
        // Recorded so a test can join the thread that delivered the results.
        var worker: Thread? = null
        // Runs on the analysis thread; put hands the list over to the waiting test thread.
        override fun notifyRenderPotentialNode(nodes: List<Node>) { worker = Thread.currentThread(); rendered.put(nodes) }

        fun analyse(): List<Node> {
            // A content-changed event starts an analysis. poll waits up to 10 s, and !! fails the
            // test if nothing arrived.
            onSystemStandardAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
            return rendered.poll(10, TimeUnit.SECONDS)!!
        }
    }

    companion object {
        /**
         * The window is configured only through its shadow. A root is attached only when one is
         * given, since the system window in the service test has none.
         */
        fun window(id: Int, type: Int, bounds: Rect, root: AccessibilityNodeInfo? = null): AccessibilityWindowInfo =
            AccessibilityWindowInfo.obtain().also {
                shadowOf(it).setId(id)
                shadowOf(it).setType(type)
                shadowOf(it).setBoundsInScreen(bounds)
                root?.let { r -> shadowOf(it).setRoot(r) }
            }

        /**
         * Every node is enabled, visible and in the same package, so only text, bounds and
         * clickability vary between tests. Children are attached in order, which sets sibling
         * order.
         */
        fun node(text: String, bounds: Rect, clickable: Boolean, vararg children: AccessibilityNodeInfo): AccessibilityNodeInfo =
            AccessibilityNodeInfo.obtain().apply {
                setBoundsInScreen(bounds)
                isClickable = clickable
                isEnabled = true
                isVisibleToUser = true
                this.text = text
                packageName = "com.example.top"
                children.forEach { shadowOf(this).addChild(it) }
            }
    }

    @Test
    fun `T6 clickable nodes of the active window are found and clicked`() {
        val ok = node("确定", Rect(10, 10, 100, 50), true)
        val root = node("root", Rect(0, 0, 300, 300), false,
            ok, node("说明", Rect(10, 60, 100, 100), false), node("取消", Rect(110, 10, 200, 50), true))
        val nodes = Clicks(app, root).analyse()
        // The non-clickable "说明" and the root are left out, and the result keeps tree order.
        assertEquals(listOf("确定", "取消"), nodes.map { it.text })
        nodes[0].performClick()
        // Clicking the wrapper performs exactly one ACTION_CLICK on the underlying node.
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).performedActions)
    }

    @Test
    fun `a clickable node mostly covered by a later sibling is dropped, an earlier one does not cover it`() {
        val covered = node("按钮", Rect(10, 10, 100, 100), true)
        // The later sibling (0..200) fully contains the button (10..100), so the button is
        // dropped. With the same sibling placed first, the button comes later, is not covered and
        // is kept.
        assertEquals(emptyList<String>(), Clicks(app,
            node("root", Rect(0, 0, 300, 300), false, covered, node("浮层", Rect(0, 0, 200, 200), false))).analyse())
        val onTop = node("按钮", Rect(10, 10, 100, 100), true)
        assertEquals(listOf("按钮"), Clicks(app,
            node("root", Rect(0, 0, 300, 300), false, node("底图", Rect(0, 0, 200, 200), false), onTop)).analyse().map { it.text })
    }

    @Test
    fun `a destroyed analysis process lets its worker thread end`() {
        val clicks = Clicks(app, node("root", Rect(0, 0, 300, 300), false, node("确定", Rect(10, 10, 100, 50), true)))
        clicks.analyse()
        // After onDestroy the worker is expected to finish. The extra poll drains any result still
        // in flight, and the 5 s join bounds the wait.
        clicks.onDestroy()
        clicks.rendered.poll(10, TimeUnit.SECONDS)
        clicks.worker!!.join(5000)
        assertFalse(clicks.worker!!.isAlive)
    }

    @Test
    fun `T7 T8 the service publishes status bar height, IME state and top component, readers vote on them`() {
        val cr = app.contentResolver
        // These settings list Svc as an enabled accessibility service, and the next step makes its
        // top activity known to the package manager, before any event is sent.
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.cysavan.hileia/${Svc::class.java.name}")
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = "com.cysavan.hileia"; name = "com.cysavan.hileia.TopActivity"
        })
        val controller = Robolectric.buildService(Svc::class.java).create()
        // A 40-pixel system window at the top and an application window below it. The height the
        // service publishes, read back as "40", matches that window's height.
        shadowOf(controller.get()).setWindows(listOf(
            window(1, AccessibilityWindowInfo.TYPE_SYSTEM, Rect(0, 0, 320, 40)),
            window(2, AccessibilityWindowInfo.TYPE_APPLICATION, Rect(0, 40, 320, 470), node("top", Rect(0, 40, 320, 470), false)),
        ))
        // The event names the top activity, which is read back as the activity. The package read
        // back is the root node's "com.example.top", not the event's package.
        controller.get().onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.cysavan.hileia"; className = "com.cysavan.hileia.TopActivity"
        })

        assertEquals("40", app.getAccessibilityAnnotationValue(StatusBarHeightAnnotation::class.java, false))
        assertEquals("false", app.getAccessibilityAnnotationValue(ImmShowStatusAnnotation::class.java, false))
        assertEquals("com.example.top", app.getTopComponentPackage(false))
        assertEquals("com.cysavan.hileia.TopActivity", app.getTopComponentActivity(false))
        // 40 from the service is outvoted by the two system dimension readings
        val systemHeight = app.resources.getDimensionPixelSize(
            app.resources.getIdentifier("status_bar_height", "dimen", "android"))
        assertEquals(systemHeight, app.getStatusBarHeight(false))

        controller.destroy()
        // Once the service is destroyed its published value is gone, so the reader returns null.
        assertNull(app.getAccessibilityAnnotationValue(StatusBarHeightAnnotation::class.java, false))
    }

    /**
     * This test runs at tvdpi density, without a running service.
     */
    @Test
    @Config(qualifiers = "tvdpi")
    fun `readings that tie or are all missing leave the value unknown`() {
        // 24dp at 1.33x is 31.95 px: getDimensionPixelOffset gives 31, getDimensionPixelSize 32
        assertThrows(IllegalStateException::class.java) { app.getStatusBarHeight(false) }
        // no service, no usage stats, no task, no activity; no platform IME value off the known devices
        assertThrows(IllegalStateException::class.java) { app.getTopComponentActivity(false) }
        // No source gives the input-method state here, so this reader throws as well.
        assertThrows(IllegalStateException::class.java) { app.isInputMethodShown(false) }
    }

    @Test
    fun `T8 IME shown comes from the H100 platform setting, screen rect from the display`() {
        // The model string and the registered voice service component put the reader on its device
        // path. There the global setting "ar_soft_inputmethod" set to 1 reports the keyboard as
        // shown.
        ShadowBuild.setModel("HiAR H100")
        shadowOf(app.packageManager).addServiceIfNotPresent(
            ComponentName("com.drasarex.hiarsiri", "com.drasarex.hiarsiri.HiARSiriService"))
        Settings.Global.putInt(app.contentResolver, "ar_soft_inputmethod", 1)
        assertTrue(app.isInputMethodShown(false))
        val dm = app.resources.displayMetrics
        // The screen rect is the full display size from displayMetrics, with its origin at 0,0.
        assertEquals(Rect(0, 0, dm.widthPixels, dm.heightPixels), app.getScreenDisplayRect(false))
    }
}
