/*
 * Turns snapshots of accessibility windows into typed node trees and hands the root nodes to a
 * TreeNodeCoveredFilter, whose callback passes the resulting node list to the subclass for
 * rendering. Each lifecycle and accessibility callback submits a full parse to a single-thread
 * executor whose one-slot queue keeps only the newest pending parse. A parse drops system windows
 * that lie inside the status bar, wraps each remaining window root, and lets the subclass build a
 * node for it. Child nodes are built on demand through each node's own factory and sorted by
 * drawing order. A nested adapter gives the filter tree access, pruning rules and sibling order.
 */
package com.drasarex.streamy.accessibility.process

import android.content.Context
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.drasarex.streamy.TrackedRunnable
import com.drasarex.streamy.TreeNodeCoveredFilter
import com.drasarex.streamy.TreeRectNode
import com.drasarex.streamy.getStatusBarHeight
import com.drasarex.streamy.isOutOfParent
import com.drasarex.streamy.external_common.isOutOfScreenRect
import com.drasarex.streamy.external_common_jdk.depthListChilds
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * T refers to itself so that factories, parents and children stay typed as the subclass's node.
 * Subclasses provide the acceptance check, the render callback and the root factory. Every parse,
 * and so every hook it calls, runs on the executor's one worker thread.
 */
