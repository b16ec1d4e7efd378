/*
 * Keeps the rows of a call's user strip: each row pairs a channel user's state with the member
 * record at the same index in a second list. Callers push changes through addAvatar, updateAvatar
 * and removeAvatar, which add or keep a user only when session state is 4 with video or mic open,
 * then notify the matching insert, change or removal. Binding looks up the avatar by user ID.
 */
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
import com.cysavan.presentation.Constants

import java.util.concurrent.CopyOnWriteArrayList

class AudioUserAdapter : RecyclerView.Adapter<AudioViewHolder>() {

    /**
     * Index i here must match index i in mAudioPSCallList because binding reads both by the same
     * position, so every add, set and remove in this class touches both lists.
     */
    var mAudioUserList: CopyOnWriteArrayList<EntityOuterClass.Entity.ChannelUserStateInfo> = CopyOnWriteArrayList()
    var mAudioPSCallList: CopyOnWriteArrayList<MemberRes> = CopyOnWriteArrayList()

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_avatar_view, parent, false)
        return AudioViewHolder(view)
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        val userStateInfo = mAudioUserList[position]
        val caller = mAudioPSCallList[position]
        // The avatar is found at bind time from the shared conference config and may be null; this
        // is why updateAvatar(AvatarEntity) only has to rebind the row.
        val avatarEntity = HiLeiaPS.conferenceConfig.mTotalAvatarList.firstOrNull {
            it.leiaID == userStateInfo.userID
        }

        holder.bindView(userStateInfo, caller, avatarEntity)
    }

    override fun onBindViewHolder(
        holder: AudioViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // An empty payload list means a full rebind; otherwise only a Bundle first payload
        // carrying VOLUME_PROGRESS updates the row, and any other payload leaves it as is.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Partial update: only the volume level changed
            (payloads[0] as? Bundle)?.let {
                val userStateInfo = mAudioUserList[position]
                val audioValue = it[Constants.VOLUME_PROGRESS]
                holder.updateView(userStateInfo, audioValue as Int)
            }
        }
    }

    override fun getItemCount(): Int {
        return mAudioUserList.size
    }

    /**
     * Ids follow the row's user, so they stay with the user when an earlier row is removed.
     */
    override fun getItemId(position: Int): Long = mAudioUserList[position].userID.hashCode().toLong()

    fun addAllAvatar(
        userData: EntityOuterClass.Entity.ChannelUserData,
        callee: List<MemberRes>
    ) {
        // Matching runs only when both lists are the same size, otherwise nothing is added; each
        // user is paired with members whose leiaID equals its userID.
        val dataSize = userData.channelUserArrayList.size
        val userSize = callee.size
        if (dataSize == userSize) {
            userData.channelUserArrayList.forEach {
                callee.forEach { caller ->
                    if (it.userID == caller.leiaID) {
                        addAvatar(it, caller)
                    }
                }
            }
        }
    }

    fun addAvatar(
        userStateInfo: EntityOuterClass.Entity.ChannelUserStateInfo,
        caller: MemberRes
    ) {
        // A user already listed is ignored, so repeated calls add at most one row per user.
        mAudioUserList.firstOrNull {
            it.userID == userStateInfo.userID
        }?.run {
            return
        }
        if (userStateInfo.sessionState != 4) {
            return
        }
        if (!userStateInfo.isVideoOpen && !userStateInfo.isMicOpen) {
            return
        }
        mAudioUserList.add(userStateInfo)
        mAudioPSCallList.add(caller)
        notifyItemInserted(mAudioUserList.size - 1)
    }

    fun updateAvatar(avatarEntity: AvatarEntity) {
        val position =
            mAudioUserList.indexOfFirst { it.userID == avatarEntity.leiaID }
        if (position == -1) {
            return
        }
        notifyItemChanged(position)
    }

    fun updateAvatar(
        userStateInfo: EntityOuterClass.Entity.ChannelUserStateInfo,
        caller: MemberRes
    ) {
        // An unlisted user who meets the rule is appended, a listed one who still meets it is
        // replaced in place, and a listed one who no longer does is removed; an unlisted user
        // failing it changes nothing.
        val position =
            mAudioUserList.indexOfFirst { it.userID == userStateInfo.userID }
        if (position == -1) {
            if (userStateInfo.sessionState != 4) {
                return
            }
            if (!userStateInfo.isVideoOpen && !userStateInfo.isMicOpen) {
                return
            }
            XLog.i(TAG, "updateAvatar ADD")
            mAudioUserList.add(userStateInfo)
            mAudioPSCallList.add(caller)
            notifyItemInserted(mAudioUserList.size - 1)
        } else {
            if (userStateInfo.sessionState == 4
                && (userStateInfo.isVideoOpen || userStateInfo.isMicOpen)
            ) {
                XLog.i(TAG, "updateAvatar UPDATE")
                mAudioUserList[position] = userStateInfo
                mAudioPSCallList[position] = caller
                notifyItemChanged(position)
            } else {
                XLog.i(TAG, "updateAvatar REMOVE")
                // With rows [A, B, C], removing B at 1 shifts C to index 1 in both lists before
                // notifyItemRemoved(1).
                mAudioUserList.removeAt(position)
                mAudioPSCallList.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * Removes by userID whatever the session or media state; an unknown user changes nothing.
     */
    fun removeAvatar(userStateInfo: EntityOuterClass.Entity.ChannelUserStateInfo) {
        val position =
            mAudioUserList.indexOfFirst { it.userID == userStateInfo.userID }
        if (position == -1) {
            return
        }
        XLog.i(TAG, "removeAvatar REMOVE")
        mAudioUserList.removeAt(position)
        mAudioPSCallList.removeAt(position)
        notifyItemRemoved(position)
    }

    fun removeAllAvatar() {
        XLog.i(TAG, "removeAll: ")
        mAudioUserList.clear()
        mAudioPSCallList.clear()
        // Both lists are emptied together and the whole data set is reported changed.
        notifyDataSetChanged()
    }

    companion object {
        private const val TAG = "AudioUserAdapter"
    }

}
