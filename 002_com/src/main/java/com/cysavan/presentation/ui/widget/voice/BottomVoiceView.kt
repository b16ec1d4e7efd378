/*
 * A one-line voice bar that draws a start icon on the left and a row of command labels with thin
 * split lines between them. On the right it draws a "more" icon and label. formatCommand turns
 * VoiceCommandBean entries into drawCommands, and the setter of drawCommands triggers a redraw.
 * onMeasure places the icon rectangles, and onDraw depends on them. While drawing, onDraw records
 * one hit rectangle for each label it drew and then a final one for the "more" area.
 * dispatchTouchEvent checks the down and up points against those rectangles through
 * getClickCommand and passes the resulting string to handleVoice.
 */
package com.cysavan.presentation.ui.widget.voice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.cysavan.hileia.R
import com.cysavan.presentation.entiry.VoiceCommandBean
import com.cysavan.presentation.toPx
import kotlin.math.abs

class BottomVoiceView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = -1) :
    View(context, attrs, defStyleAttr) {

    private val textSize: Float = 12f.toPx()
    private var textColor: Int = R.color.white_color
    private val paint = Paint()
    private val bgRect = Rect()
    private val textStart = 30f.toPx()
    /**
     * Assigning a new list resets the visible count and asks for a redraw, so the rectangles used
     * for taps are rebuilt on the next onDraw.
     */
    var drawCommands = listOf<String>()
        set(value) {
            field = value
            showCommandIndex = 0
            invalidate()
        }
    /**
     * The number of commands that fit on the last draw. onDraw resets it to 0 and counts it again
     * on every pass.
     */
    internal var showCommandIndex = 0
    /**
     * Hit rectangles kept in drawing order. Index i matches drawCommands[i], and the last entry is
     * always the "more" area.
     */
    private var clickRectS: MutableList<Rect>
    private var textBound: Rect
    private var downX = 0f
    private var downY = 0f
    private val TAG: String? = BottomVoiceView::class.simpleName
    var handleVoice: ((String) -> Unit)? = null
    private var startBitmap: Bitmap =
        BitmapFactory.decodeResource(this.context.resources, R.mipmap.voice_icon)
    /**
     * When true, the "more" icon and label are not drawn, and a tap on the last rectangle returns
     * the close-more string instead.
     */
    internal var showMore = false
    private var startBmpRect = Rect(0, 0, startBitmap.width, startBitmap.height)
    private var startBmpDrawRect = Rect()
    private val startBmpW = 24f.toPx()
    private val startBmpH = 24f.toPx()
    private val startBmpPadding = 2f.toPx()
    private var endBitmap: Bitmap =
        BitmapFactory.decodeResource(this.context.resources, R.mipmap.voice_ic_more)
    private var endBmpRect = Rect(0, 0, endBitmap.width, endBitmap.height)
    private var endBmpDrawRect = Rect()
    private val endBmpW = 20f.toPx()
    private val endBmpH = 20f.toPx()
    private val endBmpPaddingV = 4f.toPx()
    private val endBmpPaddingH = 4f.toPx()
    private var closeMoreDrawRect = Rect()
    private val closeMoreText: String
    private val moreText: String
    private val voiceTextPaddingH = 13f.toPx()

    init {
        paint.textSize = textSize
        // Below API 23 the paint keeps its default colour, because getColor(int) is only called on
        // M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            paint.color = this.context.getColor(R.color.white_color)
        }
        moreText = resources.getString(R.string.voice_more)
        closeMoreText = resources.getString(R.string.voice_close_more)
        paint.isAntiAlias = true
        clickRectS = mutableListOf()
        textBound = Rect()
    }

    /**
     * 处理语音指令, 以序号前缀开头的指令只保留第一条, 显示为 首字X第三字
     */
    internal fun formatCommand(voices: List<VoiceCommandBean>) {
        val commands = mutableListOf<String>()
        var addIndex = false
        voices.forEach {
            // Skipping empty commands keeps the command[0] access below within bounds.
            if (it.command.isEmpty()) {
                return@forEach
            }
            // Only the first command that starts with the prefix character is kept, shown as its
            // first character, then X, then its third character. With P as the prefix character,
            // ["P1A", "go", "P2B"] becomes ["PXA", "go"].
            if (it.command[0] == context.getString(R.string.voice_index_start)[0]) {
                if (!addIndex) {
                    commands.add("${it.command[0]}X${it.command[2]}")
                    addIndex = true
                }
            } else {
                commands.add(it.command)
            }
        }
        // Assigning through the setter resets showCommandIndex and triggers invalidate.
        drawCommands = commands
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            it.drawBitmap(startBitmap, startBmpRect, startBmpDrawRect, paint)
            paint.getTextBounds(moreText, 0, moreText.length, textBound)
            // The baseline centres the text vertically. For example, with a height of 40 and
            // bounds top -12 and bottom 3, y = 20 + 4.5 = 24.5. The bounds of moreText are used
            // for every label, so all labels share this baseline.
            val y = it.height / 2f + abs(textBound.top + textBound.bottom) / 2
            // The "more" label starts at the right edge of the end icon.
            var x = endBmpDrawRect.right.toFloat()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                paint.color = context.getColor(R.color.white_color)
            }
            if (!showMore) {
                it.drawBitmap(endBitmap, endBmpRect, endBmpDrawRect, paint)
                it.drawText(moreText, x, y, paint)
            }
            // Each label takes its text width plus padding on both sides. For example, with start
            // 30, padding 13 and width 50, the text is drawn at 43 and lastX moves to 106.
            var lastX = textStart
            clickRectS.clear()
            showCommandIndex = 0
            drawCommands.forEach { command ->
                paint.getTextBounds(command, 0, command.length, textBound)
                x = lastX + voiceTextPaddingH
                lastX += (voiceTextPaddingH)*2 + textBound.width()
                // lastX only grows, so once one label would reach the end icon, every later label
                // is skipped too. The drawn labels are therefore always a leading part of
                // drawCommands.
                if (lastX < endBmpDrawRect.left) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        paint.color = context.getColor(R.color.voice_split_color)
                    }
                    // The split line sits at the left edge of the label's slot. The paint colour
                    // is switched to the split colour and then back to white before the text is
                    // drawn.
                    drawSplitLine(it, x- voiceTextPaddingH)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        paint.color = context.getColor(R.color.white_color)
                    }
                    it.drawText(command, x, y, paint)
                    // The hit area covers the full slot width, padding included, and the full
                    // height of the view.
                    clickRectS.add(Rect((x - voiceTextPaddingH).toInt(), 0, lastX.toInt(), it.height))
                    showCommandIndex++
                }
            }
            // Added after the labels, so it is always last. It spans from the end icon's left edge
            // to the view's right edge.
            clickRectS.add(Rect(endBmpDrawRect.left, 0, it.width, it.height))
        }
    }

    /**
     * Draws a bar 1 pixel wide, inset by 10f.toPx() at the top and bottom, with a raw corner
     * radius of 10.
     */
    private fun drawSplitLine(canvas: Canvas, x: Float) {
        canvas.drawRoundRect(
            x - 0.5f,
            10f.toPx(),
            x + 0.5f,
            height - 10f.toPx(),
            10f,
            10f,
            paint
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = measuredWidth
        val h = measuredHeight
        bgRect.set(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom)
        startBmpDrawRect.set(
            (paddingLeft + startBmpPadding).toInt(),
            (paddingTop + startBmpPadding).toInt(),
            (paddingLeft + startBmpPadding + startBmpW).toInt(),
            (paddingTop + startBmpPadding + startBmpH).toInt()
        )
        // The end icon sits 36f.toPx() in from the right edge. Its height is the view height minus
        // the vertical padding, not endBmpH.
        endBmpDrawRect.set(
            (w - 36f.toPx() - endBmpW).toInt(),
            endBmpPaddingV.toInt(),
            (w - 36f.toPx()).toInt(),
            (h - endBmpPaddingV).toInt()
        )
        closeMoreDrawRect.set((w - 60f.toPx()).toInt(), 0, w, h)

    }

    /**
     * Always returns true, so this view consumes every gesture. MOVE events are ignored, so only
     * the down and up points decide a tap.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                Log.d(TAG, "onTouchEvent:down ${event.x} -- ${event.y}")
            }
            MotionEvent.ACTION_UP -> {
                val command =
                    getClickCommand(
                        downX,
                        downY,
                        event.x,
                        event.y
                    )
                handleVoice?.invoke(command)
            }
        }
        return true
    }

    /**
     * A tap counts only when the down point and the up point fall inside the same rectangle. If no
     * rectangle matches, the index stays -1.
     */
    private fun getClickCommand(downX: Float, downY: Float, upX: Float, upY: Float): String {
        var clickIndex = -1
        clickRectS.forEachIndexed { index, rect ->
            if (rect.contains(downX.toInt(), downY.toInt()) && rect.contains(
                    upX.toInt(),
                    upY.toInt()
                )
            ) {
                clickIndex = index
            }
        }
        // Before the first draw the list is empty, so size - 1 is -1. In that case a tap that hit
        // nothing still returns the "more" text.
        if (clickIndex == clickRectS.size - 1) {
            return if (showMore) context.getString(R.string.voice_close_more) else context.getString(
                R.string.voice_more
            )
        }
        // The index check turns a miss into an empty string, which is still passed on to
        // handleVoice.
        return if (clickIndex in drawCommands.indices) drawCommands[clickIndex] else ""
    }
}
