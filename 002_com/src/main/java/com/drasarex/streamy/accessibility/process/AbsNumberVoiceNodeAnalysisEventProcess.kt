/*
 * Builds node infos for number-voice analysis by filtering candidates before handing them to a
 * subclass factory. A node is dropped, with a debug log, when it is not visible to the user, when
 * it is disabled, or when its view id is the settings entity header content. Otherwise the
 * subclass's createNumberVoiceNodeInfoBy decides, and it may itself return null. Because this
 * factory is final, every subclass gets these filters.
 */
package com.drasarex.streamy.accessibility.process

import android.content.Context
import android.view.accessibility.AccessibilityWindowInfo

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

abstract class AbsNumberVoiceNodeAnalysisEventProcess<T>(
    context: Context,
    listAccessibilityRootWindowInfos: () -> List<AccessibilityWindowInfo>?
) : AbsClickableNodeAnalysisEventProcess<T>(context, listAccessibilityRootWindowInfos)
        where T : AbsClickableNodeAnalysisEventProcess.AbsClickalableAnalysisNodeInfo<T> {

    abstract class NumberVoiceAnalysisNodeInfo<T>(
        private val context: Context,
        node: AccessibilityNodeInfoCompat,
        parent: T?,
        isTrackProcess: Boolean
    ) : AbsClickableNodeAnalysisEventProcess.AbsClickalableAnalysisNodeInfo<T>(node, parent, isTrackProcess)
            where T : NumberVoiceAnalysisNodeInfo<T>

    final override fun createPotentialableNodeInfoBy(node: AccessibilityNodeInfoCompat, parentNode: T?): T? = with(node) {
        /****************************************************************************
         * -1、过滤条件
         ***************************************************************************/
        if (!isVisibleToUser) {
            if (useDebug()) {
                XLogger.i(
                    "inter_common2403071700",
                    "${this@AbsNumberVoiceNodeAnalysisEventProcess.toStringByVeracityClass()} -> 忽略不满足可见性的节点:${node.isVisibleToUser}|${node}"
                )
            }
            return null
        }
        /**
         * Disabled nodes are dropped here, before the id check, even when they are visible.
         */
        if (!isEnabled) {
            if (useDebug()) {
                XLogger.i(
                    "inter_common2403071700",
                    "${this@AbsNumberVoiceNodeAnalysisEventProcess.toStringByVeracityClass()} -> 忽略不满足可见性的节点:${node.isEnabled}|${node}"
                )
            }
            return null
        }
        /**
         * Exact match against a one-entry id list; a node whose id is null never matches.
         */
        if (listOf("com.android.settings:id/entity_header_content").any {
                it == viewIdResourceName
            }) {
            if (useDebug()) {
                XLogger.i(
                    "inter_common2403071700",
                    "${this@AbsNumberVoiceNodeAnalysisEventProcess.toStringByVeracityClass()} -> 忽略指定View的节点序号显示:${node}"
                )
            }
            return null
        }
        /**
         * The raw node is logged only when it has passed every filter, and the factory's result,
         * null included, becomes this method's result.
         */
        node.mutate {
            if (useDebug()) {
                XLogger.i(
                    "inter_common2403071700",
                    "${this@AbsNumberVoiceNodeAnalysisEventProcess.toStringByVeracityClass()} -> 原始节点信息:${node}"
                )
            }
            createNumberVoiceNodeInfoBy(node, parentNode)
        }
    }

    /**
     * Called only after the visibility, enabled and id filters pass; returning null yields no node
     * info for that node.
     */
    protected abstract fun createNumberVoiceNodeInfoBy(node: AccessibilityNodeInfoCompat, parentNode: T?): T?
}
