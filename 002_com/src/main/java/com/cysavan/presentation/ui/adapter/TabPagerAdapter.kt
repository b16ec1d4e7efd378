/*
 * A pager where each tab page is a five-column grid of images read from a per-tab assets
 * subdirectory. The pager's page count comes from mItems, which addAll sets. instantiateItem
 * builds each page, caches its image paths in mResourcePath under the tab index, and forwards grid
 * clicks as (tab, position) to one outer listener. getAssetImagePath turns such a click back into
 * a path, so it only finds paths for tabs that have been instantiated.
 */
package com.cysavan.presentation.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.hileia.common.utils.XLog
import com.cysavan.hileia.R
import com.cysavan.presentation.Constants
import com.cysavan.presentation.ui.widget.tablayout.ImageItem
import com.cysavan.presentation.utils.AssetsUtils
import com.cysavan.publiclib.glidemodule.HiGlideApp

class TabPagerAdapter : PagerAdapter() {

    private val TAG = "TabPagerAdapter"

    /**
     * Only the size of this list and direct lookups use it; page contents come from assets by tab
     * index.
     */
    private var mItems: List<ImageItem> = ArrayList()

    private var itemClickListener: ItemClickListener? = null


    /**
     * Filled when a page is instantiated; destroyItem leaves entries in place, and
     * re-instantiating a tab overwrites its own entry.
     */
    private val mResourcePath = mutableMapOf<Int, ArrayList<String>>()

    fun getImageItem(position: Int): ImageItem {
        return mItems[position]
    }

    fun addAll(items: Array<ImageItem>) {
        // asList wraps the array, so later writes to that array show through mItems.
        mItems = items.asList()
    }


    fun getAssetImagePath(tab: Int, position: Int): String {
        val list = mResourcePath[tab]
        // For a tab not yet instantiated the list is null and this returns the string "null"
        // instead of throwing; an out-of-range position still throws.
        return list?.get(position).toString()
    }


    /**
     * The position is named tab because each page maps to one asset subdirectory by that index;
     * the returned layout is also the key isViewFromObject matches.
     */
    override fun instantiateItem(container: ViewGroup, tab: Int): Any {
        val layout =
                LayoutInflater.from(container.context).inflate(R.layout.layout_page, container, false)
        val recyclerView = layout.findViewById<RecyclerView>(R.id.rv_pw)
        recyclerView.layoutManager = GridLayoutManager(container.context, 5)
        val adapter = SlamImageAdapter(container.context, HiGlideApp.with(container.context))
        recyclerView.adapter = adapter
        val list = loadAssetPicture(container.context, tab)

        // Lets getAssetImagePath map a click's (tab, position) back to the clicked path.
        mResourcePath[tab] = list

        adapter.addAll(list)
        adapter.setItemClickListener(object : SlamImageAdapter.ItemClickListener {
            override fun onItemClick(position: Int, view: View?) {
                // The captured tab tells the shared listener which page was clicked; clicks before
                // setItemClickListener are dropped.
                itemClickListener?.onItemClick(tab, position)
            }
        })
        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return mItems.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }


    /**
     * For tab 2, each name found in ASSETS_SLAM_SUB_DIRECTORY + "2/" becomes
     * ANDROID_ASSETS_FILE_PATH_PREFIX + ASSETS_SLAM_SUB_DIRECTORY + "2/" + name.
     */
    private fun loadAssetPicture(context: Context, position: Int): ArrayList<String> {
        val images = ArrayList<String>()
        val iconList = AssetsUtils.getAssetPicPath(
                context.applicationContext,
                "${Constants.ASSETS_SLAM_SUB_DIRECTORY}$position/",
                Constants.ASSETS_IMAGE_PREFIX,
                Constants.ASSETS_IMAGE_SUFFIX
        )
        iconList.forEach {
            images.add("${Constants.ANDROID_ASSETS_FILE_PATH_PREFIX}${Constants.ASSETS_SLAM_SUB_DIRECTORY}$position/$it")
        }
        XLog.i(TAG, "assets image size: ${images.size}")
        return images
    }


    interface ItemClickListener {
        fun onItemClick(tab: Int, position: Int)
    }

    fun setItemClickListener(listener: ItemClickListener) {
        itemClickListener = listener
    }
}
