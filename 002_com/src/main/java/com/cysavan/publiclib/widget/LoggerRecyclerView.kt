/*
 * Shows appended log lines in a scrolling list: each logI, logW or logE call wraps its text and
 * colour in a LogLine, adds it to the adapter's in-memory list and scrolls to the new last row.
 * Lines are only ever added, never removed, so the list grows for as long as the view lives.
 */
package com.cysavan.publiclib.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of log lines, newest at the bottom: info white, warning yellow, error red.
 */
class LoggerRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private val logAdapter = LogAdapter()

    init {
        // stackFromEnd keeps a short list against the bottom edge, so the newest line sits at the
        // bottom even before the rows fill the view.
        layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
        adapter = logAdapter
    }

    fun logI(msg: String?) = log(Color.WHITE, msg)

    fun logW(msg: String?) = log(Color.YELLOW, msg)

    fun logE(msg: String?) = log(Color.RED, msg)

    private fun log(color: Int, msg: String?) {
        // A null message becomes an empty row rather than being dropped.
        logAdapter.add(LogLine(color, msg.orEmpty()))
        // The line has just been added, so itemCount is at least 1 and the index is never
        // negative; with 3 lines this scrolls to row 2.
        scrollToPosition(logAdapter.itemCount - 1)
    }

    private class LogLine(val color: Int, val text: String)

    private class LogHolder(val textView: TextView) : ViewHolder(textView)

    private class LogAdapter : Adapter<LogHolder>() {
        private val lines = ArrayList<LogLine>()

        fun add(line: LogLine) {
            lines.add(line)
            // Notifying only the new position lets RecyclerView bind one new row instead of
            // rebinding every row.
            notifyItemInserted(lines.size - 1)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogHolder {
            val textView = TextView(parent.context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setShadowLayer(2f, 1f, 1f, Color.BLACK)
            }
            return LogHolder(textView)
        }

        override fun onBindViewHolder(holder: LogHolder, position: Int) {
            holder.textView.text = lines[position].text
            holder.textView.setTextColor(lines[position].color)
        }

        override fun getItemCount(): Int = lines.size
    }
}
