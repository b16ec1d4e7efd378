/*
 * Decides whether a node in the potential-node pipeline may be kept, admitting only nodes the
 * accessibility framework reports as scrollable. It also supplies a node-info base type that
 * caches that flag and lists the node's actions in its string form. The process class and its
 * nested info class share a self-referential type parameter, so a subclass pairs its process with
 * its own info type. shouldAsPotentialNode reads the cached isScrollable from the info object it
 * receives.
 */
package com.drasarex.streamy.accessibility.process

import android.content.Context
import android.view.accessibility.AccessibilityWindowInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.drasarex.streamy.external_common_jdk.listFields
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * 可滚动节点分析事件处理抽象类。
 *
 * 该抽象类负责处理可滚动节点的分析，只有可滚动的节点才会被视为潜在节点。
 * 子类需要实现具体的可滚动节点分析逻辑。
 *
 * @param T 表示可滚动节点分析信息的类型，它必须是 [AbsScrollableAnalysisNodeInfo] 的子类。
 * @param context Android 应用的上下文，用于获取应用的相关服务和资源。
 * @param listAccessibilityRootWindowInfos 一个函数，用于获取根窗口信息列表。
 */
abstract class AbsScrollableNodeAnalysisEventProcess<T : AbsScrollableNodeAnalysisEventProcess.AbsScrollableAnalysisNodeInfo<T>>
    (
        context: Context,
        listAccessibilityRootWindowInfos: () -> List<AccessibilityWindowInfo>?,
    ) : AbsPotentialableNodeAnalysisEventProcess<T>(
    context,
    listAccessibilityRootWindowInfos,
) {

    /**
     * 判断节点是否可滚动。
     * 如果节点不可滚动，将打印日志并返回 false。
     *
     * @param node 要检查的节点。
     * @return 如果节点可滚动返回 true，否则返回 false。
     */
    override fun shouldAsPotentialNode(node: T): Boolean {
        // isScrollable is read from the compat node once and then cached, so repeated checks on
        // the same info object do not query the node again.
        if (!node.isScrollable) {
            if (useDebug()) {
                XLogger.i(
                    "inter_common2403071700",
                    "${toStringByVeracityClass()}#shouldAsPotentialNode校验失败原因: -> $node|isScrollable"
                )
            }
            // A false result keeps the node out of the potential set, and this method checks
            // nothing else.
            return false
        }
        return true
    }

    /**
     * 可滚动节点分析信息的抽象内部类。
     *
     * 负责记录节点的滚动状态，提供了检查节点是否可滚动的功能。
     *
     * @param T 表示可滚动节点信息的类型，是 [AbsScrollableAnalysisNodeInfo] 的子类。
     * @param node 当前要分析的可访问性节点。
     * @param parent 此节点的父节点，可能为 null。
     * @param isTrackProcess 表示是否跟踪此节点的处理流程。
     */
    abstract class AbsScrollableAnalysisNodeInfo<T : AbsScrollableAnalysisNodeInfo<T>>(
        node: AccessibilityNodeInfoCompat,
        parent: T?,
        isTrackProcess: Boolean,
    ) : AbsPotentialableNodeAnalysisEventProcess.AbsPotentialableAnalysisNodeInfo<T>(node, parent, isTrackProcess) {

        /**
         * 标记节点是否可滚动的属性。
         * 使用委托属性进行延迟初始化，仅在首次访问时计算。
         */
        val isScrollable: Boolean by lazy { node.isScrollable }

        /**
         * 向前滚动节点。
         *
         * 当前不执行任何滚动操作。
         *
         * @return 始终返回 false。
         */
        fun performPageForward(): Boolean {
            return false
        }

        /**
         * 向后滚动节点。
         *
         * 当前不执行任何滚动操作。
         *
         * @return 始终返回 false。
         */
        fun performPageBackward(): Boolean {
            return false
        }

        /**
         * 将节点信息转换为字符串表示。
         *
         * 在父类的字符串表示基础上，添加该节点支持的操作名称列表
         * （优先使用匹配的常量字段名，其次为操作标签，最后为操作本身的字符串表示）。
         *
         * @return 此节点的字符串表示。
         */
        override fun toString(): String {
            // The result is the base class string, followed by "|" and the action descriptions
            // separated by ", " when the node has any actions. If it has no actions, nothing is
            // appended.
            return buildString {
                append(super.toString())
                append(sourceNode.actionList.map {
                    // Each action is matched against static fields of AccessibilityActionCompat
                    // whose value equals it. Matched field names come out as a list, so a known
                    // action prints as "[ACTION_SCROLL_FORWARD]". An unmatched action falls back
                    // to its label if that is not blank, and otherwise to the action's own
                    // toString.
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat::class.java
                        .listFields {
                            // 找出与当前操作相同的静态常量字段
                            Modifier.isStatic(key.modifiers) && value == it
                        }
                        .keys.map { name -> name.name }
                        .takeIf { name -> name.isNotEmpty() }
                        ?: it.label?.takeIf { name -> name.isNotBlank() }
                        ?: it.toString()
                }.takeIf { it.isNotEmpty() }?.mutate { actions -> actions.joinToString(prefix = "|") } ?: "")
            }
        }
    }
}
