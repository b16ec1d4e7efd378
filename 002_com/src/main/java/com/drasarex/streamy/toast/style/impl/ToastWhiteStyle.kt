/*
 * Reuses ToastBlackStyle's gravity, z index, radius, text size, line limit and padding, and swaps
 * only the background and text colors for a light variant.
 */
package com.drasarex.streamy.toast.style.impl

import android.content.Context
import android.graphics.Color

class ToastWhiteStyle(context: Context) : ToastBlackStyle() {

    // 背景颜色
    override val backgroundColorByToastStyle = BG_WHITE_TOAST

    // 文本颜色
    override val textColorByToastStyle = TEXT_WHITE_TOAST

    private companion object {
        /** 白色 Toast Style */
        val BG_WHITE_TOAST = Color.parseColor("#FFEAEAEA")
        val TEXT_WHITE_TOAST = Color.parseColor("#BB000000")

    }
}
