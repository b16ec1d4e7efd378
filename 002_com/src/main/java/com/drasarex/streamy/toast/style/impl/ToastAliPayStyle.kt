/*
 * Supplies fixed appearance values for a single-text toast: centered with z index 30, corner
 * radius 5, and 16sp white text on a translucent dark grey background, limited to three lines.
 */
package com.drasarex.streamy.toast.style.impl

import android.graphics.Color
import android.view.Gravity

import com.drasarex.streamy.toast.style.AbsSingleToastStyle

class ToastAliPayStyle : AbsSingleToastStyle() {

    // Z 轴索引
    override val zByToastStyle = 30

    // 重力
    override val gravityByToastStyle: Int = Gravity.CENTER

    // 圆角
    override val cornerRadiusByToastStyle: Int = 5

    // 背景颜色
    override val backgroundColorByToastStyle = BG_ALI_PAY

    // 文本颜色
    override val textColorByToastStyle = TEXT_ALI_PAY

    // 字体大小，单位 sp
    override val textSizeByToastStyle = 16F

    // 最大展示行数
    override val maxLinesByToastStyle = 3

    // 内边距
    override val paddingLeftByToastStyle = 16
    override val paddingTopByToastStyle = 10
    /**
     * Right and bottom padding repeat left and top, so editing those two values keeps the box
     * symmetric.
     */
    override val paddingRightByToastStyle = paddingLeftByToastStyle
    override val paddingBottomByToastStyle = paddingTopByToastStyle

    private companion object {
        /** 支付宝 Toast Style */
        val BG_ALI_PAY = Color.parseColor("#EE575757")
        /**
         * Both colors are parsed once in the companion. Color.parseColor reads "#AARRGGBB", so the
         * first pair of each string is the alpha.
         */
        val TEXT_ALI_PAY = Color.parseColor("#FFFFFFFF")
    }
}
