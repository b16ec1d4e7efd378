package com.cysavan.presentation.ui.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hileia.common.entity.proto.EntityOuterClass
import com.cysavan.hileia.R
import com.cysavan.hileiaps.net.model.AvatarEntity
import com.cysavan.hileiaps.net.model.MemberRes
import com.cysavan.hileiaps.utils.ExtUtils
import com.cysavan.hileiaps.utils.StringUtils
import com.cysavan.presentation.utils.ColorUtils
import com.cysavan.publiclib.glidemodule.GlideUtil
import com.cysavan.publiclib.glidemodule.HiGlideApp
import com.cysavan.publiclib.widget.NiceImageView

/**
 * One speaker of the avatar strip (item_avatar_view): avatar image or text avatar, name ("me" for the
 * local user), and the mic icon whose level shows the volume.
 */
class AudioViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val avatarView = view.findViewById<NiceImageView>(R.id.img_avatar)
    private val micView = view.findViewById<ImageView>(R.id.img_mic)
    private val nameView = view.findViewById<TextView>(R.id.txt_name)

    fun bindView(info: EntityOuterClass.Entity.ChannelUserStateInfo, caller: MemberRes, avatar: AvatarEntity?) {
        val name = if (ExtUtils.isNullString(caller.name)) caller.memberName else caller.name
        nameView.text = if (info.isSelf) itemView.context.getString(R.string.user_name_me) else name
        val seed = if (avatar != null && !ExtUtils.isNullString(avatar.avatar)) avatar.avatar else name
        if (StringUtils.isUrl(seed)) {
            GlideUtil.loadAvatar(HiGlideApp.with(itemView), avatarView, seed, R.drawable.default_portrait)
        } else {
            // A colour the backend spells wrongly leaves the text avatar on its default colour.
            val color = runCatching { Color.parseColor(ColorUtils.getARGBColor(avatar?.bgColor)) }.getOrNull()
            if (color != null && avatar?.bgColor != null) avatarView.setTextSeed(seed, color) else avatarView.setTextSeed(seed)
        }
        updateView(info, 0)
    }

    /**
     * The mic icon: silent when the mic is off, else its level follows [volume] (0..100).
     */
    fun updateView(info: EntityOuterClass.Entity.ChannelUserStateInfo, volume: Int) {
        if (info.isMicOpen) {
            micView.setImageResource(R.drawable.icon_voice)
            micView.drawable.level = (volume * 100).coerceIn(0, 10000)
        } else {
            micView.setImageResource(R.drawable.icon_voice_silence)
        }
    }
}
