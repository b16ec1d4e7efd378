package com.cysavan.hileia

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cysavan.presentation.ui.widget.voice.VoicesCommandView
import com.cysavan.publiclib.urlmanager.RetrofitUrlManager
import com.drasarex.command.collector.bindVoiceService
import com.hileia.backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The program's start, as the README runs it (`mvn -B test -Dtest=StartApp`; the name keeps it out of the
 * test run). Robolectric is the host: it creates the Application, which joins the SDK and signs in to the
 * conference stand-in; this starts the backend and voice-assistant stand-ins, grants what the manifest asks,
 * starts the launcher activity as the home screen would, prints the texts on the screen (the voice hint
 * bar's words included) and writes a screenshot to target/start-screen.png. The glasses' screen is
 * landscape, 1280 x 720.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val backend = BackendServer().start()
        app.getSharedPreferences(HiLeiaApplication.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(HiLeiaApplication.BACKEND_URL, backend.baseUrl()).apply()
        RetrofitUrlManager.getInstance().setGlobalDomain(backend.baseUrl())
        bindVoiceService()
        val permissions = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*permissions.orEmpty())

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val root = activity.window.decorView
        println("== ${launcher.simpleName} ==")
        texts(root).forEach { println(it) }
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // the hint bar lays its words out on a canvas of its own size, as the device's rendering gives it
        views(root).filterIsInstance<VoicesCommandView>().forEach { bar ->
            println("voice words: " + bar.voices.joinToString(" | ") { it.command })
            val own = Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888)
            bar.draw(Canvas(own))
            val at = IntArray(2).also { bar.getLocationInWindow(it) }
            Canvas(shot).drawBitmap(own, at[0].toFloat(), at[1].toFloat(), null)
        }
        val file = File("target/start-screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        activity.finish()
        backend.stop()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
