package com.cysavan.presentation.ui.widget.media

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.hileia.common.entity.proto.Sync.CSync
import com.hileia.common.entity.proto.Sync.CSync.DrawRevokeNotify
import com.hileia.common.entity.proto.Sync.CSync.SlamMarkNotify
import com.cysavan.hileia.R
import com.cysavan.mediaengine.vslam.MarkerInfo
import com.cysavan.publiclib.glidemodule.HiGlideApp
import java.util.UUID

/** The SLAM tracking state in which the scene holds marks: no guide then. */
private const val SLAM_TRACKING = 1

/**
 * The SLAM 2D mark layer over the video of beCtrlUserId. The controlling party taps a point mark,
 * or places a text or image mark with the DragLayout and confirms it; every member's marks show at
 * their normalised points. The device running SLAM shows a guide until the scene is tracked.
 */
class SlamLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface SlamMarkEventListener {
        fun addSlamMark(mark: SlamMarkNotify)
        fun removeMark()
        fun clearMark()
        fun saveSlamScene(beCtrlId: String)
        fun selectPhoto()
        fun onFree(isHost: Boolean, beCtrlId: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private val density = resources.displayMetrics.density
    private var listener: SlamMarkEventListener? = null
    private var isHost = false
    private var colorIndex = 0
    private var beCtrlUserId = ""

    /** The file of the image mark being placed. */
    private var imagePath = ""

    /** The mark views shown, by markId; each view's tag is its point. */
    private val marks = LinkedHashMap<String, View>()

    /** This user's markIds, newest last: revoke takes back the last. */
    private val myMarkIds = ArrayList<String>()
    private val markLayer: FrameLayout
    private val dragLayout: DragLayout
    private val guide: View
    private var guideAnim: ObjectAnimator? = null
    private val confirm: View
    private val hostTools: List<View>

    init {
        inflate(context, R.layout.view_slam, this)
        markLayer = findViewById(R.id.fl_slam_marks)
        dragLayout = findViewById(R.id.drag_slam)
        guide = findViewById(R.id.tv_slam_guide)
        confirm = findViewById(R.id.tv_slam_confirm)
        hostTools = listOf(
            R.id.tv_slam_text, R.id.tv_slam_photo, R.id.tv_slam_revoke, R.id.tv_slam_clear, R.id.tv_slam_save
        ).map { findViewById(it) }
        hostTools[0].setOnClickListener {
            dragLayout.setType(MarkerInfo.MarkType.MARK_TEXT.ordinal)
            (dragLayout.currentView() as DragEditText).setText("")
            dragLayout.visibility = VISIBLE
            confirm.visibility = VISIBLE
        }
        hostTools[1].setOnClickListener { listener?.selectPhoto() }
        hostTools[2].setOnClickListener {
            val markId = myMarkIds.removeLastOrNull() ?: return@setOnClickListener
            removeMarkView(markId)
            listener?.removeMark()
        }
        hostTools[3].setOnClickListener {
            clearMarks()
            listener?.clearMark()
        }
        hostTools[4].setOnClickListener { listener?.saveSlamScene(beCtrlUserId) }
        confirm.setOnClickListener { placeDragMark() }
        findViewById<View>(R.id.tv_slam_free).setOnClickListener { listener?.onFree(isHost, beCtrlUserId) }
        setControllingParty(false)
    }

    fun setEventListener(listener: SlamMarkEventListener) {
        this.listener = listener
    }

    /** True on the device whose camera runs SLAM: it is guided until the scene is tracked. */
    fun setIsMySlam(isMySlam: Boolean) {
        if (isMySlam) processGuideAnim(0) else processResetGuideAnim()
    }

    fun setColorIndex(colorIndex: Int) {
        this.colorIndex = colorIndex
        dragLayout.setTextColor(markColor(colorIndex))
    }

    /** Only the controlling party has the mark tools; everyone can leave. */
    fun setControllingParty(isHost: Boolean) {
        this.isHost = isHost
        hostTools.forEach { it.visibility = if (isHost) VISIBLE else GONE }
    }

    fun setBeCtrlUserId(beCtrlUserId: String) {
        this.beCtrlUserId = beCtrlUserId
    }

    /** The photo chosen after selectPhoto, to place as an image mark. */
    fun setImageFile(path: String) {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = maxOf(1, maxOf(options.outWidth, options.outHeight) / 512)
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return
        imagePath = path
        dragLayout.setType(MarkerInfo.MarkType.MARK_IMAGE.ordinal)
        dragLayout.setBitmap(bitmap)
        confirm.visibility = VISIBLE
    }

    /** Leaves the layer; a real exit (isExit) ends the mode, and its marks go too. */
    fun exit(isExit: Boolean) {
        closeDrag()
        processResetGuideAnim()
        if (isExit) {
            clearMarks()
        }
    }

    /** Shows a mark of the scene; one sent again replaces its view. */
    fun addSlam2dMark(mark: SlamMarkNotify) {
        removeMarkView(mark.markId)
        val color = markColor(mark.color)
        val view = when (mark.type) {
            MarkerInfo.MarkType.MARK_TEXT.ordinal -> TextView(context).apply {
                text = mark.text
                textSize = 18f
                setTextColor(Color.WHITE)
                background = markCard(color, 6 * density)
                val pad = (8 * density).toInt()
                setPadding(pad, pad / 2, pad, pad / 2)
            }
            MarkerInfo.MarkType.MARK_IMAGE.ordinal -> ImageView(context).apply {
                adjustViewBounds = true
                maxWidth = (120 * density).toInt()
                maxHeight = maxWidth
                HiGlideApp.with(this).load(mark.imagePath).into(this)
            }
            else -> View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color)
                }
                layoutParams = LayoutParams((16 * density).toInt(), (16 * density).toInt())
            }
        }
        view.tag = mark.point
        markLayer.addView(view, view.layoutParams ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        marks[mark.markId] = view
    }

    /** May be called off the main thread. */
    fun removeSlam2dMark(notify: DrawRevokeNotify) {
        main.post {
            removeMarkView(notify.markId)
            myMarkIds.remove(notify.markId)
        }
    }

    /** May be called off the main thread. */
    fun clearSlam2dMark() {
        main.post { clearMarks() }
    }

    /** state: the SLAM tracking state; the guide shows, moving side to side, until it is tracking. */
    fun processGuideAnim(state: Int) {
        if (state == SLAM_TRACKING) {
            processResetGuideAnim()
            return
        }
        guide.visibility = VISIBLE
        if (guideAnim == null) {
            guideAnim = ObjectAnimator.ofFloat(guide, "translationX", -40 * density, 40 * density).apply {
                duration = 1000
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                start()
            }
        }
    }

    fun processResetGuideAnim() {
        guideAnim?.cancel()
        guideAnim = null
        guide.translationX = 0f
        guide.visibility = GONE
    }

    override fun onDetachedFromWindow() {
        processResetGuideAnim()
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isHost || width == 0 || height == 0) return false
        if (event.actionMasked == MotionEvent.ACTION_UP && dragLayout.visibility != VISIBLE) {
            placeMark(SlamMarkNotify.newBuilder().setType(MarkerInfo.MarkType.MARK_POINT.ordinal)
                .setPoint(normalisedPoint(event.x, event.y)))
        }
        return true
    }

    /** Marks sit centred on their points. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        for (view in marks.values) {
            val point = view.tag as CSync.Point
            view.x = point.x * width - view.width / 2f
            view.y = point.y * height - view.height / 2f
        }
    }

    /** The text or image of the DragLayout becomes a mark at its centre. */
    private fun placeDragMark() {
        val builder = SlamMarkNotify.newBuilder().setPoint(
            normalisedPoint(dragLayout.left + dragLayout.translationX + dragLayout.width / 2f,
                dragLayout.top + dragLayout.translationY + dragLayout.height / 2f)
        )
        val view = dragLayout.currentView()
        if (view is DragEditText) {
            if (view.text.isNullOrBlank()) return
            builder.setType(MarkerInfo.MarkType.MARK_TEXT.ordinal).setText(view.text.toString())
        } else {
            builder.setType(MarkerInfo.MarkType.MARK_IMAGE.ordinal).setImagePath(imagePath)
        }
        closeDrag()
        placeMark(builder)
    }

    private fun placeMark(builder: SlamMarkNotify.Builder) {
        val mark = builder.setMarkId(UUID.randomUUID().toString()).setBeControlUserId(beCtrlUserId)
            .setColor(colorIndex).build()
        addSlam2dMark(mark)
        myMarkIds.add(mark.markId)
        listener?.addSlamMark(mark)
    }

    private fun closeDrag() {
        dragLayout.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(windowToken, 0)
        dragLayout.visibility = GONE
        confirm.visibility = GONE
    }

    private fun removeMarkView(markId: String) {
        marks.remove(markId)?.let { markLayer.removeView(it) }
    }

    private fun clearMarks() {
        markLayer.removeAllViews()
        marks.clear()
        myMarkIds.clear()
    }
}
