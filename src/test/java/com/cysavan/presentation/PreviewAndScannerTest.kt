/*
 * Drives the picture preview and the QR scanner through the app's navigation engine under
 * Robolectric, then checks what each screen shows, toasts, reports or whether it finishes. The
 * preview tests write small PNG files into the setting manager's channel folder and page through
 * them with spoken words. The scanner tests hand a fixed 640x360 bitmap to the frame engine as the
 * camera image. The @After hook clears the scene and the camera open error, so every test starts
 * with the default camera.
 */
package com.cysavan.presentation

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.core.EventManager
import com.cysavan.hileiaps.scanner.QRCodeView
import com.cysavan.mediaengine.engines.NativeCameraEngine
import com.cysavan.mediaengine.engines.PlainFrameEngine
import com.cysavan.presentation.navigation.DefaultEngine
import com.cysavan.presentation.scanner.ScannerActivity
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.activity.PreviewPictureActivity
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.drasarex.command.collector.bindVoiceService
import com.drasarex.command.collector.spokenWords
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The picture preview, paged by voice, and the QR scanner on the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
class PreviewAndScannerTest : AppScreenTestBase() {

    /**
     * The scanner's dark-scene tip, matched exactly, because the dark-scene test counts how often
     * it occurs inside the scan box text.
     */
    private val tip = "环境过暗，请打开闪光灯"

    /**
     * Runs after every test, passed or failed, because the scene and the open error are set on the
     * engine classes rather than on an instance and would otherwise leak into the next test.
     */
    @After
    fun camera() {
        PlainFrameEngine.setScene(null)
        NativeCameraEngine.setOpenError(0)
    }

