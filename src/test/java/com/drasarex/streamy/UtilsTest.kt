/*
 * Robolectric tests for general utilities: a singleton delegate, reflective field reading,
 * constructor picking and class naming, system properties, and URI conversion for resources, files
 * and assets. They also cover waiting for a bound service binder, device state checks, receiver
 * registration and a recycler adapter base. Code that suspends until a main-looper callback runs
 * on another thread, either through offMain, which polls a future while idling the looper, or
 * inline where the test must act between the start and the result.
 */
package com.drasarex.streamy

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Binder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cysavan.hileia.R
import com.drasarex.streamy.adapter.AbsBaseRecyclerAdapter
import com.drasarex.streamy.adapter.RecyclerViewHolder
import com.drasarex.streamy.external_common.UtilsSystemProperties
import com.drasarex.streamy.external_common.getCurrentActivityByReflect
import com.drasarex.streamy.external_common.uriByFile
import com.drasarex.streamy.external_common.uriByResourceId
import com.drasarex.streamy.external_common.uriToAssets
import com.drasarex.streamy.external_common.uriToFile
import com.drasarex.streamy.external_common.uriToResourceId
import com.drasarex.streamy.external_common.waitServiceBinderInterfaceStub
import com.drasarex.streamy.external_common_jdk.depthListChilds
import com.drasarex.streamy.external_common_jdk.depthParent
import com.drasarex.streamy.external_common_jdk.fetchChildElements
import com.drasarex.streamy.external_common_jdk.generateWithinAutoConstructor
import com.drasarex.streamy.external_common_jdk.getFieldValueByReflect
import com.drasarex.streamy.external_common_jdk.listFields
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.internal_common.isAccessibilitySettingsSupport
import com.drasarex.streamy.internal_common.isNotificationEnabled
import com.drasarex.streamy.internal_common.isScreenLocked
import com.drasarex.streamy.internal_common.isScreenOff
import com.drasarex.streamy.internal_common.registerByContext
import com.drasarex.streamy.internal_common.suspendCoroutineWithTimeout
import com.drasarex.streamy.utils.UtilsApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The test thread is the main thread, so blocking it would starve the callbacks the block
     * waits for. The block therefore runs on a pool thread while the looper is idled every 5 ms
     * until the future is done.
     */
    private fun <T> offMain(block: suspend () -> T): T {
        val future = CompletableFuture.supplyAsync { runBlocking { block() } }
        while (!future.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return future.get()
    }

    class Engine
    class NoDefault(val id: Int)
    class Holder {
        /**
         * Engine has a no-argument constructor the delegate can use; NoDefault only has one that
         * takes an id.
         */
        val engine: Engine? by SingletonDelegate()
        val other: NoDefault? by SingletonDelegate()
    }

    /**
     * secret is private with no getter, so the tests can read it only by reflection; the Int
     * constructor stores "#" plus the id and leaves nothing null.
     */
    open class Sample(private val secret: String, val nothing: String?) {
        constructor(id: Int) : this("#$id", null)
        companion object {
            // @JvmField makes shared a static field of Sample itself, next to the static Companion
            // field.
            @JvmField val shared = "共享"
        }
    }

    @Test
    fun `T15 singletons, reflective reads and object construction`() {
        assertNotNull(Holder().engine)
        // Separate Holder instances return the same Engine, so the instance is shared across
        // holders.
        assertSame(Holder().engine, Holder().engine)
        // The reflective application lookup returns the Robolectric application.
        assertSame(app, UtilsApp.getApplicationByReflect())

        // These arguments pick the two-parameter primary constructor, with null filling the
        // nullable second parameter.
        val sample = Sample::class.java.generateWithinAutoConstructor("秘密", null) as Sample
        assertEquals("秘密", sample.getFieldValueByReflect<String>("secret", false))
        // The string of an anonymous subclass starts with Sample@, so the name comes from the
        // named superclass rather than the anonymous class.
        assertTrue((object : Sample(1) {}).toStringByVeracityClass().startsWith("Sample@"))

        // Reading the property back gives the value just set, not the default "0".
        UtilsSystemProperties.setProperty("debug.streamy.test", "1")
        assertEquals("1", UtilsSystemProperties.getProperty("debug.streamy.test", "0"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // After setup, the new activity is the one the reflective lookup reports as current.
        assertSame(activity, app.getCurrentActivityByReflect())
    }

    @Test
    fun `singleton without a no-arg constructor is null, listFields keeps statics apart and drops nulls`() {
        // NoDefault has no no-argument constructor, so the delegate yields null instead of
        // throwing.
        assertNull(Holder().other)
        val sample = Sample("秘密", null)
        // On an instance only non-null instance fields are listed; nothing is null and is dropped,
        // which leaves secret.
        assertEquals(listOf("secret"), sample.listFields { true }.keys.map { it.name })
        // On the class only static fields are listed: the JvmField shared and the Companion
        // reference.
        assertEquals(setOf("shared", "Companion"), Sample::class.java.listFields { true }.keys.map { it.name }.toSet())
        assertNull(sample.getFieldValueByReflect<String>("missing", false))
        // two public constructors take one argument: only the Int one fits 5
        assertEquals("#5", (Sample::class.java.generateWithinAutoConstructor(5) as Sample).getFieldValueByReflect<String>("secret", false))
        // A Long fits neither the Int nor the String constructor, so construction throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { Sample::class.java.generateWithinAutoConstructor(5L) }
    }

    @Test
    fun `tree helpers walk depth first and stop at the asked depth`() {
        val children = mapOf("a" to listOf("b", "c"), "b" to listOf("d", "e"), "c" to listOf("f"))
        val parents = mapOf("b" to "a", "c" to "a", "d" to "b", "e" to "b", "f" to "c")
        val visited = ArrayList<String>()
        "a".fetchChildElements { depth, node -> visited += "$depth$node"; children[node] }
        assertEquals(listOf("0a", "1b", "2d", "2e", "1c", "2f"), visited)
        // depthListChilds(2) returns only the nodes two levels down, in order, while depth 0
        // returns the start node itself.
        assertEquals(listOf("d", "e", "f"), "a".depthListChilds(2) { children[this].orEmpty() })
        assertEquals(listOf("a"), "a".depthListChilds(0) { children[this].orEmpty() })
        // From d, two parent steps go to b and then a; a third step finds no parent of a, so depth
        // 3 yields null.
        assertEquals("a", "d".depthParent(2) { parents[this] })
        assertNull("d".depthParent(3) { parents[this] })
    }

    @Test
    fun `T16 URIs of resources and files go both ways`() {
        val uri = app.uriByResourceId(R.mipmap.ic_launcher)!!
        // Resource URIs use the android.resource scheme with package, type and entry name, and
        // convert back to the same id.
        assertEquals("android.resource://com.cysavan.hileia/mipmap/ic_launcher", uri.toString())
        assertEquals(R.mipmap.ic_launcher, app.uriToResourceId(uri))
        val file = File(app.filesDir, "a.txt").apply { writeText("x") }
        assertEquals(file, app.uriToFile(app.uriByFile(file)!!))
        // A file that does not exist gets no URI.
        assertNull(app.uriByFile(File(app.filesDir, "missing.txt")))
        // The asset path is whatever follows the android_asset prefix of a file URI.
        assertEquals("sounds/a.ogg", app.uriToAssets(Uri.parse("file:///android_asset/sounds/a.ogg")))
    }

    @Test
    fun `T17 waits for the bound service binder off the main thread, refuses on it`() {
        val intent = Intent("com.drasarex.hiarsiri.BIND").setPackage("com.drasarex.hiarsiri")
        val binder = Binder().apply { attachInterface(null, "com.drasarex.hiarsiri.IVoice") }
        // With this off, unbinding does not report a disconnect through the connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as on a device
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName("com.drasarex.hiarsiri", "com.drasarex.hiarsiri.HiARSiriService"), binder)
        // Called from the main thread, the wait does not run the block and returns null.
        assertNull(runBlocking { app.waitServiceBinderInterfaceStub(intent) { it } })
        // Off the main thread, the block receives the binder the shadow hands out, and the block's
        // return value becomes the result.
        assertEquals("com.drasarex.hiarsiri.IVoice", offMain { app.waitServiceBinderInterfaceStub(intent) { it.interfaceDescriptor } })
        // Exactly one connection ends up unbound after both calls.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun `a service that binds no binder gives null and is unbound`() {
        val intent = Intent("com.drasarex.hiarsiri.BIND").setPackage("com.drasarex.hiarsiri")
        // The wait starts on a pool thread so the test can answer the binding itself.
        val stub = CompletableFuture.supplyAsync { runBlocking { app.waitServiceBinderInterfaceStub(intent) { it } } }
        // This loop waits until the pending bind is recorded; the loop has no time limit.
        while (shadowOf(app).boundServiceConnections.isEmpty()) Thread.sleep(5)
        // onNullBinding reports that the service returned no binder, so the wait ends with null
        // and the connection is unbound.
        shadowOf(app).boundServiceConnections.single().onNullBinding(ComponentName("com.drasarex.hiarsiri", "S"))
        assertNull(stub.get(5, TimeUnit.SECONDS))
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun `a wait with timeout ends with null when the block never resumes`() {
        // The block never resumes its continuation, so after 50 ms the wait gives null, and get
        // limits the test to 5 s.
        val result = CompletableFuture.supplyAsync { runBlocking { suspendCoroutineWithTimeout<Int>(50) {} } }
        assertNull(result.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun `T18 device state checks and receiver registration`() {
        assertFalse(app.isScreenOff())
        // isScreenOff follows the power manager's interactive flag.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        assertTrue(app.isScreenOff())
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertTrue(app.isScreenLocked())
        // No top component is known in this environment, so the package is an empty string.
        assertEquals("", app.getTopComponentPackage(false))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertFalse(app.isNotificationEnabled())
        assertFalse(app.isAccessibilitySettingsSupport())
        // Accessibility support follows this secure setting, which reads false until it is set to
        // 1.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        assertTrue(app.isAccessibilitySettingsSupport())

        var received: String? = null
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received = intent.action }
        }.registerByContext(IntentFilter("streamy.PING"), app)
        app.sendBroadcast(Intent("streamy.PING"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("streamy.PING", received)
    }

    class Rows : AbsBaseRecyclerAdapter<String>() {
        /**
         * Each row is a bare TextView with the text1 id, which convert looks up to set the item's
         * text.
         */
        override fun getItemLayoutView(layoutInflater: LayoutInflater, parent: ViewGroup, viewType: Int) =
            TextView(parent.context).apply { id = android.R.id.text1 }
        override fun convert(item: String, holder: RecyclerViewHolder, position: Int) {
            holder.findViewById<TextView>(android.R.id.text1).text = item
        }
    }

    @Test
    fun `recycler base adapter binds its rows and refuses changes off the main thread`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rows = Rows()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = rows }
        activity.setContentView(list)
        // replace schedules the change, and idling lets the RecyclerView lay out both rows.
        rows.replace(listOf("一", "二"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("一", "二"), List(list.childCount) { (list.getChildAt(it) as TextView).text.toString() })
        // add from a pool thread must throw. The future wraps that exception, so its cause is
        // checked, and the item count stays 2.
        val offMain = CompletableFuture.runAsync { rows.add(0, listOf("零")) }
        assertTrue(runCatching { offMain.get() }.exceptionOrNull()?.cause is IllegalStateException)
        assertEquals(2, rows.itemCount)
    }
}
