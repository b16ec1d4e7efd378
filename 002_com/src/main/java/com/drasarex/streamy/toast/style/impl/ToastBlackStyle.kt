/*
 * Supplies a dark translucent style for a centered single-text toast. The class is open, and
 * ToastWhiteStyle inherits every layout value from it while replacing only the two colors.
 */
package com.drasarex.streamy.toast.style.impl

import android.graphics.Color
import android.view.Gravity

import com.drasarex.streamy.toast.style.AbsSingleToastStyle

/**
 * Subclasses that override just some properties keep the gravity, z index, radius, size, line
 * limit and padding set here.
 */
open class ToastBlackStyle : AbsSingleToastStyle() {

    // Z 轴索引
    override val zByToastStyle = 30

    // 重力
    override val gravityByToastStyle = Gravity.CENTER

    // 圆角
    override val cornerRadiusByToastStyle = 6

    // 背景颜色
    override val backgroundColorByToastStyle = BG_BLACK_TOAST

    // 文本颜色
    override val textColorByToastStyle = TEXT_BLACK_TOAST

    // 字体大小，单位 sp
    override val textSizeByToastStyle = 14F

    // 最大展示行数
    override val maxLinesByToastStyle = 3

    // 内边距
    override val paddingLeftByToastStyle = 24
    override val paddingTopByToastStyle = 16
    override val paddingRightByToastStyle = paddingLeftByToastStyle
    /**
     * The padding is read through the overridable getters, so a subclass that changes the left or
     * top padding also changes the right or bottom padding.
     */
    override val paddingBottomByToastStyle = paddingTopByToastStyle

    private companion object {
        /** 黑色 Toast Style */
        val BG_BLACK_TOAST = Color.parseColor("#88000000")
        /**
         * These are private to this companion, so subclasses cannot read them and must define
         * their own colors.
         */
        val TEXT_BLACK_TOAST = Color.parseColor("#EEFFFFFF")
    }
}
