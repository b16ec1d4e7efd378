/*
 * Checks that the scanner view decodes what the camera engine sees and reports the scene's
 * brightness. Each test sets a bitmap on PlainFrameEngine as the camera scene and starts a
 * ZXingView whose delegate logs every callback as a string in heard. It then advances the main
 * looper until a condition holds. The scene is process-wide, so tearDown clears it after each
 * test.
 */
package com.cysavan.hileiaps

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cysavan.hileiaps.scanner.QRCodeView
import com.cysavan.hileiaps.scanner.ZXingView
import com.cysavan.mediaengine.engines.PlainFrameEngine
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QRCodeViewTest {

    /**
     * Callbacks in arrival order. Assertions compare the whole list, so any extra or repeated
     * callback fails a test.
     */
    private val heard = mutableListOf<String>()
    private val delegate = object : QRCodeView.Delegate {
        override fun onScanQRCodeSuccess(result: String?) { heard += "code:$result" }
        override fun onCameraAmbientBrightnessChanged(isDark: Boolean) { heard += "dark:$isDark" }
        override fun onScanQRCodeOpenCameraError() { heard += "error" }
    }

    @After
    fun tearDown() = PlainFrameEngine.setScene(null)

    private fun scan(view: QRCodeView, until: () -> Boolean) {
        view.setDelegate(delegate)
        view.startCamera()
        view.startSpotAndShowRect()
        // Up to 200 rounds of 70 ms looper time, or 14 s in all. Each round sleeps 5 ms of real
        // time so that background decoding can post back. With { false } every round runs.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(70))
            if (until()) return
            Thread.sleep(5)
        }
    }

    @Test
    fun decodesTheCodeTheCameraSeesOnceThenStops() {
        // the code in the middle of a white 16:9 scene, as the camera sees it
        val matrix = QRCodeWriter().encode("hileia://room/42", BarcodeFormat.QR_CODE, 300, 300)
        val scene = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // The 300x300 code goes at (170, 30) in the 640x360 scene. That leaves 170 px of white on
        // each side and 30 px above and below.
        for (x in 0 until 300) for (y in 0 until 300) if (matrix[x, y]) scene.setPixel(170 + x, 30 + y, Color.BLACK)
        PlainFrameEngine.setScene(scene)
        val view = ZXingView(RuntimeEnvironment.getApplication())
        scan(view) { heard.any { it.startsWith("code:") } }
        // One brightness report and one decode, with no second decode even though scan idles after
        // success.
        assertEquals(listOf("dark:false", "code:hileia://room/42"), heard)
        view.onDestroy()
    }

    @Test
    fun aDarkSceneWithoutCodeIsReportedAndNothingDecoded() {
        PlainFrameEngine.setScene(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) })
        val view = ZXingView(RuntimeEnvironment.getApplication())
        scan(view) { false }
        // After all 200 rounds of an all-black scene, the only callback is the dark report.
        assertTrue(heard == listOf("dark:true"))
        view.onDestroy()
    }
}
