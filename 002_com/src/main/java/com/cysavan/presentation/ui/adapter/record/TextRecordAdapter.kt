package com.cysavan.presentation.ui.adapter.record

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cysavan.hileia.R

/**
 * The text tags of a mark, as chips; the chosen one is highlighted like a chosen category.
 */
class TextRecordAdapter : BaseQuickAdapter<VideoSourceItem, BaseViewHolder>(R.layout.item_category) {

    override fun convert(holder: BaseViewHolder, item: VideoSourceItem) {
        holder.setText(R.id.item_tv_category, item.info)
        holder.getView<View>(R.id.item_tv_category)
            .setBackgroundResource(if (item.inChoose) R.drawable.categray_bg_checked else R.drawable.categray_bg)
    }
}
