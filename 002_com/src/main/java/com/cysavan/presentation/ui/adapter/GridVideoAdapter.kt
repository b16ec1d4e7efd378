/*
 * Shows each call participant's video in a 12-span grid, keeping three lists aligned by index:
 * userInfoList (state), callList (display names) and the adapter's data (GridVideo with view and
 * user id). add, update, remove and removeAll change all three together, then notify the
 * RecyclerView, and all but removeAll also call the VideoChangeListener. A full bind moves the
 * participant's video view into the item frame, sets the mic icon and name, then sizes the item
 * from VideoLayoutCalculator using the 16:9 screen size that refreshSize caches in init. A bind
 * with a payload refreshes only the mic icon. The RecyclerView must use getGridLayoutManager so
 * that span sizes follow the participant count.
 */
package com.cysavan.presentation.ui.adapter

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hileia.common.enginer.LeiaBoxEngine
import com.hileia.common.entity.proto.EntityOuterClass
import com.hileia.common.utils.XLog
import com.cysavan.hileia.R
import com.cysavan.hileiaps.net.model.MemberRes
import com.cysavan.presentation.Constants
import com.cysavan.presentation.ui.adapter.record.GridVideo
import com.cysavan.presentation.utils.VideoLayoutCalculator
import com.cysavan.publiclib.utils.DensityUtil
import com.cysavan.publiclib.utils.DrawableUtil
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.ScreenUtils
import java.util.concurrent.CopyOnWriteArrayList

