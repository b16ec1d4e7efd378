/*
 * Shows call participants who have neither video nor audio as avatar tiles, each with a name and a
 * status overlay derived from the participant's session state. Two parallel lists hold the data:
 * the channel state at index i and the member record at index i describe the same user. addAvatar,
 * updateAvatar and removeAvatar change both lists at the same index before notifying the
 * RecyclerView. Binding pairs the two entries at a position with the matching entry of the shared
 * conference avatar list, and updateUserInfo then picks the name, the avatar picture or text seed,
 * and the overlay.
 */
package com.cysavan.presentation.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.hileia.common.entity.proto.EntityOuterClass.Entity.ChannelUserData
import com.hileia.common.entity.proto.EntityOuterClass.Entity.ChannelUserStateInfo
import com.hileia.common.utils.XLog
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.net.model.AvatarEntity
import com.cysavan.hileiaps.net.model.MemberRes
import com.cysavan.hileiaps.utils.ExtUtils
import com.cysavan.hileiaps.utils.StringUtils
import com.cysavan.presentation.utils.ColorUtils
import com.cysavan.publiclib.glidemodule.GlideUtil
import com.cysavan.publiclib.glidemodule.HiGlideApp
import com.cysavan.publiclib.widget.NiceImageView
import com.cysavan.publiclib.widget.loadingView.AVLoadingIndicatorView

import java.util.concurrent.CopyOnWriteArrayList

