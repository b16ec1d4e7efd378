package com.cysavan.presentation.ui.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hileia.common.entity.proto.EntityOuterClass
import com.hileia.common.utils.XLog
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.net.model.AvatarEntity
import com.cysavan.hileiaps.net.model.MemberRes
import java.util.concurrent.CopyOnWriteArrayList

class AudioUserAdapter : RecyclerView.Adapter<AudioViewHolder>() {
    init {
        this.setHasStableIds(true)
    }

    /**
     * Parallel to mAudioPSCallList: one index is one user, so every add, set and remove must touch
     * both lists.
     */
    var mAudioUserList = CopyOnWriteArrayList<EntityOuterClass.Entity.ChannelUserStateInfo>()
    var mAudioPSCallList = CopyOnWriteArrayList<MemberRes>()

    companion object {
        private const val TAG = "AudioUserAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_avatar_view, parent, false)
        return AudioViewHolder(view)
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        val user = mAudioUserList[position]
        val baoUser = mAudioPSCallList[position]
        // Null when no avatar has this user's leiaID.
        val currentAvatar: AvatarEntity? = HiLeiaPS.conferenceConfig.mTotalAvatarList.find { it.leiaID == user.userID }
        holder.bindView(user, baoUser, currentAvatar)
    }

    override fun onBindViewHolder(
        holder: AudioViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // A Bundle payload refreshes only the volume from "volumeProgress"; other payloads
            // bind nothing.
            if (payloads[0] is Bundle) {
                val bundle = payloads[0] as Bundle
                val info = mAudioUserList[position]
                holder.updateView(info, bundle.get("volumeProgress") as Int)
            }
        }
    }

    override fun getItemCount(): Int {
        return mAudioUserList.size
    }

    /**
     * The id is the position, so after a removal the later rows take new ids.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun addAllAvatar(
        userData: EntityOuterClass.Entity.ChannelUserData,
        callee: MutableList<MemberRes>
    ) {
        // Nothing is added unless both lists are the same size; pairs are matched by userID and
        // leiaID.
        if (userData.channelUserArrayList.size == callee.size) {
            userData.channelUserArrayList.forEach { it ->
                callee.forEach { p ->
                    if (it.userID == p.leiaID) {
                        addAvatar(it, p)
                    }
                }
            }
        }
    }

    fun addAvatar(userStateInfo: EntityOuterClass.Entity.ChannelUserStateInfo, caller: MemberRes) {
        val flag =
            mAudioUserList.find { it.userID == userStateInfo.userID }
        // A userID already shown is skipped, so duplicates never enter either list.
        if (flag != null) {
            return
        }
        // A row is shown only for sessionState 4 with video or mic open.
        if (userStateInfo.sessionState == 4 && (userStateInfo.isVideoOpen || userStateInfo.isMicOpen)) {
            mAudioUserList.add(userStateInfo)
            mAudioPSCallList.add(caller)
            notifyItemInserted(mAudioUserList.size -1)
        }
    }


    fun updateAvatar(avatarEntity: AvatarEntity) {
        val position = mAudioUserList.indexOfFirst { it.userID == avatarEntity.leiaID }
        if (position != -1) {
            notifyItemChanged(position)
        }
    }

    fun updateAvatar(userStateInfo: EntityOuterClass.Entity.ChannelUserStateInfo, caller: MemberRes) {
        val position =
            mAudioUserList.indexOfFirst { it.userID == userStateInfo.userID }
        // A present user is updated in place, or removed once it no longer qualifies; an absent
        // one is added only if it qualifies.
        if (position != -1) {
            //包含则更新、移除
            if (userStateInfo.sessionState == 4 && (userStateInfo.isVideoOpen || userStateInfo.isMicOpen)) {
                XLog.i(TAG, "updateAvatar UPDATE")
                mAudioUserList[position] = userStateInfo
                mAudioPSCallList[position] = caller
                notifyItemChanged(position)
            } else {
                XLog.i(TAG, "updateAvatar REMOVE")
                mAudioUserList.removeAt(position)
                mAudioPSCallList.removeAt(position)
                notifyItemRemoved(position)
            }
        } else {
            //不包含则添加
            if (userStateInfo.sessionState == 4 && (userStateInfo.isVideoOpen || userStateInfo.isMicOpen)) {
                XLog.i(TAG, "updateAvatar ADD")
                mAudioUserList.add(userStateInfo)
                mAudioPSCallList.add(caller)
                notifyItemInserted(mAudioUserList.size - 1)
            }
        }
    }

    fun removeAvatar(userStateInfo: EntityOuterClass.Entity.ChannelUserStateInfo) {
        val position =
            mAudioUserList.indexOfFirst { it.userID == userStateInfo.userID }
        if (position != -1) {
            XLog.i(TAG, "removeAvatar REMOVE")
            mAudioUserList.removeAt(position)
            mAudioPSCallList.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun removeAllAvatar() {
        XLog.i(TAG, "removeAll: ")
        mAudioUserList.clear()
        mAudioPSCallList.clear()
    }
}
