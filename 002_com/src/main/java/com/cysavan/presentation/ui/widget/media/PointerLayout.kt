package com.cysavan.presentation.ui.widget.media

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.hileia.common.entity.proto.Sync.CSync.SyncMarkNotify
import com.cysavan.hileia.R

/**
 * The real-time mark layer over the video of beCtrlUserId: a pointer per member at the point it
 * last tapped. Only the controlling party taps.
 */
class PointerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface PointerListener {
        fun onPoint(mark: SyncMarkNotify)
        fun onFree(isHost: Boolean)
    }

    private var listener: PointerListener? = null
    private var isHost = false
    private var colorIndex = 0
    private var beCtrlUserId = ""

    /** The last pointer of each member by userId; this user's own is under "". */
    private val pointers = LinkedHashMap<String, SyncMarkNotify>()
    private val radius = 14 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = radius / 4 }

    init {
        setWillNotDraw(false)
        inflate(context, R.layout.view_pointer, this)
        findViewById<View>(R.id.tv_pointer_free).setOnClickListener { listener?.onFree(isHost) }
    }

    fun setPointerListener(listener: PointerListener) {
        this.listener = listener
    }

    fun setControllingParty(isHost: Boolean) {
        this.isHost = isHost
    }

    fun setColorIndex(colorIndex: Int) {
        this.colorIndex = colorIndex
    }

    fun setBeCtrlUserId(beCtrlUserId: String) {
        this.beCtrlUserId = beCtrlUserId
    }

    fun addPoint(mark: SyncMarkNotify) {
        pointers[mark.userId] = mark
        invalidate()
    }

    /** Pointers are of the moment: a hidden layer forgets them. */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility != VISIBLE) {
            pointers.clear()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isHost || width == 0 || height == 0) return false
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val mark = SyncMarkNotify.newBuilder().setBeCtrlUserId(beCtrlUserId).setColor(colorIndex)
                .setPoint(normalisedPoint(event.x, event.y)).build()
            addPoint(mark)
            listener?.onPoint(mark)
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (mark in pointers.values) {
            val x = mark.point.x * width
            val y = mark.point.y * height
            paint.color = markColor(mark.color)
            paint.style = Paint.Style.STROKE
            canvas.drawCircle(x, y, radius, paint)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(x, y, radius / 3, paint)
        }
    }
}
