/*
 * Prunes a generic node tree and removes candidate nodes that other nodes cover on screen, with
 * subclasses supplying the traversal, parent, bounds and sibling-order rules. filterTreeNode walks
 * each root through fetchChildElements and collects every node that passes
 * shouldContinueDepthTraverse. It then keeps the shouldAsPotentialNode candidates and drops those
 * that isNodeCoverBy finds covered. Covering is decided in two stages: first a bounds overlap of
 * at least 90% of the target's area, then draw order. recursionCheckOrderUntilIdenticalParent
 * finds that order by climbing both nodes until they share a parent. The results of all roots are
 * flattened into one list for the callback.
 */
package com.drasarex.streamy

import android.graphics.Rect
import com.drasarex.streamy.external_common.partOfIntersectedWith
import com.drasarex.streamy.external_common.isOfParentOrAncestor
import com.drasarex.streamy.external_common_jdk.fetchChildElements
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

abstract class TreeNodeCoveredFilter<T> {
    /**
     * Gates only the info-level traces; the duplicate-toString error at the duplicate check and
     * the cached-verdict trace inside isNodeCoverBy are logged regardless.
     */
    protected abstract fun useDebug(): Boolean

    /**
     * If rootNodes is null nothing is computed and filterCallback is never invoked; a null root
     * contributes an empty list. Cover checks run against every traversed node of the same root,
     * not only the filtered candidates, so a node rejected by shouldAsPotentialNode can still
     * cover one that was kept.
     */
    fun filterTreeNode(rootNodes: List<T>?, filterCallback: (List<T>)->Unit) {
        rootNodes?.mapIndexed { nodeIndex, root ->
            val visiableNodeInfos = mutableListOf<T>().apply {
                root?.fetchChildElements<T> { depth, child ->
                    if (!shouldContinueDepthTraverse(child)) {
                        if (useDebug()) XLogger.i("ext_common2403071700", "${this@TreeNodeCoveredFilter.toStringByVeracityClass()} -> shouldContinueDepthTraverse校验失败:$child")
                        emptyList()
                    } else {
                        if (useDebug()) XLogger.i("ext_common2403071700", "TreeNode-${(0 until depth).joinToString("") { "|---" }}$child")
                        add(child)
                        // The returned list is what the traversal descends into next, so its order
                        // shapes the order of the collected nodes.
                        listChildNodesByOrdered(child)
                    }
                }
            }.also { if (useDebug()) XLogger.i("ext_common2403071700", "${toStringByVeracityClass()}#filterTreeNode[$nodeIndex/${rootNodes.size}] -> fetchChildElements处理后节点数:${it.size}") }
            visiableNodeInfos.also {
                // Nodes are grouped by toString, and groups with more than one member are only
                // reported, never removed.
                it.groupBy { it.toString() }.filter { it.value.size > 1 }.also { 
                    if (it.isNotEmpty()) {
                        it.values.forEach {
                            XLogger.e("ext_common2403071700", "${toStringByVeracityClass()}#filterTreeNode -> 节点数据重复，需要调整toString()方案:$it")
                        }
                    }
                }
            }.filter { node ->
                shouldAsPotentialNode(node).also {
                    if (!it && useDebug()) XLogger.i("ext_common2403071700", "${toStringByVeracityClass()} -> shouldAsPotentialNode校验失败:$node")
                }
            }.also { if (useDebug()) XLogger.i("ext_common2403071700", "${toStringByVeracityClass()}#filterTreeNode[$nodeIndex/${rootNodes.size}] -> shouldAsPotentialNode处理后节点数:${it.size}") }.filterNot {
                // Nodes for which the cover check is not wanted are kept unconditionally.
                if (!shouldCheckPotentialNodeCover(it)) {
                    false.also {
                        if (useDebug()) XLogger.i("ext_common2403071700", "${toStringByVeracityClass()}#shouldCheckPotentialNodeCover校验失败")
                    }
                } else {
                    // Matched against the full traversed list of this root, which still includes
                    // non-candidates.
                    if (isNodeCoverBy(it, visiableNodeInfos)) {
                        if (useDebug()) XLogger.i("ext_common2403071700", "${toStringByVeracityClass()}#isNodeCoverBy -> $it" + "被其他布局遮挡")
                        true
                    } else false
                }
            }.also { if (useDebug()) XLogger.i("ext_common2403071700", "${toStringByVeracityClass()}#filterTreeNode[$nodeIndex/${rootNodes.size}] -> isNodeCoverBy处理后节点数:${it.size}") }
        }?.flatten()?.also { if (useDebug()) XLogger.i("ext_common2403071700", "${toStringByVeracityClass()}#filterTreeNode -> 流程处理完后节点数:${it.size}") }?.also(filterCallback)
    }

