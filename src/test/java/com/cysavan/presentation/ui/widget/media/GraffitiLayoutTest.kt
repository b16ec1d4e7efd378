package com.cysavan.presentation.ui.widget.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.cysavan.hileia.R
import com.hileia.common.entity.proto.Sync.CSync
import com.hileia.common.entity.proto.Sync.CSync.DrawDataArrayNotify
import com.hileia.common.entity.proto.Sync.CSync.DrawDataWebNotify
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GraffitiLayoutTest {

    private val sent = mutableListOf<String>()
    private val paths = mutableListOf<DrawDataWebNotify>()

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

    private fun touch(action: Int, x: Float, y: Float) =
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun pixel(x: Int, y: Int): Int {
        val bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)
        layout.draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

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
        assertEquals(listOf(0.1f to 0.1f, 0.5f to 0.5f, 0.9f to 0.9f), paths[0].pointsList.map { it.x to it.y })
        assertEquals(markColor(2), pixel(500, 250))
    }

    @Test
    fun revokeRedrawsOnlyTheStrokesLeft() {
        val kept = stroke("d1", 1, 0.1f, 0.2f, 0.3f, 0.8f)
        layout.onOnePath(kept)
        layout.onOnePath(stroke("d2", 3, 0.5f, 0.2f, 0.7f, 0.8f))
        assertEquals(markColor(3), pixel(500, 250))

        layout.onRevoke(DrawDataArrayNotify.newBuilder().setUserId("peer").addDrawData(kept).build())

        assertEquals(0, pixel(500, 250))
        assertEquals(markColor(1), pixel(100, 250))
    }

    @Test
    fun eraseTakesBackOwnLastStrokeNotPeers() {
        layout.onOnePath(stroke("d1", 1, 0.1f, 0.2f, 0.3f, 0.8f))
        touch(MotionEvent.ACTION_DOWN, 500f, 100f)
        touch(MotionEvent.ACTION_UP, 500f, 400f)
        layout.findViewById<View>(R.id.tv_graffiti_revoke).performClick()
        layout.findViewById<View>(R.id.tv_graffiti_revoke).performClick()

        assertEquals(listOf("erase"), sent)
        assertEquals(0, pixel(500, 250))
        assertEquals(markColor(1), pixel(100, 250))
    }
}