class GridVideoAdapter(context: Context) :
    BaseQuickAdapter<GridVideo, GridVideoAdapter.VideoViewHolder>(R.layout.item_grid_video, null) {
    companion object {
        private const val TAG = "GridVideoAdapter"
        /**
         * Shared by all adapter instances and computed only by the first one, since refreshSize
         * skips the work once both values are non-zero.
         */
        var mScreenWidth: Int = 0
        var mScreenHeight: Int = 0
    }

    private val mAppContext: Context = context

    //用户信息(id,position顺序都根据userInfoList)
    private val userInfoList =
        CopyOnWriteArrayList<EntityOuterClass.Entity.ChannelUserStateInfo>()
    //来电列表
    private val callList = CopyOnWriteArrayList<MemberRes>()
    /**
     * Read once at construction; convert compares each tile's user id with it to show the "me"
     * label.
     */
    private var mSelfUserId =
        LeiaBoxEngine.getInstance().accountManager().userInfo.userID

    var mVideoChangeListener: VideoChangeListener? = null

    init {
        refreshSize()
    }

    fun getGridLayoutManager(): GridLayoutManager {
        // 12 spans allow full (12), half (6), third (4) and quarter (3) widths. 1 user gives 12,
        // 2–4 users give 6 (two per row), 5–9 give 4, 10–16 give 3, and more than 16 fall back to
        // 6.
        val gridLayoutManager = GridLayoutManager(mAppContext, 12)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                var spanSize = 6
                val dataSize = userInfoList.size
                if (dataSize <= 4) {
                    spanSize = getSpanSizeLess4(position, dataSize)
                } else if (dataSize <= 9) {
                    spanSize = 4
                } else if (dataSize <= 16) {
                    spanSize = 3
                }
                return spanSize
            }
        }
        gridLayoutManager.orientation = GridLayoutManager.VERTICAL
        return gridLayoutManager
    }

    /**
     * Only a single tile gets the full 12 spans; with 2–4 tiles each takes half a row.
     */
    private fun getSpanSizeLess4(position: Int, dataSize: Int): Int {
        var spanSize = 6
        if (position == 0 && dataSize == 1) {
            spanSize = 12
        }
        return spanSize
    }

    //根据屏幕比例重设宽高(16:9)
    private fun refreshSize() {
        // A zero value means not yet computed.
        if (mScreenWidth == 0 || mScreenHeight == 0) {
            val screenSize = ScreenUtils.getScreenSize(mAppContext)

            var width = 0
            var height = 0
            // Puts the longer side in width, so the result is the same in portrait and landscape.
            if (screenSize[0] > screenSize[1]) {
                width = screenSize[0]
                height = screenSize[1]
            } else {
                width = screenSize[1]
                height = screenSize[0]
            }
            //重设为 16:9 宽高
            if (width * 9 > height * 16) {
                mScreenHeight = height
                mScreenWidth = (mScreenHeight * 16f / 9).toInt()
            } else {
                mScreenWidth = width
                mScreenHeight = (mScreenWidth * 9f / 16).toInt()
            }
        }
    }

    /**
     * Returns the adapter's own list instance, so any change a caller makes also changes the
     * adapter's state.
     */
    fun getUserInfoList(): MutableList<EntityOuterClass.Entity.ChannelUserStateInfo> {
        return userInfoList
    }

    //添加用户
    fun add(
        view: View,
        userStateInfo: EntityOuterClass.Entity.ChannelUserStateInfo, call: MemberRes
    ) {
        // A user id that is already present is ignored, so adding the same user twice does
        // nothing.
        val position = userInfoList.indexOfFirst { it.userID == userStateInfo.userID }
        if (position == -1) {
            XLog.i(TAG, "add userId=%s, position=%d", userStateInfo.userID, position)
            // The local user is swapped into slot 0 and the former first tile, with its call,
            // moves to the end.
            if (userStateInfo.isSelf && data.isNotEmpty()) {
                //本地用户：顶级或数据内第一个
                val tempItem = data[0]
                // Example: data [A,B] plus self S gives [S,B,A]. callList[0] is appended before
                // slot 0 is overwritten, or the displaced call would be lost. data is edited
                // directly with no insert notice, so the full refresh below is required.
                val tempInfo = userInfoList[0]
                userInfoList[0] = userStateInfo
                userInfoList.add(tempInfo)
                callList.add(callList[0])
                callList[0] = call
                data[0] = GridVideo(view, userStateInfo.userID)
                data.add(tempItem)
            } else {
                //远端用户
                callList.add(call)
                userInfoList.add(userStateInfo)
                addData(GridVideo(view, userStateInfo.userID))
            }

            // addData already reports the insertion, but existing tiles shrink as the count grows
            // (the single full-width tile becomes half width at 2). Those tiles are rebound here;
            // from 5 tiles up, and for a first tile, the whole list is refreshed.
            if (!userStateInfo.isSelf) {
                when (userInfoList.size) {
                    2 -> notifyItemChanged(0)
                    3 -> {
                        notifyItemChanged(0)
                        notifyItemChanged(1)
                    }
                    4 -> {
                        notifyItemChanged(0)
                        notifyItemChanged(1)
                        notifyItemChanged(2)
                    }
                    else -> notifyDataSetChanged()
                }
            }else{
                notifyDataSetChanged()
            }

            mVideoChangeListener?.onChange()
        }
    }

    //刷新用户mic状态
    fun update(
        userStateInfo: EntityOuterClass.Entity.ChannelUserStateInfo
    ) {
        // Replaces the state and notifies with payload 0, which convert routes to updateMicView
        // with volume 0, so only the mic icon is redrawn.
        val position = userInfoList.indexOfFirst { it.userID == userStateInfo.userID }
        if (position != -1) {
            XLog.i(TAG, "update userId=%s", userStateInfo.userID)
            userInfoList[position] = userStateInfo
            notifyItemChanged(position, 0)
            mVideoChangeListener?.onChange()
        }
    }

    //移除用户
    fun remove(
        userStateInfo: EntityOuterClass.Entity.ChannelUserStateInfo
    ) {
        val position = userInfoList.indexOfFirst { it.userID == userStateInfo.userID }
        if (position != -1) {
            XLog.i(TAG, "remove userId=%s", userStateInfo.userID)
            // All three lists must lose the same index to stay aligned; the base adapter's
            // removeAt reports the removal.
            userInfoList.removeAt(position)
            callList.removeAt(position)
            removeAt(position)

            // When 1, 2, 4 or 9 tiles remain, the whole grid is refreshed; for other counts only
            // the tile now at the removed index is rebound.
            if (userStateInfo.isSelf && data.size > position) {
                //本地用户：顶级或数据内第一个
                when (userInfoList.size) {
                    1 -> {
                        notifyDataSetChanged()
                    }
                    2 -> {
                        notifyDataSetChanged()
                    }
                    4 -> {
                        notifyDataSetChanged()
                    }
                    9 -> {
                        notifyDataSetChanged()
                    }
                    else -> {
                        notifyItemChanged(position)
                    }
                }
            } else {
                //远端用户
                when (userInfoList.size) {
                    // One remote tile left: only item 0 is rebound, so it takes the full 12-span
                    // width. Counts not listed get no notice beyond the removal itself.
                    1 -> {
                        notifyItemChanged(0)
                    }
                    2 -> {
                        notifyDataSetChanged()
                    }
                    4 -> {
                        notifyDataSetChanged()
                    }
                    9 -> {
                        notifyDataSetChanged()
                    }
                }
            }

            mVideoChangeListener?.onChange()
        }
    }

    /**
     * Clears all three lists and reports the empty size to the base adapter; the change listener
     * is not called.
     */
    fun removeAll() {
        XLog.i(TAG, "removeAll")
        data.clear()
        userInfoList.clear()
        callList.clear()
        compatibilityDataSizeChanged(0)
    }

    //获取布局信息
    private fun getLayoutRect(viewType: Int): VideoLayoutCalculator.LayoutRect {
        return VideoLayoutCalculator.getLayoutRect(mScreenWidth, mScreenHeight, viewType)
    }

    /**
     * Ids equal positions, so they shift whenever tiles are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun convert(holder: VideoViewHolder, item: GridVideo, payloads: List<Any>) {
        // An empty payload means a full bind. Integer 0 comes from update and redraws the mic with
        // no volume. A Bundle carries a volume under Constants.VOLUME_PROGRESS.
        if (payloads.isEmpty()) {
            convert(holder, item)
        } else if (payloads[0] is Int && (payloads[0]) == 0) {
            updateMicView(holder, 0)
        } else if (payloads[0] is Bundle) {
            val bundle = payloads[0] as Bundle
            updateMicView(holder, bundle[Constants.VOLUME_PROGRESS] as Int)
        }
    }

    override fun convert(holder: VideoViewHolder, item: GridVideo) {
        val videoView = holder.itemView.findViewById<FrameLayout>(R.id.video_view)
        val surfaceView = videoView.getChildAt(0)
        //添加新视频视图
        if (surfaceView != null && surfaceView.getTag(R.id.video_flag) != null && surfaceView.getTag(R.id.video_flag)== item.userId) {
            XLog.d(TAG, "onBindViewHolder no add child")
        } else {
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            val parent = item.videoView.parent
            // A view can have only one parent, so the video view is taken from its previous
            // container first. removeAllViews empties that whole container.
            if (parent != null) {
                XLog.e(TAG, "onBindViewHolder removeAllViews")
                (parent as ViewGroup).removeAllViews()
            }
            // This tag is what the check above reads on later binds.
            item.videoView.setTag(R.id.video_flag, item.userId)
            XLog.e(TAG, "onBindViewHolder addView")
            holder.itemView.findViewById<FrameLayout>(R.id.video_view).removeAllViews()
            holder.itemView.findViewById<FrameLayout>(R.id.video_view)
                .addView(item.videoView, 0, layoutParams)
        }

        //设置 麦克风图标 尺寸 适应
        val micSizes = setMicPadding(holder)
        val drawableSize = micSizes.first
        val imageSize = micSizes.second
        // State and name are looked up by holder.adapterPosition, which relies on userInfoList and
        // callList matching the data order.
        if (userInfoList[holder.adapterPosition].isMicOpen) {
            holder.itemView.findViewById<ImageView>(R.id.img_grid_mic)
                .setImageResource(R.drawable.icon_voice)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.img_grid_mic)
                .setImageResource(R.drawable.icon_voice_silence)
        }
        setMicParams(holder, drawableSize, imageSize)
        // 设置名称 标识
        if (userInfoList[holder.adapterPosition].userID == mSelfUserId) {
            holder.itemView.findViewById<TextView>(R.id.video_name)
                .setText(mAppContext.getString(R.string.user_name_me))
        } else {
            // Uses name when it is set, otherwise falls back to memberName.
            if (callList[holder.adapterPosition].name
                    .isEmpty()
            ) {
                holder.itemView.findViewById<TextView>(R.id.video_name)
                    .setText(callList[holder.adapterPosition].memberName)
            } else {
                holder.itemView.findViewById<TextView>(R.id.video_name)
                    .setText(callList[holder.adapterPosition].name)
            }
        }
        // Sizing runs last and uses the current itemCount, so tiles change size as participants
        // join or leave.
        updateItemViewLayoutParams(holder.adapterPosition, holder.itemView)
    }

    //update volume progress when speaking
    private fun updateMicView(
        holder: VideoViewHolder,
        volumeCount: Int
    ) {
        //设置 麦克风图标 尺寸 适应
        val micSizes = setMicPadding(holder)
        val drawableSize = micSizes.first
        val imageSize = micSizes.second
        if (userInfoList[holder.adapterPosition].isMicOpen) {
            val drawable = ContextCompat.getDrawable(
                LeiaBoxUtils.getContext(),
                R.drawable.icon_voice
            ) as LayerDrawable
            holder.itemView.findViewById<ImageView>(R.id.img_grid_mic)
                .setImageDrawable(drawable)

            //Level取值0-10000，音量按100倍缩放
            val micDrawable =
                holder.itemView.findViewById<ImageView>(R.id.img_grid_mic).drawable
            // Maps volume to the 0–10000 drawable level range. For example, 45 becomes 4500, and
            // 120 becomes 12000, which is clamped to 10000.
            val countScale = volumeCount * 100
            micDrawable.level = if (countScale > 10000) 10000 else countScale
        } else {
            holder.itemView.findViewById<ImageView>(R.id.img_grid_mic)
                .setImageResource(R.drawable.icon_voice_silence)
        }
        setMicParams(holder, drawableSize, imageSize)
    }

    //update layout parameter with size
    private fun updateItemViewLayoutParams(position: Int, itemView: View) {
        // The calculator picks a layout area from the tile count and position, then returns parent
        // and video sizes for the cached 16:9 screen.
        val area =
            VideoLayoutCalculator.getLayoutTypeHeadDown(itemCount, position)
        val rect = getLayoutRect(area) //获取布局信息
        //根据布局信息设置
        val parentParams = itemView.layoutParams
        val videoView = itemView.findViewById<FrameLayout>(R.id.video_view)
        // Items without a video frame keep their current size.
        if (videoView == null) {
            return
        }
        val itemParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        parentParams.width = rect.parentWidth
        parentParams.height = rect.parentHeight
        itemView.layoutParams = parentParams
        itemParams.width = rect.videoWidth
        itemParams.height = rect.videoHeight
        // The video box is centred vertically within the resized tile.
        itemParams.addRule(RelativeLayout.CENTER_VERTICAL)
        videoView.layoutParams = itemParams
    }

    override fun onViewRecycled(holder: VideoViewHolder) {
        super.onViewRecycled(holder)
        // Emptying the frame on recycle frees the participant's video view, so a later bind can
        // attach it to another holder.
        if (holder.itemView.findViewById<View?>(R.id.video_view) != null) {
            holder.itemView.findViewById<FrameLayout>(R.id.video_view).removeAllViews()
        }
        XLog.e(TAG, "onViewRecycled")
    }

    inner class VideoViewHolder(itemView: View) :
        BaseViewHolder(
            itemView
        )

    /**
     * Called after a participant is added, updated or removed.
     */
    interface VideoChangeListener {
        fun onChange()
    }

    /**
     * Scales the current mic drawable to a drawableSize square, sets the ImageView to an imageSize
     * square and sets the name text to 14.
     */
    private fun setMicParams(holder: VideoViewHolder, drawableSize: Int, imageSize: Int) {
        var drawable = holder.itemView.findViewById<ImageView>(R.id.img_grid_mic).drawable
        drawable = DrawableUtil.scaleImage(
            mAppContext,
            drawable,
            drawableSize,
            drawableSize
        )
        holder.itemView.findViewById<ImageView>(R.id.img_grid_mic).setImageDrawable(drawable)
        val imageLayoutParams =
            holder.itemView.findViewById<ImageView>(R.id.img_grid_mic).layoutParams
        imageLayoutParams.width = imageSize
        imageLayoutParams.height = imageSize
        holder.itemView.findViewById<ImageView>(R.id.img_grid_mic).layoutParams = imageLayoutParams
        holder.itemView.findViewById<TextView>(R.id.video_name).setTextSize(14f)
    }

    /**
     * Pads the mic image by 5dp on every side and returns fixed sizes: a 12dp drawable and a 28dp
     * view, leaving an 18dp area inside the padding.
     */
    private fun setMicPadding(holder: VideoViewHolder): Pair<Int, Int> {
        val paddingSize: Int = DensityUtil.dp2px(mAppContext, 5f)
        var drawableSize = DensityUtil.dp2px(mAppContext, 12f)
        var imageSize = DensityUtil.dp2px(mAppContext, 28f)
        holder.itemView.findViewById<ImageView>(R.id.img_grid_mic)
            .setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
        return Pair(drawableSize, imageSize)
    }
}
