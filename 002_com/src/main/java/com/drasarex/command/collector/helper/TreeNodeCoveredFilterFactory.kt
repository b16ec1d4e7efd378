/*
 * Adapts an AbsViewCommand into a TreeNodeCoveredFilter over ViewData nodes, mapping tree links,
 * rectangles and draw order onto the view hierarchy. The depth-traversal hook prunes views that
 * are hidden, off screen, outside their parent or declared transparent. For views it keeps, it
 * stores non-blank command sets in viewCommandTemporary. The potential-node hook then reads that
 * same map, so a view is accepted only if the traversal or other code has stored a non-empty set
 * for it and registration is allowed. Voice configs are shared across calls through
 * voiceConfigCache.
 */
package com.drasarex.command.collector.helper

import android.graphics.Rect
import android.view.ViewGroup

import com.alibaba.fastjson.JSON
import com.drasarex.streamy.TreeNodeCoveredFilter
import com.drasarex.streamy.getScreenDisplayRect
import com.drasarex.streamy.isOutOfParent
import com.drasarex.streamy.external_common.isOutOfScreenRect
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

internal fun <T : IViewVoiceConfig<T>> AbsViewCommand<T>.treeNodeCoveredFilterFactory()
        : TreeNodeCoveredFilter<AbsViewCommand.ViewData> {
    return object : TreeNodeCoveredFilter<AbsViewCommand.ViewData>() {
        override fun useDebug() = this@treeNodeCoveredFilterFactory.useDebug()

        override fun shouldCheckPotentialNodeCover(node: AbsViewCommand.ViewData): Boolean {
            return this@treeNodeCoveredFilterFactory.shouldCheckCommandableViewCover(node.target)
        }

        override fun listChildNodesByOrdered(node: AbsViewCommand.ViewData)
                : List<AbsViewCommand.ViewData> {
            return node.treeOrderedChildNodes
        }

        override fun getParent(node: AbsViewCommand.ViewData): AbsViewCommand.ViewData? {
            return node.treeNodeParent
        }

        override fun getRect(node: AbsViewCommand.ViewData): Rect {
            return node.treeNodeRect
        }

        /**
         * Because of short-circuit evaluation, checkAllowRegistered runs only for views that
         * already have a non-empty stored command set.
         */
        override fun shouldAsPotentialNode(node: AbsViewCommand.ViewData): Boolean {
            return viewCommandTemporary
                .containsKey(node.target)
                && viewCommandTemporary.getValue(node.target).isEmpty()
                .not()
                && checkAllowRegistered(node.target).let {
                when (it) {
                    true -> {
                        if (useDebug()) {
                            XLogger.i(
                                "collector2403071700",
                                "[${node}]允许注册命令词，节点信息:${JSON.toJSONString(viewCommandTemporary.getValue(node.target))}|" +
                                        (node.target.contentDescription?.toString() ?: "")
                            )
                        }
                        return@let true
                    }
                    false -> {
                        // A rejected view is logged even when debug output is off.
                        XLogger.i("collector2403071700", "${node} not allowRegistered")
                        return@let false
                    }
                    else -> {
                        XLogger.e(
                            "collector2403071700",
                            "[$uniqTag]${node}[${JSON.toJSONString(viewCommandTemporary.getValue(node.target))}]是命令词吗?(使用ViewVoiceConfig#setRegisteredAllowed以支持作为命令词注册)"
                        )
                        return@let false
                    }
                }
            }
        }

        override fun shouldContinueDepthTraverse(node: AbsViewCommand.ViewData): Boolean {
            if (useDebug()) {
                XLogger.i(
                    "collector2403071700",
                    "fetchViews -> [${node}][${node.target.visibility}][${node.target.isShown}]"
                )
            }
            // Android visibility values are VISIBLE 0, INVISIBLE 4 and GONE 8. With a filter of
            // INVISIBLE, a GONE view (8 > 4) is rejected while an INVISIBLE view passes.
            if (node.target.visibility > getVisibilityFilter()) {
                if (useDebug()) {
                    XLogger.i("collector2403071700", "fetchViews -> [${node}] return by getVisibilityFilter[${getVisibilityFilter()}]")
                }
                return false
            }
            //----------region--边界超屏幕-额------------------------
            if (node.treeNodeRect.isOutOfScreenRect(node.target.context, useDebug())) {
                if (useDebug()) {
                    XLogger.i("collector2403071700", "全部超出屏幕的边界 -> $node")
                }
                return false
            }
            //----------region :边界超父容器------------------------------
            if (node.isOutOfParent(node.target.context, useDebug())) {
                if (useDebug()) {
                    XLogger.i(
                        "collector2403071700",
                        "全部超出父容器的边界 -> ${node}|${node.treeNodeParent}"
                    )
                }
                return false
            }
            //------------------------部分超父容器边界------------------------------------
            if (shouldCheckViewRectPartOutOfParent(node.target)) {
                // A node with no tree parent is measured against the screen display rect.
                val parentRect = node.treeNodeParent?.treeNodeRect
                    ?: node.target.context.getScreenDisplayRect(useDebug())
                val subViewRect = node.treeNodeRect
                // Containment is inclusive on every edge. With parent (0,0,100,100), a child at
                // (10,90,50,110) has bottom 110 > 100, so it counts as partly outside and is
                // rejected.
                if ((subViewRect.left >= parentRect.left
                            && subViewRect.right <= parentRect.right
                            && subViewRect.top >= parentRect.top
                            && subViewRect.bottom <= parentRect.bottom)
                        .not()
                ) {
                    if (useDebug()) {
                        XLogger.i(
                            "collector2403071700",
                            "${node}部分超出父容器${node.treeNodeParent}的边界"
                        )
                    }
                    return false
                }
            }
            // One config object is kept per view, and refresh runs on every visit so that the
            // cached object reflects the view's current state.
            val viewConfig = voiceConfigCache.getOrPut(node.target) { getViewVoiceConfig(node.target) }
            viewConfig.refresh()
            //--------------region : 忽略声明--------------
            if (viewConfig.isAsTransparentByViewCommandParseWithinChilds()) {
                if (useDebug()) {
                    XLogger.i(
                        "collector2403071700",
                        "忽略其及其子View的命令词注册 -> $node"
                    )
                }
                return false
            }
            //----------------------命令词---------------------------
            val voiceCmd = getViewCommandsSet(node.target, viewConfig)
            // Only sets with at least one non-blank string are stored. An empty or all-blank
            // result leaves any earlier entry for this view in place.
            if (voiceCmd.isNullOrEmpty().not() && voiceCmd!!.any { it.isNotBlank() }) {
                viewCommandTemporary[node.target] = voiceCmd
                if (useDebug()) {
                    XLogger.i("collector2403071700", "getViewCommandsSet -> $node|${JSON.toJSONString(voiceCmd)}")
                }
            }
            // The outcome of mutate with the always-true predicate decides the return value, and a
            // null result counts as false.
            return node.mutate { alwaysTrueViewData(it) }
                ?: false
        }

        /**
         * Both nodes are located by index in target's parent. For example, target at index 1 and
         * compatorSource at index 3 gives 1 > 3 false, the check 1 < 3 passes, and the result is
         * true. A larger target index returns false. Equal indexes, including both -1 when neither
         * is a child, fail the check with IllegalStateException. A missing or non-ViewGroup parent
         * raises error.
         */
        override fun isDraiswIndexBiggerThanByIdenticalParent(
            target: AbsViewCommand.ViewData,
            compatorSource: AbsViewCommand.ViewData
        ): Boolean {
            return (target.treeNodeParent?.target as? ViewGroup)
                ?.mutate {
                    if (it.indexOfChild(target.target) > it.indexOfChild(compatorSource.target)) {
                        false
                    } else {
                        check(
                            it.indexOfChild(target.target) < it.indexOfChild(
                                compatorSource.target
                            )
                        ) {
                            "${this@treeNodeCoveredFilterFactory.toStringByVeracityClass()}#drawIndexByIdenticalParent -> [indexOfChild]${it.indexOfChild(target.target)}|${
                                it.indexOfChild(
                                    compatorSource.target
                                )
                            }|版本:1.0.5,路径:external_command_collector_base,提交记录:4b18f0e,分支:beta,仓库:git@git.example:team/project.git"
                        }
                        true
                    }
                }
                ?: error("${this@treeNodeCoveredFilterFactory.toStringByVeracityClass()}#drawIndexByIdenticalParent -> describeAs<ViewGroup>()|版本:1.0.5,路径:external_command_collector_base,提交记录:4b18f0e,分支:beta,仓库:git@git.example:team/project.git")
        }
    }
}
