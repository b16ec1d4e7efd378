/*
 * Tests the focus features: a border overlay that frames the focused view and plays a click
 * effect, a click-forwarding accessibility delegate, drawing-order child listing, a stereo layout
 * that splits the screen between two eyes, swapping between content and control partitions,
 * automatic refocus, and view geometry helpers. Buttons are placed in FrameLayouts by margin,
 * shown in an activity that is given window focus, and the main looper is idled after focus
 * changes so the listeners run. The overlay is always read as the last child of the decor view.
 */
package com.drasarex.streamy

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.drasarex.streamy.external_common.getRectInScreen
import com.drasarex.streamy.external_common.isOutOfParent
import com.drasarex.streamy.external_common.isOutOfScreenRect
import com.drasarex.streamy.external_common.listOrderedChildViews
import com.drasarex.streamy.external_common.partOfIntersectedWith
import com.drasarex.streamy.external_common.waitMeasuredFinish
import com.drasarex.streamy.focus_animator_border.ClickAccessibilityDelegate
import com.drasarex.streamy.focus_animator_border.WuKongNormalFocusAnimatorBorder
import com.drasarex.streamy.internal_common.findTopLayerChildViewMatchedPoint
import com.drasarex.streamy.widget.AutoListenStereoVisionLayout
import com.drasarex.streamy.widget.StereoVisionType
import com.drasarex.streamy.widget.ofStereoVisionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class FocusTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs pending main-looper work, such as focus and layout callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(content: View): Activity {
        // The window is given focus before any view requests it, as a foreground window would
        // have.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        controller.get().setContentView(content)
        controller.windowFocusChanged(true)
        idle()
        return controller.get()
    }

    /**
     * An 80x40 button offset by the given margins, focusable in touch mode so requestFocus works
     * without a keyboard.
     */
    private fun button(x: Int, y: Int) = Button(ctx).apply {
        isFocusableInTouchMode = true
        layoutParams = FrameLayout.LayoutParams(80, 40).apply { leftMargin = x; topMargin = y }
    }

    /** Views whose click effect was played (animators end at once under Robolectric, so the call is recorded). */
    private val clicked = ArrayList<View>()

    /**
     * A border with a 2 px margin around the focused view. The click hook records the view it
     * receives before running the real effect.
     */
    private fun border(activity: Activity) = object : WuKongNormalFocusAnimatorBorder(activity) {
        override val borderMarginFocusedView = 2f
        override fun execStrokeClickAnimator(borderView: View) {
            clicked += borderView
            super.execStrokeClickAnimator(borderView)
        }
    }

    /** The border overlay is the last child the border adds to the window's root. */
    private fun overlay(activity: Activity) =
        (activity.window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) as FrameLayout }

    @Test
    fun `T9 focus border frames the focused view and plays the click effect on it`() {
        val box = FrameLayout(ctx)
        val a = button(10, 10).also(box::addView)
        val b = button(10, 100).also(box::addView)
        val activity = show(box)
        border(activity).switchOpenStatus(true)
        b.requestFocus()
        idle()
        // The overlay holds a single frame. Its width is the focused view's width plus the 2 px
        // margin on each side: 80 + 4 = 84.
        val frame = overlay(activity).getChildAt(0)
        assertEquals(1, overlay(activity).childCount)
        assertEquals(View.VISIBLE, overlay(activity).visibility)
        assertEquals(b.getRectInScreen().width() + 4, frame.layoutParams.width)
        // Only the focused view receives the click delegate; the unfocused one keeps its own.
        assertTrue(b.accessibilityDelegate is ClickAccessibilityDelegate)
        assertFalse(a.accessibilityDelegate is ClickAccessibilityDelegate)

        b.performClick()
        // The click effect is played on the overlay, not on the button, as the recorded list
        // shows.
        assertEquals(listOf(overlay(activity)), clicked)
        // a LinearLayout root would put the overlay beside the content: refused
        assertThrows(IllegalStateException::class.java) {
            object : WuKongNormalFocusAnimatorBorder(LinearLayout(ctx)) { override val borderMarginFocusedView = 2f }
        }
    }

    @Test
    fun `switching the border off hides its frame, switching it on again shows it`() {
        val box = FrameLayout(ctx)
        val a = button(10, 10).also(box::addView)
        val activity = show(box)
        val border = border(activity)
        border.switchOpenStatus(true)
        a.requestFocus()
        idle()
        // Switching off hides the whole overlay as GONE. Switching on again restores VISIBLE
        // without a new focus change.
        border.switchOpenStatus(false)
        assertEquals(View.GONE, overlay(activity).visibility)
        border.switchOpenStatus(true)
        assertEquals(View.VISIBLE, overlay(activity).visibility)
    }

    @Test
    fun `click delegate keeps the behaviour of the delegate it wraps`() {
        val sent = ArrayList<Int>()
        val original = object : View.AccessibilityDelegate() {
            override fun sendAccessibilityEvent(host: View, eventType: Int) { sent += eventType }
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) { info.contentDescription = "原" }
        }
        var clicks = 0
        // The wrapper calls the lambda on click and forwards events and node info to the wrapped
        // delegate.
        val b = button(10, 10).apply { accessibilityDelegate = ClickAccessibilityDelegate({ clicks++ }, original) }
        b.performClick()
        assertEquals(1, clicks)
        // The original delegate receives exactly one click event, so the wrapper does not send a
        // duplicate.
        assertEquals(listOf(AccessibilityEvent.TYPE_VIEW_CLICKED), sent)
        assertEquals("原", b.createAccessibilityNodeInfo().contentDescription)
    }

    @Test
    fun `children are listed in drawing order`() {
        val box = object : FrameLayout(ctx) {
            init { setChildrenDrawingOrderEnabled(true) }
            // Drawing position 0 maps to child 1, position 1 to child 2, and position 2 to child
            // 0, so the drawing order is views 1, 2, 0.
            override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int) = (drawingPosition + 1) % childCount
        }
        val views = List(3) { View(ctx).also(box::addView) }
        assertEquals(listOf(views[1], views[2], views[0]), box.listOrderedChildViews())
    }

    @Test
    fun `keyboard state from the visible frame is unknown when the focused view is no text view`() {
        val plain = View(ctx).apply { isFocusableInTouchMode = true }
        val activity = show(FrameLayout(ctx).apply { addView(plain) })
        plain.requestFocus()
        // The focused view is a plain View, not a text view, so this method returns null instead
        // of a guess.
        assertNull(InputMethodShowState.MethodByWindowVisibleDisplayFrame.isInputMethodShown(activity, false))
    }

    /**
     * Each eye is a focusable Button with wrap-content height, and stereo vision is switched on.
     */
    class Eyes(context: Context) : AutoListenStereoVisionLayout<Button>(context) {
        override fun generateChildView(context: Context) = Button(context).apply { isFocusableInTouchMode = true }
        override fun getHeightLayoutParams() = ViewGroup.LayoutParams.WRAP_CONTENT
        override fun getStereoVision() = true
    }

    @Test
    fun `T11 stereo layout gives each eye half the screen, the focus border mirrors into the other eye`() {
        val eyes = Eyes(ctx)
        val activity = show(FrameLayout(ctx).apply { addView(eyes) })
        val half = ctx.getScreenDisplayRect(false).width() / 2
        // The lambda returns its argument, so the pair of eye views comes back for inspection.
        val (left, right) = eyes.updateWithinStereoVision { it }
        // With a screen 800 px wide, for example, each eye would be 400 px.
        assertEquals(listOf(half, half), listOf(left.width, right.width))
        assertEquals(StereoVisionType.Right, right.ofStereoVisionType())

        left.requestFocus()
        border(activity).switchOpenStatus(true)
        idle()
        val frames = overlay(activity).let { o -> List(o.childCount) { o.getChildAt(it) } }
        assertEquals(2, frames.size)
        // The second frame sits exactly half the screen width to the right of the first, mirroring
        // the border into the right eye.
        assertEquals(frames[0].x + half, frames[1].x)
    }

    /**
     * A content box with two buttons and a control box with one, each 300x120, stacked vertically
     * in a shown activity. The swap names only the control root, so the rest of the window counts
     * as content.
     */
    private inner class Partitions {
        val box = FrameLayout(ctx)
        val operate = FrameLayout(ctx)
        val c1 = button(10, 10).also(box::addView)
        val c2 = button(10, 60).also(box::addView)
        val o1 = button(10, 10).also(operate::addView)
        val swap = object : PartitionSwap(show(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(box, LinearLayout.LayoutParams(300, 120))
            addView(operate, LinearLayout.LayoutParams(300, 120))
        }).window) {
            override val controlPartitionRootViews get() = listOf(operate)
        }
    }

    @Test
    fun `T10 swap moves focus to the control partition and back to the top content view`() {
        val p = Partitions()
        p.c2.requestFocus()
        // The first swap goes to the control partition's button. The second goes back to c1, the
        // top content view, not to c2, which had focus before.
        p.swap.swap()
        assertTrue(p.o1.isFocused)
        assertTrue(p.swap.isControlPartitionFocused())
        p.swap.swap()
        assertTrue(p.c1.isFocused)
        assertFalse(p.swap.isControlPartitionFocused())
    }

    @Test
    fun `with history tracking the swap returns to the view last focused in that partition`() {
        val p = Partitions()
        // With history tracking on, the second swap returns to c2 instead of c1.
        p.swap.supportHistorySwapTracker(true)
        p.c2.requestFocus()
        p.swap.swap()
        p.swap.swap()
        assertTrue(p.c2.isFocused)
    }

    @Test
    fun `automatic focus moves a focus pushed off screen to the nearest usable view`() {
        val box = FrameLayout(ctx)
        val a = button(10, 10).also(box::addView)
        val near = button(10, 60).also(box::addView)
        button(10, 300).also(box::addView)
        show(box)
        a.requestFocus()
        // keepFocusOn starts tracking. Translating a by 10,000 px pushes it off screen, and after
        // idling the nearer button at y 60, not the one at y 300, takes focus.
        object : AutomaticViewFocusRequest(box) {}.keepFocusOn()
        a.translationX = 10_000f
        idle()
        assertTrue(near.isFocused)
    }

    @Test
    fun `T18 view geometry - screen rects, top layer hit test, wait for layout`() {
        val box = FrameLayout(ctx)
        val under = View(ctx).apply { layoutParams = FrameLayout.LayoutParams(200, 200) }
        val over = View(ctx).apply { layoutParams = FrameLayout.LayoutParams(100, 100).apply { leftMargin = 50; topMargin = 50 } }
        box.addView(under)
        box.addView(over)
        var measured: Rect? = null
        // Called before layout, so the callback does not run yet and measured stays null. It runs
        // once show lays the views out.
        over.waitMeasuredFinish({ measured = it.getRectInScreen(); true }, false)
        assertNull(measured)
        show(box)

        val origin = under.getRectInScreen()
        // over sits at margins 50,50 with size 100, so its screen rect is the origin shifted by 50
        // to 150 on both axes.
        assertEquals(Rect(origin.left + 50, origin.top + 50, origin.left + 150, origin.top + 150), measured)
        // A point at +100 lies inside both views, and the later-added over wins. A point at +20
        // lies only inside under.
        assertSame(over, box.findTopLayerChildViewMatchedPoint(Point(origin.left + 100, origin.top + 100), stepTracker = false))
        assertSame(under, box.findTopLayerChildViewMatchedPoint(Point(origin.left + 20, origin.top + 20), stepTracker = false))
        assertFalse(over.isOutOfParent(false))
        over.translationX = 500f
        // A 500 px shift moves over outside its parent's bounds.
        assertTrue(over.isOutOfParent(false))
        // A rect entirely at negative coordinates lies off the screen.
        assertTrue(Rect(-50, -50, -1, -1).isOutOfScreenRect(ctx, false))
        assertEquals(Rect(50, 50, 100, 100), Rect(0, 0, 100, 100).partOfIntersectedWith(Rect(50, 50, 150, 150)))
        // The two rects touch only at x 100. Rect edges are exclusive on the right, so they do not
        // intersect and the result is null.
        assertNull(Rect(0, 0, 100, 100).partOfIntersectedWith(Rect(100, 0, 200, 100)))
        // A 3-4-5 triangle, so the distance is exactly 5.0.
        assertEquals(5.0, Point(0, 0).distanceBetweenWith(Point(3, 4)), 0.0)
    }
}
