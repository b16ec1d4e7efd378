package com.cysavan.publiclib.glidemodule

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.RequestManager

object GlideUtil {

    /**
     * The placeholder shows while loading and stays when the url fails or is null.
     */
    fun loadAvatar(requests: RequestManager, view: ImageView, url: String?, @DrawableRes placeholder: Int) {
        requests.load(url)
            .placeholder(placeholder)
            .error(placeholder)
            .into(view)
    }
}
