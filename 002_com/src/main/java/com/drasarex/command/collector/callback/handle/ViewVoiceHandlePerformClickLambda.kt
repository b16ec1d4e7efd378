/*
 * A function object that, given a ViewGroup, calls performClickUtilParentClickable on it within
 * viewVoiceHandle's scope, passing one less than the stored depth (depth 3 passes 2).
 */
package com.drasarex.command.collector.callback.handle

import android.view.View
import android.view.ViewGroup

internal class ViewVoiceHandlePerformClickLambda(
    private val viewVoiceHandle: ViewVoiceHandle,
    private val targetView: View,
    private val depth: Int,
) : (ViewGroup) -> Boolean {
    override fun invoke(it: ViewGroup): Boolean {
        return with(viewVoiceHandle) { it.performClickUtilParentClickable(depth - 1) }
    }
}
