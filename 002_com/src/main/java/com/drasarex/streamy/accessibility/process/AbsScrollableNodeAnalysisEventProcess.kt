package com.drasarex.streamy.accessibility.process

import android.content.Context
import android.view.accessibility.AccessibilityWindowInfo

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.drasarex.streamy.external_common_jdk.listFields
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * Treats only scrollable nodes as potential nodes; everything else about node handling comes from
 * the parent process.
 */
abstract class AbsScrollableNodeAnalysisEventProcess<T : AbsScrollableNodeAnalysisEventProcess.AbsScrollableAnalysisNodeInfo<T>>(
    context: Context,
    listAccessibilityRootWindowInfos: () -> List<AccessibilityWindowInfo>
) : AbsPotentialableNodeAnalysisEventProcess<T>(context, listAccessibilityRootWindowInfos) {

    /**
     * Rejects non-scrollable nodes. The rejection reason is logged only when debug is on.
     */
    override fun shouldAsPotentialNode(node: T): Boolean {
        if (!node.isScrollable){
            val useDebug = useDebug()
            if (useDebug) {
                XLogger.i(
                    "inter_common2403071700",
                    "${toStringByVeracityClass()}#shouldAsPotentialNode校验失败原因: -> $node|isScrollable"
                )
            }
            return false
        }
        return true
    }

    abstract class AbsScrollableAnalysisNodeInfo<T : AbsScrollableAnalysisNodeInfo<T>>(
        node: AccessibilityNodeInfoCompat,
        parent: T?,
        isTrackProcess: Boolean = true
    ) : AbsPotentialableAnalysisNodeInfo<T>(node, parent, isTrackProcess) {
        /**
         * Read once on first access. Later changes to the source node's scrollable flag are not
         * picked up.
         */
        val isScrollable by lazy { node.isScrollable }
        fun performPageForward(): Boolean{
            return false
        }
        fun performPageBackward(): Boolean{
            return false
        }

        @Suppress("DEPRECATION")
        override fun toString(): String {
            val text = buildString {
                // The base description comes first, then the action names, each followed by a
                // comma.
                super.toString().also {标签信息 -> append(标签信息) }
                val actionList = sourceNode.actionList
                // Each action is shown by its constant field names, else its label, else its own text
                actionList.map { action ->
                    val listFields =
                        AccessibilityNodeInfoCompat.AccessibilityActionCompat::class.java.listFields { it.value == action }
                    listFields.keys.map { it.name }.takeIf { it.isNotEmpty() }
                        ?: action.label?.takeIf { it.isNotBlank() } ?: action.toString()
                }.takeIf { it.isNotEmpty() }?.mutate { "$it," }?.also { action列表信息 -> append(action列表信息) }
            }
            return text
        }
    }
}
