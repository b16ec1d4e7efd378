/*
 * Supplies an opaque dark grey style for a centered single-text toast. It uses z index 0, corner
 * radius 4, and 12sp light grey text limited to three lines, with symmetric padding.
 */
package com.drasarex.streamy.toast.style.impl

import android.graphics.Color
import android.view.Gravity

import com.drasarex.streamy.toast.style.AbsSingleToastStyle

class ToastQQStyle : AbsSingleToastStyle() {

    // Z 轴索引
    override val zByToastStyle = 0

    // 重力
    override val gravityByToastStyle = Gravity.CENTER

    // 圆角
    override val cornerRadiusByToastStyle = 4

    // 背景颜色
    override val backgroundColorByToastStyle = BG_QQ_TOAST

    // 文本颜色
    override val textColorByToastStyle = TEXT_QQ_TOAST

    // 字体大小，单位 sp
    override val textSizeByToastStyle = 12F

    // 最大展示行数
    override val maxLinesByToastStyle = 3

    // 内边距
    override val paddingLeftByToastStyle = 16
    override val paddingTopByToastStyle = 14
    override val paddingRightByToastStyle = paddingLeftByToastStyle
    /**
     * Right and bottom padding mirror left and top, so only the first two values need to change.
     */
    override val paddingBottomByToastStyle = paddingTopByToastStyle

    private companion object {
        /** QQ Toast Style */
        val BG_QQ_TOAST = Color.parseColor("#FF333333")
        /**
         * Both strings are "#AARRGGBB", and the leading "FF" makes each color fully opaque.
         */
        val TEXT_QQ_TOAST = Color.parseColor("#FFE3E3E3")
    }
}
