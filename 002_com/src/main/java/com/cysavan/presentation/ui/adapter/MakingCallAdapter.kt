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
 * The avatar of [contact]: its picture, or its avatar text (else its name) on its colour.
 */
internal fun NiceImageView.showAvatar(contact: ContactResponse) {
    val seed = if (ExtUtils.isNullString(contact.avatar)) contact.name else contact.avatar
    if (StringUtils.isUrl(seed)) {
        GlideUtil.loadAvatar(HiGlideApp.with(this), this, seed, R.drawable.default_portrait)
    } else if (ExtUtils.isNullString(contact.bgColor)) {
        setTextSeed(seed)
    } else {
        kotlin.runCatching { setTextSeed(seed, Color.parseColor(ColorUtils.getARGBColor(contact.bgColor))) }
            .onFailure { setTextSeed(seed) }
    }
}

/**
 * The callees of an outgoing call to several people: avatar (image, or text on its colour) and name.
 */
class MakingCallAdapter : BaseQuickAdapter<ContactResponse, BaseViewHolder>(R.layout.item_avatar_view) {

    override fun convert(holder: BaseViewHolder, item: ContactResponse) {
        holder.getView<NiceImageView>(R.id.img_avatar).showAvatar(item)
        holder.setText(R.id.txt_name, item.name)
    }
}