    /**
     * Returns true when some other traversed node overlaps at least 90% of the target's area, is
     * neither its ancestor nor its descendant, and is judged to be drawn over it. Example: a
     * 100x100 target with a 95x100 overlap gives 9500/10000 = 0.95 and qualifies, while a 90x99
     * overlap gives 0.891 and does not. An empty target rect never counts as covered.
     */
    private fun isNodeCoverBy(target: T, visibilityNodes: List<T>): Boolean {
        return visibilityNodes.filter { it != target }.filter { item ->
            // 交集面积达到目标区域的90%视为覆盖 //
            target.getRect().takeIf { !it.isEmpty }?.let { targetRect ->
                targetRect.partOfIntersectedWith(item.getRect())?.takeIf { !it.isEmpty }?.run {
                    width().toFloat() * height() / targetRect.width() / targetRect.height() >= 0.9f
                }
            } ?: false
        }.let {
            // 排除与目标节点互为祖先/后代的节点 //
            it.filterNot { node ->
                node.isOfParentOrAncestor(target, { it.getParent() }) || target.isOfParentOrAncestor(node, { it.getParent() })
            }
        }.mutate { nodes ->
            // 校验区域内有更优先的布局节点 //
            if (useDebug()) XLogger.i("ext_common2403071700", "${toStringByVeracityClass()}#checkOrderByNoCompactMiddleParentRelationship检查节点${target}与集合的覆盖性 -> 集合大小:${nodes.size}")
            // Verdict cache per candidate, local to this single call.
            val coveredState = hashMapOf<T, Boolean>()
            // any stops at the first candidate that covers the target.
            nodes.any(fun(item: T): Boolean {
                // 校验与item之间关系 //
                val covered = if (coveredState.containsKey(item)) {
                    XLogger.i("ext_common2403071700", "${toStringByVeracityClass()}#使用自身节点覆盖性").let { coveredState.getValue(item) }
                } else {
                    (if (coveredState.containsKey(item.mutate { it.getParent() })) {
                        item.mutate { it.getParent() }?.mutate { coveredState[it] }?.mutate { state ->
                            coveredState.getOrPut(item) { state }
                        }?.also {
                            if (useDebug()) XLogger.i("ext_common2403071700", "${toStringByVeracityClass()}#复用父节点覆盖性")
                        }
                    } else null) ?: coveredState.getOrPut(item) {
                        if (useDebug()) XLogger.i("ext_common2403071700", "${toStringByVeracityClass()}#对比节点覆盖性: [${target}] - [${item}]")
                        // A null result, meaning no order could be decided, counts as not covered.
                        recursionCheckOrderUntilIdenticalParent(target, item)?.also {
                            if (it) if (useDebug()) XLogger.i("ext_common2403071700", "${toStringByVeracityClass()}#checkOrderByNoCompactMiddleParentRelationship: [$target]被[$item]覆盖")
                        } ?: false
                    }
                }
                return covered
            }
            )
        }
    }


