/*
 * Shows each string item, a path or URL handed to the image loader, in the PhotoView of the
 * item_preview_image layout, loading it through HiGlideApp with a cross-fade.
 */
package com.cysavan.presentation.ui.adapter

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.photoview.PhotoView
import com.cysavan.publiclib.glidemodule.HiGlideApp

class PhotoAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_preview_image) {

    override fun convert(holder: BaseViewHolder, item: String) {
        // Scoping the request to the item view and loading into the same PhotoView means a
        // recycled holder's earlier load is replaced by the new one.
        HiGlideApp.with(holder.itemView)
                .load(item)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.itemView.findViewById<PhotoView>(R.id.preview_image))
    }
}
