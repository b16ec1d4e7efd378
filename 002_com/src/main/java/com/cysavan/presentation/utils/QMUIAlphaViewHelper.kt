/*
 * Sets a view's alpha from press and enable events. A pressed, enabled, clickable view drops to
 * half. A disabled view drops to half unless disable dimming is off. Any other case returns to
 * full.
 */
package com.cysavan.presentation.utils

import android.view.View
import java.lang.ref.WeakReference

/**
 * Dims a view while it is pressed or disabled: the view calls this from its setPressed / setEnabled.
 */
class QMUIAlphaViewHelper(target: View) {

    /**
     * Held weakly so the helper does not keep the view alive; every method returns quietly once it
     * is collected.
     */
    private val target = WeakReference(target)
    private var changeAlphaWhenPress = true
    private var changeAlphaWhenDisable = true

    fun onPressedChanged(current: View, pressed: Boolean) {
        val view = target.get() ?: return
        // The checks read the state of current, but the alpha is set on the held target. A
        // disabled view keeps its dimmed alpha through press changes, and with disable dimming off
        // its alpha is left alone.
        if (current.isEnabled) {
            view.alpha = if (changeAlphaWhenPress && pressed && current.isClickable) PRESSED_ALPHA else NORMAL_ALPHA
        } else if (changeAlphaWhenDisable) {
            view.alpha = DISABLED_ALPHA
        }
    }

    fun onEnabledChanged(current: View, enabled: Boolean) {
        val view = target.get() ?: return
        view.alpha = if (changeAlphaWhenDisable && !enabled) DISABLED_ALPHA else NORMAL_ALPHA
    }

    fun setChangeAlphaWhenPress(changeAlphaWhenPress: Boolean) {
        this.changeAlphaWhenPress = changeAlphaWhenPress
    }

    fun setChangeAlphaWhenDisable(changeAlphaWhenDisable: Boolean) {
        this.changeAlphaWhenDisable = changeAlphaWhenDisable
        // Re-applies the enabled state at once, so turning the option off brings a disabled view
        // back to full alpha.
        target.get()?.let { onEnabledChanged(it, it.isEnabled) }
    }

    companion object {
        private const val NORMAL_ALPHA = 1f
        private const val PRESSED_ALPHA = 0.5f
        private const val DISABLED_ALPHA = 0.5f
    }
}