class NoVideoAudioUserAdapter(
    private val context: Context,
) : RecyclerView.Adapter<NoVideoAudioUserAdapter.ViewHolder>() {
    companion object {
        /**
         * Also used by the nested ViewHolder when it logs names.
         */
        private const val TAG = "NoVideoAudioUserAdapter"
    }

    /**
     * 无视频的音频用户数据
     * */
    var mNoVideoAudioUserList: CopyOnWriteArrayList<ChannelUserStateInfo> =
        CopyOnWriteArrayList()
    /**
     * Member records aligned by index with mNoVideoAudioUserList. The item count comes from that
     * list alone, so this one must be at least as long for every bound position to exist.
     */
    var mNoVideoPSCallList: CopyOnWriteArrayList<MemberRes> =
        CopyOnWriteArrayList()

    init {
        this.setHasStableIds(true)
    }

    /**
     * Ids equal positions, so an id follows the slot rather than the user; after a removal, every
     * later user takes a new id.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemCount(): Int = mNoVideoAudioUserList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_incall_avatar_inactive,
                parent,
                false,
            ),
        )
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // Payloads are ignored, so every partial update rebinds the whole tile.
        onBindViewHolder(holder, position)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
    ) {
        val user: ChannelUserStateInfo = mNoVideoAudioUserList[position]
        val member: MemberRes = mNoVideoPSCallList[position]
        // Looked up on each bind by matching userID against leiaID. It is null when the shared
        // list has no entry for this user, and that selects the name-based fallback in
        // updateUserInfo.
        val currentAvatar: AvatarEntity? = HiLeiaPS.conferenceConfig.mTotalAvatarList.firstOrNull {
            it.leiaID == user.userID
        }
        updateUserInfo(holder, user, member, currentAvatar)
    }

    /**
     * 更新用户信息，头像/姓名/下边的状态条
     */
    private fun updateUserInfo(
        holder: ViewHolder,
        channelUserStateInfo: ChannelUserStateInfo,
        caller: MemberRes,
        avatarEntity: AvatarEntity?,
    ) {
        // The member's name is used unless ExtUtils.isNullString reports it as empty, in which
        // case memberName is used.
        val name =
            if (ExtUtils.isNullString(caller.name)) caller.memberName else caller.name
        // Only the label becomes the localized "me" string for the local user; the avatar text
        // seed below still uses name.
        val showName = if (channelUserStateInfo.isSelf) context.getString(R.string.user_name_me) else name
        holder.setName(showName)
        // A URL avatar is loaded with Glide, with default_portrait as the fallback image. A
        // non-URL avatar string becomes the text seed, so avatar "AB" with a bgColor set gives
        // setTextSeed("AB", parsed color).
        if (avatarEntity != null && !ExtUtils.isNullString(avatarEntity.avatar)) {
            if (StringUtils.isUrl(avatarEntity.avatar)) {
                GlideUtil.loadAvatar(
                    HiGlideApp.with(holder.itemView),
                    holder.itemView.findViewById<NiceImageView>(R.id.img_avatar_inactive),
                    avatarEntity.avatar,
                    R.drawable.default_portrait,
                )
            } else {
                if (!ExtUtils.isNullString(avatarEntity.bgColor)) {
                    // Color.parseColor throws on strings it cannot read, so any failure falls back
                    // to the seed without an explicit color.
                    try {
                        holder.itemView.findViewById<NiceImageView>(R.id.img_avatar_inactive).setTextSeed(avatarEntity.avatar, Color.parseColor(ColorUtils.getARGBColor(avatarEntity.bgColor)))
                    } catch (e: Throwable) {
                        holder.itemView.findViewById<NiceImageView>(R.id.img_avatar_inactive).setTextSeed(avatarEntity.avatar)
                    }
                } else {
                    holder.itemView.findViewById<NiceImageView>(R.id.img_avatar_inactive).setTextSeed(avatarEntity.avatar)
                }
            }
        } else {
            // With no usable avatar string, the display name is the seed. It is still coloured by
            // bgColor when an entity exists and has one.
            if (avatarEntity != null && !ExtUtils.isNullString(avatarEntity.bgColor)) {
                try {
                    holder.itemView.findViewById<NiceImageView>(R.id.img_avatar_inactive).setTextSeed(name, Color.parseColor(ColorUtils.getARGBColor(avatarEntity.bgColor)))
                } catch (e: Throwable) {
                    holder.itemView.findViewById<NiceImageView>(R.id.img_avatar_inactive).setTextSeed(name)
                }
            } else {
                holder.itemView.findViewById<NiceImageView>(R.id.img_avatar_inactive).setTextSeed(name)
            }
        }

        // Other users get an overlay chosen by sessionState, refined by stateReason for state 1.
        // For example, sessionState 1 with stateReason 2 calls setMask(false, lost-connect text),
        // which hides the spinner and shows that label in the status bar.
        if (!channelUserStateInfo.isSelf) {
            // session state codes 0..4, state reason codes 0..3 and 8
            when (channelUserStateInfo.sessionState) {
                0,
                -> holder.setMask(
                    true,
                    R.string.voip_incall_waiting,
                    R.drawable.common_avatar_mask,
                )

                1,
                -> when (channelUserStateInfo.stateReason) {
                    0,
                    -> holder.setMask(
                        true,
                        R.string.voip_incall_waiting,
                        R.drawable.common_avatar_mask,
                    )

                    1,
                    -> holder.setMask(
                        false,
                        R.string.voip_incall_leave,
                        R.drawable.common_avatar_mask,
                    )

                    2,
                    -> holder.setMask(
                        false,
                        R.string.voip_incall_lost_connect,
                        R.drawable.red_avatar_mask,
                    )

                    3,
                    -> holder.setMask(
                        false,
                        R.string.voip_incall_busy,
                        R.drawable.red_avatar_mask,
                    )

                    // Reason 8 splits on deviceType: 0 shows the offline label and any other type
                    // shows the timeout label.
                    8,
                    -> if (channelUserStateInfo.deviceType == 0) {
                        holder.setMask(
                            false,
                            R.string.voip_incall_offline,
                            R.drawable.common_avatar_mask,
                        )
                    } else {
                        holder.setMask(
                            false,
                            R.string.voip_incall_timeout,
                            R.drawable.common_avatar_mask,
                        )
                    }

                    else -> holder.setMask(
                        true,
                        R.string.voip_incall_waiting,
                        R.drawable.common_avatar_mask,
                    )
                }

                2,
                -> holder.setMask(
                    false,
                    R.string.voip_incall_busy,
                    R.drawable.common_avatar_mask,
                )

                3,
                -> holder.setMask(
                    true,
                    R.string.voip_incall_answering,
                    R.drawable.common_avatar_mask,
                )

                // State 4 clears both the overlay and the status bar, because message id 0 hides
                // the label. A sessionState outside 0..4 changes nothing, leaving the tile as its
                // previous binding set it.
                4,
                -> holder.setMask(
                    false,
                    0,
                    R.drawable.common_avatar_mask,
                )

                else -> {}
            }
        } else {
            // The local user never shows an overlay or a status label.
            holder.setMask(false, 0, R.drawable.common_avatar_mask)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * When visible is true, the dimming overlay and its spinner are shown and the status bar
         * is hidden. Otherwise the overlay and spinner go away and the status bar shows msgId, or
         * is hidden when msgId is 0.
         */
        fun setMask(
            visible: Boolean,
            msgId: Int,
            styleId: Int,
        ) {
            if (visible) {
                itemView.findViewById<ConstraintLayout>(R.id.cl_status_bg).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.rl_mask).visibility = View.VISIBLE
                itemView.findViewById<AVLoadingIndicatorView>(R.id.indicator).show()
            } else {
                itemView.findViewById<ConstraintLayout>(R.id.rl_mask).visibility = View.GONE
                itemView.findViewById<AVLoadingIndicatorView>(R.id.indicator).hide()
                if (msgId == 0) {
                    itemView.findViewById<ConstraintLayout>(R.id.cl_status_bg).visibility = View.GONE
                } else {
                    itemView.findViewById<ConstraintLayout>(R.id.cl_status_bg).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.txt_status_label).setText(msgId)
                }
            }
        }

        fun setName(name: String) {
            // Logs every name as it is bound, once per bind.
            XLog.i(TAG, "setName %s", name)
            itemView.findViewById<TextView>(R.id.txt_name).text = name
        }
    }

    /**
     * 无视频无音频数据添加
     * */
    fun addAllAvatar(
        userData: ChannelUserData,
        callee: MutableList<MemberRes>,
    ) {
        // Pairs each channel user with the member whose leiaID equals its userID, but only when
        // both lists have the same size; with different sizes nothing is added. A user matching
        // two members is passed to addAvatar twice, and the second call becomes an update.
        if (userData.channelUserArrayList.size == callee.size) {
            for (userStateInfo in userData.channelUserArrayList) {
                for (caller in callee) {
                    if (userStateInfo.userID == caller.leiaID) {
                        addAvatar(userStateInfo, caller)
                    }
                }
            }
        }
    }

    fun addAvatar(
        userStateInfo: ChannelUserStateInfo,
        caller: MemberRes,
    ) {
        val existing = mNoVideoAudioUserList.firstOrNull {
            it.userID == userStateInfo.userID
        }
        // A new user is appended to both lists so the indices stay aligned. The insert is
        // announced at the new last index: a size of 3 after adding gives position 2.
        if (existing == null) {
            mNoVideoAudioUserList.add(userStateInfo)
            mNoVideoPSCallList.add(caller)
            notifyItemInserted(mNoVideoAudioUserList.size - 1)
        } else {
            // 添加一个已经存在的，直接更新
            updateAvatar(userStateInfo, caller)
        }
    }

    /**
     * Only requests a rebind, because the tile rereads the shared conference avatar list; that
     * list must already hold the new entity. Users not in this adapter are ignored.
     */
    fun updateAvatar(avatarEntity: AvatarEntity) {
        val index = mNoVideoAudioUserList.indexOfFirst {
            it.userID == avatarEntity.leiaID
        }
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    fun updateAvatar(
        userStateInfo: ChannelUserStateInfo,
        caller: MemberRes,
    ) {
        val index = mNoVideoAudioUserList.indexOfFirst {
            it.userID == userStateInfo.userID
        }
        // Replaces both records at the same index so the pair stays matched; unknown users are
        // ignored.
        if (index != -1) {
            // 更新成员信息
            mNoVideoAudioUserList.set(index, userStateInfo)
            mNoVideoPSCallList.set(index, caller)
            notifyItemChanged(index)
        }
    }

    fun removeAvatar(userStateInfo: ChannelUserStateInfo) {
        val index = mNoVideoAudioUserList.indexOfFirst {
            it.userID == userStateInfo.userID
        }
        if (index != -1) {
            // Removing from both lists at the same index keeps every later pair aligned.
            mNoVideoAudioUserList.removeAt(index)
            mNoVideoPSCallList.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun removeAllAvatar() {
        // Empties both lists together so they stay the same length.
        mNoVideoAudioUserList.clear()
        mNoVideoPSCallList.clear()
    }
}
