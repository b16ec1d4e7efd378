/*
 * Shows each VideoSourceItem's info text in the item_category layout and gives the label a checked
 * or unchecked background according to inChoose.
 */
package com.cysavan.presentation.ui.adapter.record

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cysavan.hileia.R

class CategoryAdapter : BaseQuickAdapter<VideoSourceItem, BaseViewHolder>(R.layout.item_category) {

    init {
        // Set in init because RecyclerView rejects this call once the adapter has observers.
        setHasStableIds(true)
    }

    override fun convert(holder: BaseViewHolder, item: VideoSourceItem) {
        holder.setText(R.id.item_tv_category, item.info)
        // Both branches set a background, so a recycled view never keeps the previous item's
        // checked look.
        if (item.inChoose) {
            holder.itemView.findViewById<TextView>(R.id.item_tv_category).setBackgroundResource(R.drawable.categray_bg_checked)
        } else {
            holder.itemView.findViewById<TextView>(R.id.item_tv_category).setBackgroundResource(R.drawable.categray_bg)
        }
    }
}