abstract class AbsPotentialableNodeAnalysisEventProcess<T : AbsPotentialableNodeAnalysisEventProcess.AbsPotentialableAnalysisNodeInfo<T>>
    (context: Context, listAccessibilityRootWindowInfos: () -> List<AccessibilityWindowInfo>?) :
    AbsAccessibilityEventProcess(context, listAccessibilityRootWindowInfos) {
    /**
     * 异步分析事件任务执行器
     * 此线程池每次只会缓存一条分析任务，以最新的分析任务替换旧的分析任务
     */
    private val potentialableNodeAnalysisEventProcessExecutor: ThreadPoolExecutor =
        ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(1),
            object : RejectedExecutionHandler {
                // Reached when the worker is busy and the one queue slot is already taken, or
                // after shutdown. After shutdown the task is dropped without a log line.
                override fun rejectedExecution(runnable: Runnable, executor: ThreadPoolExecutor) {
                    if (!executor.isShutdown) {
                        // Removing the queued task frees the slot, so the newest parse takes its
                        // place and a stale snapshot is never analysed. The debug log names the
                        // task being replaced.
                        if (executor.queue.poll()?.also {
                                if (useDebug()) {
                                    XLogger.i(
                                        "inter_common2403071700",
                                        "${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()} -> 忽略任务:$runnable"
                                    )
                                }
                            } != null) {
                            // Resubmits the new task now that the queue has room. Example: parse A
                            // is running, B is queued and C arrives; B is removed and C waits
                            // behind A.
                            executor.execute(runnable)
                        } else {
                            executor.execute(runnable)
                        }
                    }
                }
            }
        )

    override fun onCreate() {
        potentialableNodeAnalysisEventProcessExecutor.execute(TrackedRunnable({
            parseNodeByWindows(filterAccessibilityWindowInfo(), true)
        },useDebug()))
    }


    override fun onSystemStandardAccessibilityEvent(event: AccessibilityEvent) {
        potentialableNodeAnalysisEventProcessExecutor.execute(TrackedRunnable({
            parseNodeByWindows(filterAccessibilityWindowInfo(), true)
        },useDebug()))
    }

    /**
     * Same parse as a standard event, but the flag is false so parseNodeByWindows can tell a
     * compensating pass apart from a system event.
     */
    override fun onCompensateAccessibilityEvent() {
        potentialableNodeAnalysisEventProcessExecutor.execute(TrackedRunnable({
            parseNodeByWindows(filterAccessibilityWindowInfo(), false)
        }, useDebug()))
    }

    override fun onDestroy() {
        // Shutting down also goes through a final parse on the same executor, queued behind or
        // replacing pending work; the worker thread ends once that work has run.
        potentialableNodeAnalysisEventProcessExecutor.execute(
            TrackedRunnable(
                {
                    parseNodeByWindows(filterAccessibilityWindowInfo(), true)
                }, useDebug()
            )
        )
        // After this call, tasks already queued still run, but any later execute call goes to the
        // rejection handler, which ignores it because the executor is shut down.
        potentialableNodeAnalysisEventProcessExecutor.shutdown()
    }

    /**
     * 核心功能，对待解析的目标窗口中的节点进行分析，解析出有需求的关注节点
     * @param windows 待解析的目标窗口信息
     */
    protected open fun parseNodeByWindows(
        windows: List<AccessibilityWindowInfo>?,
        isSystemStandardAccessibilityEvent: Boolean
    ) {
        // mapIndexed keeps each window's position in the list from filterAccessibilityWindowInfo,
        // so the logged index matches that list even after windows are skipped.
        windows?.mapIndexed { index, accessibilityWindowInfo ->
            // 忽略位于状态栏区域内的系统窗口
            if (accessibilityWindowInfo.type == AccessibilityWindowInfo.TYPE_SYSTEM &&
                accessibilityWindowInfo
                    .mutate { window -> Rect().apply { window.getBoundsInScreen(this) } }
                    .mutate { rect -> rect.bottom <= context.getStatusBarHeight(useDebug()) }
            ) {
                if (useDebug()) {
                    XLogger.i(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}#parseNodeByWindows#窗口筛选 -> 忽略状态栏[$index]$accessibilityWindowInfo"
                    )
                }
                // A null here marks the window as skipped, and the filterNotNull below removes it.
                // Example: with a status bar height of 72, a system window whose bottom is 72 is
                // skipped, while one whose bottom is 73 is kept.
                null
            } else {
                if (useDebug()) {
                    XLogger.i(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}#parseNodeByWindows#窗口筛选 -> 窗口信息[$index]$accessibilityWindowInfo"
                    )
                }
                accessibilityWindowInfo
            }
        }?.filterNotNull()
            ?.mapNotNull { window ->
                if (useDebug()) {
                    XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#parseNodeByWindows#根节点 -> start")
                }
                if (useDebug()) {
                    XLogger.i(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}#parseNodeByWindows#根节点#.root -> start"
                    )
                }
                // apply returns the root itself, which may be null; mapNotNull then drops windows
                // whose root could not be fetched, after the failure is logged.
                window.root.apply {
                    if (this != null) {
                        if (useDebug()) {
                            XLogger.i(
                                "inter_common2403071700",
                                "${toStringByVeracityClass()}#parseNodeByWindows#根节点#.root -> ${window}|${this}"
                            )
                        }
                    } else {
                        if (useDebug()) {
                            XLogger.i(
                                "inter_common2403071700",
                                "${toStringByVeracityClass()}#parseNodeByWindows#根节点 -> 获取失败:${window}"
                            )
                        }
                    }
                }
            }
            ?.map { AccessibilityNodeInfoCompat.wrap(it) }
            ?.mapNotNull {
                // Roots are built with a null parent. The subclass may return null to reject a
                // whole window tree.
                createPotentialableNodeInfoBy(
                    it,
                    null
                )
            }
            ?.toList()
            .orEmpty()
            .let {
                // Only a non-empty root list goes through the cover filter. Its callback, not this
                // method, delivers the final list to notifyRenderPotentialNode.
                if (it.isNotEmpty()) {
                    treeNodeCoveredFilter.filterTreeNode(
                        it,
                        { nodes: List<T> ->
                            if (useDebug()) {
                                nodes.forEachIndexed { index, node ->
                                    XLogger.i(
                                        "inter_common2403071700",
                                        "${toStringByVeracityClass()} -> [$index/${nodes.size}]节点信息：$node|depthUntilDescriptions信息:${node.depthUntilDescriptions()}"
                                    )
                                }
                            }
                            notifyRenderPotentialNode(nodes)
                        })

                } else {
                    if (useDebug()) {
                        XLogger.i(
                            "inter_common2403071700",
                            "${toStringByVeracityClass()} -> 兼容根节点解析失败场景"
                        )
                    }
                    // When no root survives, an empty list is still sent, so consumers always get
                    // a result for every parse.
                    notifyRenderPotentialNode(emptyList())
                }
            }
        if (useDebug()) {
            XLogger.i(
                "inter_common2403071700",
                "${toStringByVeracityClass()} -> 执行节点解析完成"
            )
        }
    }


    /**
     * 是否需要校验此潜在的可分析控件
     */
    protected open fun shouldCheckPotentialNodeCover(node: T) = true

    /**
     * 是否需要继续向下层继续深度遍历
     */
    protected open fun shouldContinueDepthTraverse(node: T) = true

    /**
     * 校验是否为合法的可分析控件
     * @return true:合法 false:非法
     */
    protected abstract fun shouldAsPotentialNode(node: T): Boolean


    /**
     * 通知外部准备渲染可分析目标控件
     * @param nodes
     */
    protected abstract fun notifyRenderPotentialNode(nodes: List<T>)

    /**
     * 由系统原生辅助控件实例创建可分析控件实例
     */
    protected abstract fun createPotentialableNodeInfoBy(
        node: AccessibilityNodeInfoCompat,
        parentNode: T?
    ): T?


    abstract class AbsPotentialableAnalysisNodeInfo<T : AbsPotentialableAnalysisNodeInfo<T>>(
        protected val sourceNode: AccessibilityNodeInfoCompat,
        parent: T?,
        protected val isTrackProcess: Boolean
    ) : TreeRectNode<T>(parent) {
        // Holds text and contentDescription with nulls and blank strings removed. It is lazy, so
        // each node reads them at most once. Example: text "OK" and contentDescription "  " give
        // ["OK"].
        private val description: List<String> by lazy {
            sourceNode
                .mutate { node -> listOf(node.text?.toString(), node.contentDescription?.toString()) }
                .filterNotNull()
                .filterNot { it.isBlank() }
        }
        // Read once and reused by the child sort and by toString.
        internal val drawingOrder: Int by lazy { sourceNode.drawingOrder }

        /**
         * 在父级布局出现的顺序
         */
        val indexMidstOfParent by lazy {
            // Position among the parent's children after sorting by drawing order, found with
            // equals. A root has no parent and throws. If the node is not found, indexOfFirst
            // yields -1 instead of throwing.
            parent
                ?.treeOrderedChildNodes
                ?.indexOfFirst { it == this }
                ?: throw IllegalStateException(
                    "$this -> indexInParent异常|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git"
                )
        }

        // A missing package name becomes an empty string, so callers never see null.
        val packageName by lazy { sourceNode.packageName?.toString() ?: "" }

        /**
         * 实现源控件的矩形信息
         */
        override fun getNodeRectBy() = Rect().apply {
            // A new Rect is filled each call, so callers may change it without affecting the node.
            sourceNode.getBoundsInScreen(this)
        }

        /**
         * 子节点信息，由子类实现差异化创建
         */
        abstract fun createChildNodeInfoBy(
            node: AccessibilityNodeInfoCompat,
            parentNode: T
        ): T?


        override fun getTreeOrderedChildNodesBy() = (0 until sourceNode.childCount)
            .mapNotNull { index ->
                if (isTrackProcess) {
                    // isTrackProcess, not useDebug, turns on this per-child logging.
                    XLogger.i(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}" +
                                "准备获取[${this@AbsPotentialableAnalysisNodeInfo}]的第${index}子节点"
                    )
                }
                // Null children are skipped, so the remaining children's positions can shift
                // relative to the raw child indices.
                sourceNode.getChild(index)?.also {
                    if (isTrackProcess) {
                        XLogger.i(
                            "inter_common2403071700",
                            "${toStringByVeracityClass()}" + "完成获取第${index}子节点"
                        )
                    }
                }
            }.mapNotNull {
                // The unchecked cast relies on T being the concrete subclass itself. The subclass
                // factory may return null to prune a child and its whole subtree.
                createChildNodeInfoBy(
                    it,
                    this as T
                )
            }.mapIndexed { index, node ->
                index to node
            }
            // 按绘制顺序排列子节点
            .sortedWith(compareBy { it.second.drawingOrder })
            .map(Pair<Int, T>::second)
            .map {
                if (isTrackProcess) {
                    XLogger.i(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}" +
                                "完成createPotentialableNodeInfoBy子节点 -> $it"
                    )
                }
                it
            }


        // Walks depth levels lazily, as depthListChilds defines them over treeOrderedChildNodes.
        // It returns the first level whose nodes have any descriptions, together with the
        // flattened descriptions. Example: if only a node one level down has "OK", the result is
        // (1, ["OK"]). It returns null when no level below maxDepth has text.
        fun depthUntilDescriptions(maxDepth: Int = 32): Pair<Int, List<String>>? =
            (0 until maxDepth)
                .asSequence()
                .map { itemDepth ->
                    this@AbsPotentialableAnalysisNodeInfo
                        .depthListChilds(itemDepth) { treeOrderedChildNodes }
                        .map {
                            // This reads the private lazy description of other nodes, which works
                            // because they share the same class.
                            it.description
                        }
                        .flatten()
                        .takeIf { it.isNotEmpty() }
                        ?.mutate { itemDepth to it }
                }
                .filterNotNull()
                .firstOrNull()


        // Builds a one-line summary from the hash code, class, resource id, screen rect and
        // drawing order. At most five descriptions are joined by newlines, with "..." when there
        // are more.
        override fun toString() = "${super.toString()}{" +
                sourceNode.hashCode().mutate { "hs:$it " } +
                sourceNode.className?.mutate { "|cls:$it " }
                    .orEmpty() +
                sourceNode.viewIdResourceName?.mutate { "|res-id:$it " }
                    .orEmpty() +
                "${treeNodeRect} " +
                "drawingOrder:${drawingOrder} " +
                description
                    .takeIf(List<String>::isNotEmpty)
                    ?.mutate {
                        it.joinToString(
                            separator = "\n",
                            limit = 5,
                            truncated = "..."
                        )
                    }
                    ?.trim()
                    ?.mutate { "des:$it " }
                    .orEmpty() + "}"
    }

    /**
     * Connects the generic TreeNodeCoveredFilter to this node tree. Parent, child and rect lookups
     * come from TreeRectNode, and the check hooks come from the outer class.
     */
    private val treeNodeCoveredFilter =
        object : TreeNodeCoveredFilter<T>() {
            // The useDebug calls inside this object resolve to this override, so they follow the
            // outer class setting.
            override fun useDebug() = this@AbsPotentialableNodeAnalysisEventProcess.useDebug()

            override fun shouldCheckPotentialNodeCover(node: T): Boolean =
                this@AbsPotentialableNodeAnalysisEventProcess.shouldCheckPotentialNodeCover(node)

            override fun listChildNodesByOrdered(node: T): List<T> = node.treeOrderedChildNodes

            override fun getParent(node: T): T? = node.treeNodeParent

            override fun getRect(node: T): Rect = node.treeNodeRect

            override fun shouldContinueDepthTraverse(node: T): Boolean {
                // Checks run in order, and the first failure stops descent at this node: off
                // screen, outside its parent, empty rect, too small, then the subclass hook.
                return if (node.treeNodeRect.isOutOfScreenRect(
                        this@AbsPotentialableNodeAnalysisEventProcess.context,
                        this@AbsPotentialableNodeAnalysisEventProcess.useDebug()
                    )
                ) {
                    if (this@AbsPotentialableNodeAnalysisEventProcess.useDebug()) {
                        XLogger.i(
                            "inter_common2403071700",
                            "全部超出屏幕的边界 -> ${node}"
                        )
                    }
                    false
                } else if (node.isOutOfParent(
                        this@AbsPotentialableNodeAnalysisEventProcess.context,
                        this@AbsPotentialableNodeAnalysisEventProcess.useDebug()
                    )
                ) {
                    if (this@AbsPotentialableNodeAnalysisEventProcess.useDebug()) {
                        XLogger.i(
                            "inter_common2403071700",
                            "全部超出父容器的边界 -> ${node}|${node.treeNodeParent}"
                        )
                    }
                    false
                } else if (node.treeNodeRect.isEmpty) {
                    if (useDebug()) {
                        XLogger.i(
                            "inter_common2403071700",
                            "${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()} -> 忽略不满足左右边界的节点:$node"
                        )
                    }
                    false
                } else if (node.treeNodeRect.width() < 5 || node.treeNodeRect.height() < 5) {
                    if (useDebug()) {
                        XLogger.i(
                            "inter_common2403071700",
                            "${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()} -> 忽略不满足宽高限制的节点:$node"
                        )
                    }
                    false
                } else if (!this@AbsPotentialableNodeAnalysisEventProcess.shouldContinueDepthTraverse(
                        node
                    )
                ) {
                    if (useDebug()) {
                        XLogger.i(
                            "inter_common2403071700",
                            "${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()} -> shouldContinueDepthTraverse校验失败:$node"
                        )
                    }
                    false
                } else {
                    // Returns true; mutate only maps the node to that constant.
                    node.mutate { true }
                }
            }

            override fun shouldAsPotentialNode(node: T): Boolean {
                // Adds a debug log to the subclass verdict but does not change it.
                if (!this@AbsPotentialableNodeAnalysisEventProcess.shouldAsPotentialNode(node)) {
                    if (useDebug()) {
                        XLogger.i(
                            "inter_common2403071700",
                            "${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()} -> shouldAsPotentialableNode校验失败:$node"
                        )
                    }
                    return false
                }
                return true
            }

            // Compares two siblings by their drawing-order position in the shared parent. It
            // returns true when target comes before compatorSource, for example indices 1 and 3.
            // Equal positions mean the same node was compared with itself, and error() throws.
            override fun isDraiswIndexBiggerThanByIdenticalParent(
                target: T,
                compatorSource: T
            ): Boolean =
                when {
                    target.indexMidstOfParent > compatorSource.indexMidstOfParent -> false
                    target.indexMidstOfParent < compatorSource.indexMidstOfParent -> true
                    else -> error("${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()}#drawIndexByIdenticalParent -> [indexInParent]${target.indexMidstOfParent}:$target|${compatorSource.indexMidstOfParent}:$compatorSource|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git")
                }
        }
}
