package com.cysavan.presentation.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager

/**
 * The sticker icons of one SLAM pager tab (asset URIs), tapped by position.
 */
class SlamImageAdapter(private val context: Context, private val glide: RequestManager) :
    RecyclerView.Adapter<SlamImageAdapter.ImageHolder>() {

    interface ItemClickListener {
        fun onItemClick(position: Int, view: View?)
    }

    class ImageHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    private val images = ArrayList<String>()
    private var itemClickListener: ItemClickListener? = null

    fun addAll(list: ArrayList<String>) {
        val start = images.size
        images.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun setItemClickListener(listener: ItemClickListener) {
        itemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val size = (64 * context.resources.displayMetrics.density).toInt()
        val image = ImageView(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        return ImageHolder(image)
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        glide.load(images[position]).into(holder.image)
        holder.image.setOnClickListener { itemClickListener?.onItemClick(position, it) }
    }

    override fun getItemCount(): Int = images.size
}
