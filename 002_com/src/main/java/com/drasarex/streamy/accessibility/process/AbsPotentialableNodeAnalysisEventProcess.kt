package com.drasarex.streamy.accessibility.process

import android.content.Context
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.alibaba.fastjson.JSON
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
 * 可交互节点解析类
 *
 */
abstract class AbsPotentialableNodeAnalysisEventProcess<T : AbsPotentialableNodeAnalysisEventProcess.AbsPotentialableAnalysisNodeInfo<T>>(context: Context, listAccessibilityRootWindowInfos: () -> (List<AccessibilityWindowInfo>?)): AbsAccessibilityEventProcess(context, listAccessibilityRootWindowInfos) {

    /**
     * 可交互对象节点解析执行器
     */
    private val potentialableNodeAnalysisEventProcessExecutor = ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(1), object: RejectedExecutionHandler {

        /**
         * 丢弃队列中等待的旧任务，重新提交新任务
         */
        override fun rejectedExecution(runnable: Runnable, executor: ThreadPoolExecutor) {
            // After shutdown, rejected tasks are dropped silently. Otherwise the single waiting
            // task is replaced by the newest one. With one worker and a one-slot queue, at most
            // one parse runs and one waits, and the latest request always wins.
            if(!executor.isShutdown) {
                executor.queue.poll()?.also {
                    if(useDebug()) {
                        XLogger.i("inter_common2403071700", "${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()} -> 忽略任务:$runnable" )
                    }
                }
                // If another thread fills the slot before this call, the handler runs again and
                // evicts that task too.
                executor.execute(runnable)
            }
        }
    })

    protected open fun shouldContinueDepthTraverse(node: T): Boolean = true
    protected abstract fun shouldAsPotentialNode(node: T): Boolean
    protected open fun shouldCheckPotentialNodeCover(node: T): Boolean = true
    protected abstract fun notifyRenderPotentialNode(nodes: List<T>)
    protected abstract fun createPotentialableNodeInfoBy(node: AccessibilityNodeInfoCompat, parentNode: T?): T?

    private val treeNodeCoveredFilter = object : TreeNodeCoveredFilter<T>(){
        override fun useDebug(): Boolean = this@AbsPotentialableNodeAnalysisEventProcess.useDebug()

        override fun shouldCheckPotentialNodeCover(node: T): Boolean = this@AbsPotentialableNodeAnalysisEventProcess.shouldCheckPotentialNodeCover(node)

        override fun listChildNodesByOrdered(node: T): List<T> = node.treeOrderedChildNodes

        override fun getParent(node: T): T? = node.treeNodeParent

        override fun getRect(node: T): Rect = node.treeNodeRect

        override fun shouldContinueDepthTraverse(node: T): Boolean {
            //全部超出screenRect则忽略
            val rect = node.treeNodeRect
            // Checks run from cheapest rejection to the subclass hook. Any false here rejects the
            // node before shouldContinueDepthTraverse of the outer class is asked.
            if(rect.isOutOfScreenRect(context, useDebug())) {
                if(useDebug()) {
                    XLogger.i("inter_common2403071700", "全部超出屏幕的边界 -> $node" )
                }
                return false
            }
            if(node.isOutOfParent(context, useDebug())) {
                if(useDebug()) {
                    XLogger.i("inter_common2403071700", "全部超出父容器的边界 -> $node|${node.treeNodeParent}" )
                }
                return false
            }
            if(node.treeNodeRect.isEmpty) {
                if(useDebug()) {
                    XLogger.i("inter_common2403071700", "${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()} -> 忽略不满足左右边界的节点:$node" )
                }
                return false
            }
            // Anything thinner than 5 px on either side is skipped. For example, a 4x100 divider
            // is rejected.
            if(node.treeNodeRect.width() < 5 || node.treeNodeRect.height() < 5) {
                if(useDebug()) {
                    XLogger.i("inter_common2403071700", "${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()} -> 忽略不满足宽高限制的节点:$node" )
                }
                return false
            }

            if(!this@AbsPotentialableNodeAnalysisEventProcess.shouldContinueDepthTraverse(node)) {
                if(useDebug()) {
                    XLogger.i("inter_common2403071700", "${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()} -> shouldContinueDepthTraverse校验失败:$node" )
                }
                return false
            }
            return true
        }

        override fun shouldAsPotentialNode(node: T): Boolean {
            if(!this@AbsPotentialableNodeAnalysisEventProcess.shouldAsPotentialNode(node)) {
                if(useDebug()) {
                    XLogger.i("inter_common2403071700", "${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()} -> shouldAsPotentialableNode校验失败:$node" )
                }
                return false
            }
            return true
        }

        // This is only used for siblings under the same parent. A smaller index in the
        // drawing-ordered child list means the target draws earlier, and the method returns true.
        // A larger index returns false.
        override fun isDraiswIndexBiggerThanByIdenticalParent(target: T, compatorSource: T): Boolean {
            if(target.indexMidstOfParent > compatorSource.indexMidstOfParent) {
                return false
            }
            // Distinct siblings never share an index, so equal indices throw IllegalStateException
            // instead of returning an answer.
            if (target.indexMidstOfParent >= compatorSource.indexMidstOfParent) {
                throw IllegalStateException("${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()}#drawIndexByIdenticalParent -> [indexInParent]${target.indexMidstOfParent}:$target|${compatorSource.indexMidstOfParent}:$compatorSource|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/sample.git")
            }
            return true
        }
    }

    override fun onCreate() {
        potentialableNodeAnalysisEventProcessExecutor.execute(TrackedRunnable({
            parseNodeByWindows(listAccessibilityRootWindowInfos(), false)
        }, useDebug()))
    }

    override fun onSystemStandardAccessibilityEvent(event: AccessibilityEvent) {
        potentialableNodeAnalysisEventProcessExecutor.execute(TrackedRunnable({
            parseNodeByWindows(listAccessibilityRootWindowInfos(), true)
        }, useDebug()))
    }

    override fun onCompensateAccessibilityEvent() {
        potentialableNodeAnalysisEventProcessExecutor.execute(TrackedRunnable({
            parseNodeByWindows(listAccessibilityRootWindowInfos(), false)
        }, useDebug()))
    }

    /**
     * This runs on the same single worker, so the clearing render is ordered after any parse
     * already running.
     */
    override fun onDestroy() {
        potentialableNodeAnalysisEventProcessExecutor.execute(TrackedRunnable({
            notifyRenderPotentialNode(emptyList())
        }, useDebug()))
    }

    protected open fun parseNodeByWindows(windows: List<AccessibilityWindowInfo>?, isSystemStandardAccessibilityEvent: Boolean) {
        // mapIndexed plus filterNotNull keeps the original window index available for the log
        // lines.
        windows?.mapIndexed { index, it ->
            if(it.type == AccessibilityWindowInfo.TYPE_SYSTEM && it.mutate {
                    Rect().also {rect ->
                        it.getBoundsInScreen(rect)
                    }
                }.mutate {
                    it.bottom <= getStatusBarHeight(context, useDebug())
                }){
                if(useDebug()) {
                    XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#parseNodeByWindows#窗口筛选 -> 忽略状态栏[$index]$it" )
                }
                return@mapIndexed null
            }
            if(useDebug()) {
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#parseNodeByWindows#窗口筛选 -> 窗口信息[$index]$it" )
            }
            return@mapIndexed it
        }?.filterNotNull()?.mapNotNull { window ->
            if(useDebug()) {
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#parseNodeByWindows#根节点 -> start")
            }
            //获取真实的根节点
            if(useDebug()) {
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#parseNodeByWindows#根节点#.root -> start")
            }
            // A window whose root is null is dropped, not passed on as an empty node.
            val rootInfoNode = window.root
            rootInfoNode?.also {
                if(useDebug()) {
                    XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#parseNodeByWindows#根节点#.root -> $window|$it")
                }
            }?:run {
                if(useDebug()) {
                    XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#parseNodeByWindows#根节点 -> 获取失败:$window")
                }
            }
            rootInfoNode
        }?.mapNotNull {
            // Roots are built with a null parent, so their indexMidstOfParent is 0.
            createPotentialableNodeInfoBy(AccessibilityNodeInfoCompat.wrap(it), null)
        }.orEmpty().also {
            if(it.isNotEmpty()) {
                treeNodeCoveredFilter.filterTreeNode(it){
                    if(useDebug()) {
                        it.forEachIndexed { index, t ->
                            XLogger.i("inter_common2403071700", "${this@AbsPotentialableNodeAnalysisEventProcess.toStringByVeracityClass()} -> [$index/${it.size}]节点信息：$t|depthUntilDescriptions信息:${t.depthUntilDescriptions()}" )
                        }
                    }
                    // The renderer is only notified from the filter callback, after covered nodes
                    // are resolved.
                    notifyRenderPotentialNode(it)
                }
                return@also
            }
            if(useDebug()) {
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> 兼容根节点解析失败场景" )
            }
            notifyRenderPotentialNode(emptyList())
        }
        if(useDebug()) {
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> 执行节点解析完成" )
        }
    }

    abstract class AbsPotentialableAnalysisNodeInfo<T: AbsPotentialableAnalysisNodeInfo<T>>(protected val sourceNode: AccessibilityNodeInfoCompat, parent: T?, protected val isTrackProcess: Boolean): TreeRectNode<T>(parent) {

        /**
         * Text and content description are read once. Null and blank values are dropped, so the
         * list may be empty.
         */
        private val description by lazy {
            sourceNode.mutate {
                arrayListOf(
                    it.text?.toString(),
                    it.contentDescription?.toString()
                )
            }.filterNotNull().filterNot {
                it.isBlank()
            }
        }

        internal val drawingOrder by lazy {
            sourceNode.drawingOrder
        }
        val packageName by lazy {
             // A missing package name becomes "", never null.
             sourceNode.packageName?.run {
                this.toString()
             } ?:""
        }

        /**
         * 子节点入库顺序，
         * @see
         * 1.AccessibilityNodeInfoCompat.getChild
         * 2.drawingOrder
         */
        val indexMidstOfParent by lazy {
            // This is the position in the parent's drawingOrder-sorted list, found by identity,
            // not by getChild order. A root gives 0. It is computed once, on first access.
            parent?.treeOrderedChildNodes?.indexOfFirst { it === this } ?: 0
        }

        override fun getNodeRectBy(): Rect {
            return Rect().also {
                sourceNode.getBoundsInScreen(it)
            }
        }

        override fun getTreeOrderedChildNodesBy(): List<T>? {
            // A null getChild result is skipped, so the position in this list can differ from the
            // child's getChild index.
            return (0 until sourceNode.childCount).mapNotNull {i ->
                if(isTrackProcess) {
                    XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}准备获取[${this@AbsPotentialableAnalysisNodeInfo}]的第${i}子节点")
                }
                sourceNode.getChild(i)?.also {
                    if(isTrackProcess) {
                        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}完成获取第${i}子节点")
                    }
                }
            }.mapNotNull {
                // Because of the self-bounded T, each subclass passes itself here as the parent of
                // its children.
                createChildNodeInfoBy(it, this as T)
            }.withIndex().sortedWith { o1, o2 ->
                val result = o1.value.drawingOrder.compareTo(o2.value.drawingOrder)
                if(result == 0) {
                    o1.index.compareTo(o2.index)
                } else {
                    result
                }
            }.map{it.value}.map {
                if(isTrackProcess) {
                    XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}完成createPotentialableNodeInfoBy子节点 -> $it")
                }
                return@map it
            }
        }

        abstract fun createChildNodeInfoBy(node: AccessibilityNodeInfoCompat, parentNode: T): T?

        fun depthUntilDescriptions(maxDepth: Int = 32): Pair<Int, List<String>>? {
            // Levels from 0 until maxDepth are scanned lazily, stopping at the first level that
            // has any description. The result is that level and its descriptions, or null if no
            // level within maxDepth has one.
            return (0 until maxDepth).asSequence().map { itemDepth ->
                depthListChilds(itemDepth) {
                    it.treeOrderedChildNodes
                }.map {
                    it.description
                }.flatten().takeIf {
                    it.isNotEmpty()
                }?.mutate {
                    itemDepth to it
                }
            }.filterNotNull().firstOrNull()
        }

        override fun toString(): String {
            return StringBuilder(super.toString()).append("{")
                .append("${sourceNode.hashCode()} ")
                .append("${sourceNode.className?.mutate {"$it "} ?:""}")
                .append("${sourceNode.viewIdResourceName?.mutate {"${it} "} ?:""}")
                .append("${treeNodeRect} ")
                .append("drawingOrder:${drawingOrder} ")
                .append("${if(description.isNotEmpty()) description.mutate{JSON.toJSONString(it)}?.trim()?.mutate {"${it} "} ?:"" else ""}")
                .append("}")
                .toString()
        }
    }
}