    /**
     * Writes each named file as an 8x8 PNG, whatever its extension, so "c.txt" holds PNG bytes
     * too; the first preview test still expects only two pages, so that file is kept out by its
     * name alone.
     */
    private fun pictures(vararg names: String) = names.forEach { name ->
        File(LeiaBoxUtils.getSettingManager().channelDir, name).outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    /**
     * Binds the voice service before navigating, because the preview tests speak paging words to
     * the opened screen.
     */
    private fun openPreview(): PreviewPictureActivity {
        bindVoiceService()
        DefaultEngine.getInstance().navigationToPreview(host)
        return opened(PreviewPictureActivity::class.java)
    }

    @Test
    fun previewShowsThePicturesAndPagesByVoice() {
        pictures("a.png", "b.png", "c.txt")
        val activity = openPreview()
        val pager = activity.findViewById<ViewPager2>(R.id.vp_preview)
        // The indicator reads position/total; with a.png and b.png it starts at 1/2.
        assertTrue(idleUntil { activity.text(R.id.num_indicator) == "1/2" })
        say("下一页")
        assertTrue(idleUntil { activity.text(R.id.num_indicator) == "2/2" })
        assertEquals(1, pager.currentItem)
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0; the holder at adapter
        // position 1 is the second picture, which must end up with a drawable set.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView
        assertTrue(idleUntil { page.findViewById<ImageView>(R.id.preview_image).drawable != null })
        say("上一页")
        assertTrue(idleUntil { activity.text(R.id.num_indicator) == "1/2" })
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun pagingStopsAtTheFirstAndLastPictureWithAToast() {
        pictures("a.png", "b.png")
        val activity = openPreview()
        assertTrue(idleUntil { activity.text(R.id.num_indicator) == "1/2" })
        say("上一页")
        // On the first page, the previous-page word leaves the pager in place and only shows the
        // first-page toast.
        assertTrue(idleUntil { toast() == "已经是第一页了" })
        say("下一页")
        // Starting from page 1, the first word reaches 2/2 and the second hits the end, so the
        // indicator stays at 2/2 and the last-page toast appears.
        say("下一页")
        assertTrue(idleUntil { toast() == "已经是最后一页了" })
        assertEquals("2/2", activity.text(R.id.num_indicator))
    }

    @Test
    fun theCallsVoiceWordOpensThePreview() {
        bindVoiceService()
        DefaultEngine.getInstance().navigateToInCall(host, arrayListOf("20001"))
        val call = opened(CallingActivity::class.java)
        say("打开图片显示")
        // The call screen starts the preview itself, so the test waits for the started intent
        // before building the preview from it.
        assertTrue(idleUntil { shadowOf(call).peekNextStartedActivity() != null })
        assertFalse(opened(PreviewPictureActivity::class.java, call).isFinishing)
    }

    @Test
    fun anEmptyFolderSaysNoPicturesAndRegistersNoPaging() {
        val activity = openPreview()
        // With an empty folder the screen stays open and only toasts; the next-page word is never
        // registered.
        assertTrue(idleUntil { toast() == "找不到图片资源" })
        assertFalse("下一页" in spokenWords())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withoutTheFolderThePreviewSaysSoAndCloses() {
        // the engine's root is a plain file: no channel folder can be made under it
        val root = File(app.filesDir, "root-file").apply { writeText("") }
        LeiaBoxUtils.getSettingManager().setRootDir(root)
        val activity = openPreview()
        // This toast ends in an exclamation mark, unlike the empty-folder toast, and the screen is
        // expected to finish instead of staying open.
        assertTrue(activity.isFinishing)
        assertTrue(idleUntil { toast() == "找不到图片资源！" })
    }

    /**
     * Builds a 640x360 ARGB bitmap, draws on it with the receiver block, and sets it as the scene
     * the camera frames show.
     */
    private fun scene(build: Bitmap.() -> Unit) =
        PlainFrameEngine.setScene(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).apply(build))

    private fun openScanner(): ScannerActivity {
        DefaultEngine.getInstance().navigationToQRCode(host)
        return opened(ScannerActivity::class.java)
    }

    @Test
    fun scannerReportsTheCodeItSeesAndCloses() {
        // Encodes the text as a 300x300 module matrix and copies its dark cells to x 170..469 and
        // y 30..329, so the code lies wholly inside the 640x360 frame on a white ground.
        val matrix = QRCodeWriter().encode("hileia://room/7", BarcodeFormat.QR_CODE, 300, 300)
        scene {
            eraseColor(Color.WHITE)
            for (x in 0 until 300) for (y in 0 until 300) if (matrix[x, y]) setPixel(170 + x, 30 + y, Color.BLACK)
        }
        val activity = openScanner()
        assertTrue(idleUntil { activity.isFinishing })
        // A scan finishes the screen and reports a qrCodeResult event carrying the decoded text as
        // the last entry in EventManager.reported.
        assertEquals(listOf("qrCodeResult", "hileia://room/7"), EventManager.reported.last())
    }

    @Test
    fun aDarkSceneShowsTheTipOnceUntilTheSceneIsBright() {
        scene { eraseColor(Color.BLACK) }
        val screen = openScanner()
        val box = screen.findViewById<QRCodeView>(R.id.zxingView).scanBoxView
        assertTrue(idleUntil { tip in box.tipText })
        // One more second of dark frames must not add the tip again: splitting on the tip gives
        // one more piece than it has occurrences, so 2 pieces means exactly one tip.
        idle(Duration.ofSeconds(1))
        assertEquals(1, box.tipText.split(tip).size - 1)
        // the camera restarts with the screen and now sees a white scene
        scene { eraseColor(Color.WHITE) }
        // Driving the last screen through pause, stop, restart and resume reopens the camera,
        // which now sees the white scene.
        screens.last().pause().stop().restart().resume()
        assertTrue(idleUntil { tip !in box.tipText })
        // Once the scene is bright, the tip is gone and only the default scan hint remains.
        assertEquals("将二维码放入框内，即可自动扫描", box.tipText)
    }

    @Test
    fun aCameraErrorClosesTheScanner() {
        // Makes the native camera's open call fail with code 100; the scanner must close in
        // response.
        NativeCameraEngine.setOpenError(100)
        val activity = openScanner()
        assertTrue(idleUntil { activity.isFinishing })
    }

    @Test
    fun theBackButtonClosesTheScanner() {
        val activity = openScanner()
        // The back view finishes the screen at once, without any idling.
        activity.findViewById<TextView>(R.id.scanner_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