    /**
     * Returns null for the same node, when either node lacks a parent, or when one is an ancestor
     * of the other. Otherwise it returns the sibling comparison at the first level where the
     * climbed chains share a parent. The depth arguments only feed the traces.
     */
    private fun recursionCheckOrderUntilIdenticalParent(left: T, right: T, leftDepth: Int = 0, rightDepth: Int = 0): Boolean? {
        if (left == right) {
            return null
        }
        return left.mutate { it.getParent() }?.let { leftParent ->
            right.mutate { it.getParent() }?.let(fun(rightParent): Boolean? {
                if (left.isOfParentOrAncestor(right, { it.getParent() }) || right.isOfParentOrAncestor(left, { it.getParent() })) {
                    return null
                }
                if (useDebug()) XLogger.i("ext_common2403071700", "recursionCheckOrderUntilIdenticalParent -> 准备校验:${left.hashCode()}[$leftDepth]" + "|" + "${right.hashCode()}[$rightDepth]")
                // Siblings: the subclass comparator decides.
                return if (leftParent == rightParent) {
                    isDraiswIndexBiggerThanByIdenticalParent(left, right).mutate {
                        if (useDebug()) XLogger.i("ext_common2403071700", "drawIndexByIdenticalParent -> [$it]${left}" + "|" + "$right")
                        it
                    }
                } else {
                    // Lifts left, then right, then both, and returns the first non-null result.
                    // Example: for x under A/B and y under A/C, (x, y) tries (B, y); lifting B to
                    // A makes it y's ancestor and yields null, so (B, C) is tried next and, as
                    // siblings under A, the comparator on B and C decides.
                    var result = recursionCheckOrderUntilIdenticalParent(leftParent, right, leftDepth + 1, rightDepth).also {
                        if (it != null) {
                            if (useDebug()) XLogger.i("ext_common2403071700", "recursionCheckOrderUntilIdenticalParent#leftParent -> ${left.hashCode()}[${left.getRect()}]链接至${leftParent.hashCode()}[${leftParent.getRect()}]")
                        }
                    }
                    if (result != null) return result
                    result = recursionCheckOrderUntilIdenticalParent(left, rightParent, leftDepth, rightDepth + 1).also {
                        if (it != null) {
                            if (useDebug()) XLogger.i("ext_common2403071700", "recursionCheckOrderUntilIdenticalParent#rightParent -> ${right.hashCode()}[${right.getRect()}]链接至${rightParent.hashCode()}[${rightParent.getRect()}]")
                        }
                    }
                    if (result != null) return result
                    result = recursionCheckOrderUntilIdenticalParent(leftParent, rightParent, leftDepth + 1, rightDepth + 1).also {
                        if (it != null) {
                            if (useDebug()) XLogger.i("ext_common2403071700", "recursionCheckOrderUntilIdenticalParent#double -> ${leftParent.hashCode()}[${leftParent.getRect()}]" + "|" + "${rightParent.hashCode()}[${rightParent.getRect()}]")
                        }
                    }
                    if (result != null) return result
                    null
                }
            })
        }
    }

    /**
     * Called for every visited node; false drops the node together with its whole subtree.
     */
    protected abstract fun shouldContinueDepthTraverse(node: T): Boolean // 剪树规则：针对自身节点
    /**
     * Decides which traversed nodes may appear in the result.
     */
    protected abstract fun shouldAsPotentialNode(node: T): Boolean // 有效性检测：准备检测项
    /**
     * False keeps the candidate without any cover check.
     */
    protected abstract fun shouldCheckPotentialNodeCover(node: T): Boolean // 有效性检测：组件遮挡排除
    /**
     * Children to descend into, in the order they should be visited.
     */
    protected abstract fun listChildNodesByOrdered(node: T): List<T>

    /**
     * Parent link used for the ancestor checks, the parent-verdict reuse and the upward climb;
     * null marks a node with no parent.
     */
    protected abstract fun getParent(node: T): T?
    protected abstract fun getRect(node: T): Rect

    /**
     * JvmName is required because this extension and the abstract getParent(node) would otherwise
     * compile to the same JVM signature.
     */
    @JvmName("parentOf")
    private fun T.getParent(): T? = getParent(this)
    /**
     * Renamed on the JVM for the same clash with getRect(node).
     */
    @JvmName("rectOf")
    private fun T.getRect(): Rect = getRect(this)
    /**
     * Compares two nodes that share a parent; a true result is treated as target being covered by
     * compatorSource.
     */
    protected abstract fun isDraiswIndexBiggerThanByIdenticalParent(target: T, compatorSource: T): Boolean
}
