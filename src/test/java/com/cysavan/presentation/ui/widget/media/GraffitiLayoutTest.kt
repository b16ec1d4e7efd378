/*
 * Tests GraffitiLayout and DragLayout, rendered with native graphics on a 1000 × 500 layout. Local
 * touches must be sent out once as a single path with points divided by the layout size. Peer
 * strokes arrive through onOnePath and onRevoke, and the revoke button takes back only this
 * client's stroke. Pixels of a drawn bitmap show what is on screen, and the listener fills sent
 * and paths in the order calls arrive. A DragLayout inside a FrameLayout is scaled by touch, and a
 * tap hides it.
 */
package com.cysavan.presentation.ui.widget.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.cysavan.hileia.R
import com.cysavan.mediaengine.vslam.MarkerInfo
import com.hileia.common.entity.proto.Sync.CSync
import com.hileia.common.entity.proto.Sync.CSync.DrawDataArrayNotify
import com.hileia.common.entity.proto.Sync.CSync.DrawDataWebNotify
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GraffitiLayoutTest {

    /**
     * Records each non-path listener call in order, as text.
     */
    private val sent = mutableListOf<String>()
    /**
     * Every path the layout sends out after a local stroke.
     */
    private val paths = mutableListOf<DrawDataWebNotify>()

    /**
     * Laid out at 1000 × 500, so sent points are touch x / 1000 and y / 500.
     */
    private val layout = GraffitiLayout(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()).apply {
        setEventListener(object : GraffitiLayout.GraffitiEventListener {
            override fun onFree(mode: Int, isHost: Boolean) { sent.add("free $mode $isHost") }
            override fun onTransferImage() {}
            override fun onCaptureCurrentView() {}
            override fun onePath(onePath: DrawDataWebNotify) { paths.add(onePath) }
            override fun onErase() { sent.add("erase") }
            override fun onClear() { sent.add("clear") }
        })
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 500)
    }

    /**
     * Down and event time 0 and meta state 0; each call makes one event.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Draws the whole layout into a fresh bitmap each call, so it shows the current strokes.
     */
    private fun pixel(x: Int, y: Int): Int {
        val bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)
        layout.draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    /**
     * Builds a peer stroke of type 2 from flat x, y pairs: (x0, y0, x1, y1, …).
     */
    private fun stroke(drawId: String, color: Int, vararg xy: Float) = DrawDataWebNotify.newBuilder()
        .setDrawId(drawId).setUserId("peer").setType(2).setColor(color).apply {
            for (i in xy.indices step 2) addPoints(CSync.Point.newBuilder().setX(xy[i]).setY(xy[i + 1]))
        }.build()

    @Test
    fun touchStrokeGoesOutAsOnePathOfNormalisedPointsInOwnColour() {
        layout.setColorIndex(2)
        touch(MotionEvent.ACTION_DOWN, 100f, 50f)
        touch(MotionEvent.ACTION_MOVE, 500f, 250f)
        touch(MotionEvent.ACTION_UP, 900f, 450f)

        assertEquals(1, paths.size)
        assertEquals(0, paths[0].type)
        assertEquals(2, paths[0].color)
        // (100, 50) → (0.1, 0.1), (500, 250) → (0.5, 0.5), (900, 450) → (0.9, 0.9) on the 1000 ×
        // 500 layout.
        assertEquals(listOf(0.1f to 0.1f, 0.5f to 0.5f, 0.9f to 0.9f), paths[0].pointsList.map { it.x to it.y })
        // The stroke is drawn locally in the colour for index 2, through the middle point.
        assertEquals(markColor(2), pixel(500, 250))
    }

    @Test
    fun revokeRedrawsOnlyTheStrokesLeft() {
        val kept = stroke("d1", 1, 0.1f, 0.2f, 0.3f, 0.8f)
        layout.onOnePath(kept)
        layout.onOnePath(stroke("d2", 3, 0.5f, 0.2f, 0.7f, 0.8f))
        assertEquals(markColor(3), pixel(500, 250))

        // The revoke carries the strokes that remain, here only d1, so d2 is redrawn away.
        layout.onRevoke(DrawDataArrayNotify.newBuilder().setUserId("peer").addDrawData(kept).build())

        // 0 is fully transparent: nothing is drawn there any more.
        assertEquals(0, pixel(500, 250))
        assertEquals(markColor(1), pixel(100, 250))
    }

    @Test
    fun eraseTakesBackOwnLastStrokeNotPeers() {
        layout.onOnePath(stroke("d1", 1, 0.1f, 0.2f, 0.3f, 0.8f))
        touch(MotionEvent.ACTION_DOWN, 500f, 100f)
        touch(MotionEvent.ACTION_UP, 500f, 400f)
        // Two clicks, yet only one erase is sent and the peer's stroke stays: the button takes
        // back own strokes only.
        layout.findViewById<View>(R.id.tv_graffiti_revoke).performClick()
        layout.findViewById<View>(R.id.tv_graffiti_revoke).performClick()

        assertEquals(listOf("erase"), sent)
        assertEquals(0, pixel(500, 250))
        assertEquals(markColor(1), pixel(100, 250))
    }

    @Test
    fun slamMarkScalesAboutItsCentreAndItsDeleteHandleTakesATap() {
        val parent = FrameLayout(layout.context)
        val drag = DragLayout(layout.context)
        // Mark at (300, 200), size 200 × 100, so its centre is (400, 250).
        parent.addView(drag, FrameLayout.LayoutParams(200, 100).apply { leftMargin = 300; topMargin = 200 })
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 1000, 500)
        fun touch(action: Int, x: Float, y: Float) = parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        drag.setType(MarkerInfo.MarkType.MARK_IMAGE.ordinal)
        drag.visibility = View.VISIBLE
        // scaled to 1.5 before: its centre stays at (400, 250); a move straight away from it only scales
        drag.scaleX = 1.5f
        drag.scaleY = 1.5f
        // Offset from the centre is (135, 60); the move goes to (180, 80), the same direction, 180
        // / 135 = 4 / 3 as far: 1.5 × 4 / 3 = 2 with no rotation.
        touch(MotionEvent.ACTION_DOWN, 535f, 310f)
        touch(MotionEvent.ACTION_MOVE, 580f, 330f)
        touch(MotionEvent.ACTION_UP, 580f, 330f)
        assertEquals(0f, drag.rotation, 0.01f)
        assertEquals(2f, drag.scaleX, 0.01f)

        // on a screen, a tap on the delete handle reaches it
        (layout.context as AppCompatActivity).setContentView(parent)
        drag.visibility = View.VISIBLE
        // Runs the layout pass that setContentView queues before the tap is sent.
        shadowOf(Looper.getMainLooper()).idle()
        // A tap at this point hides the mark.
        touch(MotionEvent.ACTION_DOWN, 476f, 224f)
        touch(MotionEvent.ACTION_UP, 476f, 224f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, drag.visibility)
    }
}
