/*
 * Shows the voice commands a screen accepts in a bottom bar plus an expandable list, and turns a
 * recognised phrase into an action. Both child views pass phrases into vHandle, which checks
 * voices first and then the built-in expand and collapse phrases; assigning voices feeds the
 * bottom bar before collapsing the list.
 */
package com.cysavan.presentation.ui.widget.voice

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.cysavan.hileia.R
import com.cysavan.presentation.entiry.VoiceCommandBean

class VoicesCommandView:LinearLayout{
     constructor(context: Context?) : this(context, null)
     constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, -1)
     constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The child views are looked up right after inflating because vHandle and the voices
        // setter read these lateinit fields and would throw if they were unset.
        LayoutInflater.from(context).inflate(R.layout.voice_layout_voice_hint, this)
        moreView = findViewById<MoreVoiceView>(R.id.more_view)
        bottomView = findViewById<BottomVoiceView>(R.id.bottom_view)
        bottomView.handleVoice = {
            vHandle.handleVoiceResult("", it)
        }
        moreView.handleVoice = {
            vHandle.handleVoiceResult("", it)
        }
        closeTv = findViewById<TextView>(R.id.tv_close)
    }
    /**
     * Returns true when the phrase was consumed. The key argument is not read here.
     */
    val vHandle: IVoiceHandle = object : IVoiceHandle {
        override fun handleVoiceResult(key: Any, command: String): Boolean {
            Log.d(TAG, "handleVoiceResult: $command")
                // Screen-specific commands are matched before the built-in phrases, so a bean
                // whose command equals the expand or collapse phrase takes that phrase over.
                var bean = getVoiceCommandBeanByCommand(command)
                if (bean != null) {
                    bean.view?.performClick()
                    bean.callBack?.invoke()
                    return true
                }
                when(command){
                    context.getString(R.string.voice_more)->{
                        val commands = bottomView.drawCommands
                        // Only the commands the bottom bar could not show go to the list: with 8
                        // commands and showCommandIndex 5, entries 5 to 7 are passed. The flag
                        // says whether the back command is among all the commands.
                        moreView.updateCommands(commands.subList(bottomView.showCommandIndex, commands.size), commands.contains(context.getString(R.string.glass_job_back)))
                        moreView.visibility = View.VISIBLE
                        closeTv.visibility = View.VISIBLE
                        bottomView.showMore = true
                        this@VoicesCommandView.setBackgroundResource(R.color.voice_command_bg)
                        bottomView.postInvalidate()
                        return true
                    }
                    context.getString(R.string.voice_close_more)->{
                        moreView.visibility = View.GONE
                        bottomView.showMore = false
                        closeTv.visibility = View.GONE
                        this@VoicesCommandView.setBackgroundResource(R.color.voice_command_bg_transparent)
                        bottomView.postInvalidate()
                        return true
                    }
                    context.getString(R.string.bretha_lase_step)->{
                        return true
                    }

                }
                return false
        }

    }
    /**
     * Linear scan by exact text; with duplicate commands the first one in the list wins.
     */
    private fun getVoiceCommandBeanByCommand(command: String):VoiceCommandBean?{
        voices.forEach {
            if (it.command == command){
                return it
            }
        }
        return null
    }
    private lateinit var bottomView: BottomVoiceView
    private lateinit var moreView: MoreVoiceView
    private val TAG = VoicesCommandView::class.simpleName
    private lateinit var closeTv: TextView

    /**
     * Empties the list in place, which bypasses the setter, so the bottom bar is not reformatted
     * and an open list stays open.
     */
    fun clearVoices(){
        voices.clear()
        invalidate()
    }
    // Setting new commands refreshes the bottom bar and collapses the expanded list
    var voices:MutableList<VoiceCommandBean > = mutableListOf()
        set(value){
            field = value
            // A formatting failure is only printed, so the new list is kept and the list still
            // collapses below.
            try{
                bottomView.formatCommand(value)
            }catch (e: Exception){
                e.printStackTrace()
            }
            vHandle.handleVoiceResult("", context.getString(R.string.voice_close_more))
        }
}
