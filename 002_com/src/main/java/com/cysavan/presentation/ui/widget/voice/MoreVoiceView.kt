/*
 * Shows a wrapping grid of voice command chips, listing the app's system command strings first and
 * then the caller's commands, and passes the text of a tapped chip to handleVoice. The layout is
 * inflated once when the view is built, while each updateCommands call creates a new adapter and
 * layout manager.
 */
package com.cysavan.presentation.ui.widget.voice

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.cysavan.hileia.R
import com.cysavan.presentation.ui.adapter.CommandAdapter

class MoreVoiceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = -1
) : LinearLayout(context, attrs, defStyleAttr) {

    var recyclerView: RecyclerView
    /**
     * Gets the text of the tapped chip. While it is null, taps do nothing.
     */
    var handleVoice: ((String) -> Unit)? = null

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.voice_layout_voice_more, this)
        recyclerView = findViewById(R.id.recycler_view)
    }

    /**
     * Duplicates are not removed, so a command that is in both the system array and commands
     * appears twice.
     */
    fun updateCommands(commands: List<String>, includeBack: Boolean = false) {
        val list = ArrayList<String>()
        // System commands first; the "back" command is left out when includeBack is set
        resources.getStringArray(R.array.voice_system_command).forEach { value ->
            if (!includeBack ||
                context.getString(R.string.glass_job_back) != value
            ) {
                list.add(value)
            }
        }
        commands.forEach { value ->
            list.add(value)
        }
        // Each call replaces the previous adapter, so the click hook below has to be attached
        // again every time.
        val adapter = CommandAdapter(context, list)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = FlexboxLayoutManager(context, FlexDirection.ROW)
        adapter.onItemClick = { _, data ->
            handleVoice?.invoke(data)
        }
    }
}
