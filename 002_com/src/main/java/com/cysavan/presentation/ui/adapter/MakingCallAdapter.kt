package com.cysavan.presentation.ui.adapter

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cysavan.hileia.R
import com.cysavan.hileiaps.net.model.ContactResponse
import com.cysavan.hileiaps.utils.ExtUtils
import com.cysavan.hileiaps.utils.StringUtils
import com.cysavan.presentation.utils.ColorUtils
import com.cysavan.publiclib.glidemodule.GlideUtil
import com.cysavan.publiclib.glidemodule.HiGlideApp
import com.cysavan.publiclib.widget.NiceImageView

/**
 * The callees of an outgoing call to several people: avatar (image, or text on its colour) and name.
 */
class MakingCallAdapter : BaseQuickAdapter<ContactResponse, BaseViewHolder>(R.layout.item_avatar_view) {

    override fun convert(holder: BaseViewHolder, item: ContactResponse) {
        val avatarView = holder.getView<NiceImageView>(R.id.img_avatar)
        val seed = if (ExtUtils.isNullString(item.avatar)) item.name else item.avatar
        if (StringUtils.isUrl(seed)) {
            GlideUtil.loadAvatar(HiGlideApp.with(holder.itemView), avatarView, seed, R.drawable.default_portrait)
        } else if (ExtUtils.isNullString(item.bgColor)) {
            avatarView.setTextSeed(seed)
        } else {
            kotlin.runCatching { avatarView.setTextSeed(seed, Color.parseColor(ColorUtils.getARGBColor(item.bgColor))) }
                .onFailure { avatarView.setTextSeed(seed) }
        }
        holder.setText(R.id.txt_name, item.name)
    }
}
