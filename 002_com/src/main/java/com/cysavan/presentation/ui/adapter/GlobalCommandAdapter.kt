/*
 * Lists command strings in rows from item_global_command, with BaseQuickAdapter binding each
 * string.
 */
package com.cysavan.presentation.ui.adapter

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cysavan.hileia.R

class GlobalCommandAdapter :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_global_command) {

    init {
        setHasStableIds(true)
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        // Each row shows its string after a middle dot, so "help" appears as "·help".
        holder.itemView.findViewById<TextView>(R.id.tv_item).text = "·$item"
    }
}
