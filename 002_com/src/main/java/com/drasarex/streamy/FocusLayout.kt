/*
 * A deprecated adapter over WuKongNormalFocusAnimatorBorder that can be built from an Activity,
 * Dialog, Window or PopupWindow by resolving its root view. It exposes the given dp value as the
 * border margin. Child border rects are drawn only when the subclass approves the focused view.
 */
package com.drasarex.streamy

import android.app.Activity
import android.app.Dialog
import android.graphics.Rect
import android.view.View
import android.view.Window
import android.widget.PopupWindow
import com.drasarex.streamy.focus_animator_border.WuKongNormalFocusAnimatorBorder

@Deprecated("当前类已废弃,请使用WuKongNormalFocusAnimatorBorder", ReplaceWith("WuKongNormalFocusAnimatorBorder"))
abstract class FocusLayout(target: View, private val strokeMarginWithinDp: Float) : WuKongNormalFocusAnimatorBorder(target) {
    constructor(act: Activity, strokeMarginWithinDp: Float = 3f) : this(act.window, strokeMarginWithinDp)
    constructor(dialog: Dialog, strokeMarginWithinDp: Float = 3f) : this(dialog.window, strokeMarginWithinDp)
    /**
     * A null window or a null decor view throws IllegalStateException at construction time, so
     * failure is not deferred to focus handling.
     */
    constructor(window: Window?, strokeMarginWithinDp: Float = 3f) : this(
        window?.decorView?.rootView
            ?: throw IllegalStateException("view is null|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:team/StreamyDevKits.git"),
        strokeMarginWithinDp,
    )

    constructor(popupWindow: PopupWindow, strokeMarginWithinDp: Float = 3f) : this(
        popupWindow.contentView?.rootView
            ?: throw IllegalStateException("view is null|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:team/StreamyDevKits.git"),
        strokeMarginWithinDp,
    )

    protected abstract fun isStrokedIfFocused(focusedView: View): Boolean

    final override val borderMarginFocusedView: Float
        get() = strokeMarginWithinDp

    /**
     * Returning an empty list when isStrokedIfFocused is false hides the stroke for that view;
     * otherwise the parent's rects are used unchanged.
     */
    override fun createChildBorderRectsBy(
        focusedView: View,
        focusedRect: Rect,
    ): List<Rect> = if (isStrokedIfFocused(focusedView)) super.createChildBorderRectsBy(focusedView, focusedRect) else emptyList()
}
