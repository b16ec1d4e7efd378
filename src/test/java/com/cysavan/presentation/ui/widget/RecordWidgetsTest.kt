/*
 * Tests two record widgets on Robolectric. RecordSurfaceCallback is fed NV21 frames through start,
 * startRecord, suspend, continue and stop. The test checks which frames reach the output file by
 * its length and which encoder callbacks run. BadgeImageButton is drawn into a bitmap with native
 * graphics, and one pixel shows whether the badge is painted.
 */
package com.cysavan.presentation.ui.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.cysavan.mediaengine.MediaEngineConstant
import com.cysavan.mediaengine.encoder.MediaEncoder
import com.cysavan.mediaengine.vslam.SlamInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordWidgetsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun recordsTheFramesGivenWhileRecordingAndNotSuspended() {
        val events = mutableListOf<String>()
        // Writes under the test's temporary folder, which JUnit deletes after the test.
        val callback = RecordSurfaceCallback(app, tmp.root.path)
        callback.start(0)
        // One NV21 frame of 640×360 takes 640 × 360 × 3 / 2 = 345600 bytes.
        val frame = ByteArray(640 * 360 * 3 / 2) { 7 }
        val give = {
            callback.inputVideoFrame(frame, frame.size, 640, 360, MediaEngineConstant.VideoFMT.VIDEO_FMT_NV21,
                MediaEngineConstant.MirrorMode.VIDEO_MIRROR_MODE_DISABLED, System.currentTimeMillis(), SlamInfo())
        }
        // Given before startRecord, so it is not written.
        give()
        val file = File(tmp.root, "VIDEO_a.mp4")
        callback.startRecord(file.path, object : MediaEncoder.MediaEncoderListener {
            override fun onPrepared(encoder: MediaEncoder?) { events.add("prepared") }
            override fun onStopped(encoder: MediaEncoder?) { events.add("stopped") }
        })
        give()
        callback.suspendRecord()
        give()
        // A suspended recording still counts as recording.
        assertTrue(callback.isRecording)
        callback.continueRecord()
        give()
        callback.stopRecord()
        give()

        assertFalse(callback.isRecording)
        assertEquals(listOf("prepared", "stopped"), events)
        // Of the five frames only those given while recording and not suspended are written: 2 ×
        // 345600 = 691200 bytes.
        assertEquals(2L * frame.size, file.length())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawsTheBadgeOnlyForACountAboveZero() {
        val button = BadgeImageButton(app)
        // With no background, any pixel outside the badge stays transparent.
        button.background = null
        button.setBadgeColorBackground(Color.BLUE)
        // Measured and laid out at exactly 200 × 200 to match the bitmap.
        button.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        button.layout(0, 0, 200, 200)
        // the badge's left edge, at the middle of its height: badge colour, not the text's white
        val cornerPixel = { number: Int ->
            button.setBadgeNumber(number)
            val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
            button.draw(Canvas(bitmap))
            bitmap.getPixel(200 - 4, 14)
        }

        assertEquals(Color.BLUE, cornerPixel(3))
        // A count of 0 draws no badge, so the pixel is the transparent background.
        assertEquals(Color.TRANSPARENT, cornerPixel(0))
    }
}
