/*
 * Hosts a horizontal row of recorded commands next to a help button. Building the view inflates
 * the layout, connects the list to a lazily created RecordCommandAdapter and gives the help button
 * a click listener that calls whichever HelpInfoListener is set. updateCommands swaps the list
 * contents, and adapter and voiceHelpButton let callers reach the inner pieces directly.
 */
package com.cysavan.presentation.ui.widget.voice

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.cysavan.hileia.R
import com.cysavan.presentation.entiry.RecordCommand
import com.cysavan.presentation.ui.adapter.HorizontalLayoutManager
import com.cysavan.publiclib.utils.OnMultiClickListener

import kotlin.LazyThreadSafetyMode

class RecordCommandView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = -1
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private var rvCommands: RecyclerView? = null
    private var helpButton: VoiceButton? = null
    /**
     * The lazy value is created without locking. It is first read in init, when the view is
     * constructed.
     */
    private val commandAdapter by lazy(LazyThreadSafetyMode.NONE) {
        RecordCommandAdapter()
    }
    private var helpInfoListener: HelpInfoListener? = null

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.record_command_view, this)
        rvCommands = findViewById(R.id.rv_record_commands)
        helpButton = findViewById(R.id.vb_help)
        rvCommands?.layoutManager = HorizontalLayoutManager(context)
        // With no item animator, a list update redraws the rows without change animations.
        rvCommands?.itemAnimator = null
        rvCommands?.adapter = commandAdapter
        // The listener field is read only when a click happens, so a listener set later through
        // setHelpInfoListener still receives clicks.
        helpButton?.setOnClickListener(
            object : OnMultiClickListener() {
                override fun onMultiClick(v: View?) {
                    helpInfoListener?.clickHelpInfo()
                }
            }
        )
    }

    fun updateCommands(list :ArrayList<RecordCommand>){
        // setList replaces the whole data set instead of appending to it.
        commandAdapter.setList(list)
    }
    val adapter get() = commandAdapter
    val voiceHelpButton get() = helpButton
    fun setHelpInfoListener(listener: HelpInfoListener) {
        helpInfoListener = listener
    }
    interface HelpInfoListener {
        fun clickHelpInfo()
    }
}
