/*
 * Binds each RecordCommand to the VoiceButton in item_record_command, passing its command text and
 * needRegister flag so the button decides how to register itself.
 */
package com.cysavan.presentation.ui.widget.voice

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cysavan.hileia.R
import com.cysavan.presentation.entiry.RecordCommand

class RecordCommandAdapter :
    BaseQuickAdapter<RecordCommand, BaseViewHolder>(R.layout.item_record_command) {
    init {
        setHasStableIds(true)
    }

    override fun convert(holder: BaseViewHolder, item: RecordCommand) {
        holder.getView<VoiceButton>(R.id.voice_item).setText(item.command, item.needRegister)
    }
}
