/*
 * Walks a view tree on a background executor, finds the views that carry voice command words, and
 * registers them through the base command. parseViewCommandByRootView wraps the root in ViewData
 * and hands it to CoveredNodeFilter. During traversal, shouldContinueDepthTraverse prunes hidden
 * or out-of-bounds nodes and fills viewCommandTemporary with each view's command set, and
 * shouldAsPotentialNode keeps only views whose config allows registration. The surviving views are
 * compared with lastViewCommandCache and registered again only when the views or their words
 * changed. viewCommandTemporary is scratch state that each pass clears at its end.
 */
package com.drasarex.command.collector.helper

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.drasarex.command.collector.BaseCommand
import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.drasarex.streamy.TrackedRunnable
import com.drasarex.streamy.TreeNodeCoveredFilter
import com.drasarex.streamy.TreeRectNode
import com.drasarex.streamy.getScreenDisplayRect
import com.drasarex.streamy.isOutOfParent
import com.drasarex.streamy.external_common.getRectInScreen
import com.drasarex.streamy.external_common.isOutOfScreenRect
import com.drasarex.streamy.external_common.listOrderedChildViews
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.util.WeakHashMap
import java.util.concurrent.ThreadPoolExecutor

private const val TAG = "collector2403071700"

abstract class AbsViewCommand<T : IViewVoiceConfig<T>>(mCallBack: IVoiceHandle) : BaseCommand() {
    /**
     * Built on first use from viewCommandParseExecutorFactory; every parse pass runs as a task on
     * it.
     */
    private val viewCommandParseExector: ThreadPoolExecutor by lazy {
        viewCommandParseExecutorFactory()
    }

    /**
     * Holds the view-to-words map of the last registration so unchanged layouts are not registered
     * twice. Weak keys keep detached views from being held here.
     */
    private val lastViewCommandCache = WeakHashMap<View, Set<String>>()
    internal val voiceConfigCache = WeakHashMap<View, T>()

    internal val viewCommandTemporary = hashMapOf<View, Set<String>>()
    /**
     * Nodes whose visibility constant is greater than this value are pruned. With VISIBLE (0),
     * both INVISIBLE (4) and GONE (8) are dropped; returning INVISIBLE would keep invisible views.
     */
    internal open fun getVisibilityFilter(): Int {
        return View.VISIBLE
    }

    private val treeNodeCoveredFilter: CoveredNodeFilter by lazy { CoveredNodeFilter() }


    private val mCallBack: IVoiceHandle = mCallBack

    /**
     * Each pass that finishes sooner is padded on its worker thread: a 120 ms pass blocks for
     * another 180 ms before the task ends.
     */
    internal fun getMinViewParseCostTimeMills(): Long {
        return 300L;
    }

    /**
     * Reports a change when the two key sets differ, or when any left view's words differ from the
     * right entry, which is null if that view is absent there.
     */
    internal fun checkViewChanged(left: Map<View, Set<String>>, right: Map<View, Set<String>>): Boolean {
        if (left.keys.isDataChangeed(right.keys)) {
            return true
        } else {
            for (element in left) {
                if (element.value.isDataChangeed(right.get(element.key))) {
                    XLogger.i(TAG, "[${uniqTag}]检测到View内容发生变更:${element.key}")
                    return true
                }
            }
        }
        return false
    }

    protected fun parseViewCommandByRootView(rootView: View) {
        viewCommandParseExector.execute(TrackedRunnable({
                val start = System.currentTimeMillis()
                if (useDebug()) XLogger.i(TAG, "[${Thread.currentThread()}][${Looper.getMainLooper() == Looper.myLooper()}]准备解析View树形结构并自动采集View对应的命令词集合...")
                // The root node has no parent, so rect checks for it fall back to the screen rect.
                val nodes = listOf(rootView).map { rootView -> ViewData(rootView, null) }
                treeNodeCoveredFilter.filterTreeNode(nodes) { rootNodes ->
                    rootNodes
                            .filter { viewCommandTemporary.containsKey(it.target) }
                            .map { it.target }
                            .associateWith { viewCommandTemporary.getValue(it) }
                            .apply {
                               // The map here holds only kept nodes that got words during this
                               // traversal.
                               if (checkViewChanged(this, lastViewCommandCache)) {
                                    XLogger.i(TAG, "[${uniqTag}]registerComplete on view:-> ${rootView}")
                                    // Map is read-only, so this clear() resolves to the command's
                                    // own member. It runs before any register call of this pass.
                                    clear()
                                    forEach { item ->
                                        XLogger.i(TAG, "[${uniqTag}]注册对象: ${item.key}[${item.key.getRectInScreen()}] -> ${JSON.toJSONString(item.value)}")
                                        // Each view is registered with the shared callback and all
                                        // of its words as varargs.
                                        super.register(item.key, mCallBack, *item.value.toTypedArray())
                                    }
                                    registerComplete()
                                    // The cache is replaced only after registerComplete, so the
                                    // next comparison is against what was actually registered.
                                    lastViewCommandCache.clear()
                                    lastViewCommandCache.putAll(this)
                                } else {
                                    if (useDebug()) XLogger.i(TAG, "addOnGlobalLayoutListener数据未变更,放弃注册:${JSON.toJSONString(values.flatten())}")
                                }
                            }

                }

                // Cleared whether or not registration happened, so stale words never leak into the
                // next pass.
                viewCommandTemporary.clear()

                val costTime = System.currentTimeMillis() - start
                if (costTime < getMinViewParseCostTimeMills()) {
                    runBlocking { delay(getMinViewParseCostTimeMills() - costTime) }
                }
        }, useDebug()));

    }

    /**
     * When true, a node not fully inside its parent's rect, or the screen rect for the root, is
     * pruned with its subtree.
     */
    internal open fun shouldCheckViewRectPartOutOfParent(targetView: View) : Boolean {
        return false;
    }

    protected open fun shouldCheckTargetUnicity() : Boolean {
        return true;
    }

    /**
     * Decides per view whether the filter checks that view for being covered by other nodes.
     */
    internal open fun shouldCheckCommandableViewCover(view: View) : Boolean {
        return true;
    }

    /**
     * Tree node over a View, using its on-screen rect. A non-ViewGroup target yields null
     * children, so it is a leaf.
     */
    internal class ViewData(val target: View, parent: ViewData?) : TreeRectNode<ViewData>(parent) {
        override fun getNodeRectBy(): Rect {
            return target.getRectInScreen()
        }

        override fun getTreeOrderedChildNodesBy(): List<ViewData>? {
            return (target as? ViewGroup)
                    ?.let {
                        it.listOrderedChildViews()
                                ?.map { view ->
                                    ViewData(view, this)
                                }
                    }
        }

        override fun toString(): String {
            return "${super.toString()}{$target ${treeNodeRect}}"
        }

    }

    /**
     * Inner class, so its callbacks can read viewCommandTemporary, the caches and the overridable
     * hooks.
     */
    private inner class CoveredNodeFilter : TreeNodeCoveredFilter<ViewData>() {

        override fun useDebug(): Boolean {
            return this@AbsViewCommand.useDebug()
        }

        override fun shouldCheckPotentialNodeCover(node: ViewData): Boolean {
            return shouldCheckCommandableViewCover(node.target);
        }

        override fun listChildNodesByOrdered(node: ViewData): List<ViewData> {
            return node.treeOrderedChildNodes
        }

        override fun getParent(node: ViewData): ViewData? {
            return node.treeNodeParent
        }

        override fun getRect(node: ViewData): Rect {
            return node.treeNodeRect
        }

        /**
         * Returns true when target sits before compatorSource in their shared parent's child list.
         * Equal indices, including both -1, throw. A missing or non-ViewGroup parent also throws.
         */
        override fun isDraiswIndexBiggerThanByIdenticalParent(target: ViewData, compatorSource: ViewData): Boolean {
            return (target
                    .treeNodeParent
                    ?.target as? ViewGroup)
                    ?.mutate { it ->
                        if (it.indexOfChild(target.target) > it.indexOfChild(compatorSource.target)) {
                            false
                        } else if (it.indexOfChild(target.target) < it.indexOfChild(compatorSource.target)) {
                            true
                        } else {
                            throw IllegalStateException("${this@AbsViewCommand.toStringByVeracityClass()}#drawIndexByIdenticalParent -> [indexOfChild]${it.indexOfChild(target.target)}|${it.indexOfChild(compatorSource.target)}|版本:1.0.5,路径:external_command_collector_base,提交记录:4b18f0e,分支:beta,仓库:git@code.vendor.example:developer/devkits.git")
                        }
                    }?: throw IllegalStateException("${this@AbsViewCommand.toStringByVeracityClass()}#drawIndexByIdenticalParent -> describeAs<ViewGroup>()|版本:1.0.5,路径:external_command_collector_base,提交记录:4b18f0e,分支:beta,仓库:git@code.vendor.example:developer/devkits.git")
        }

        override fun shouldAsPotentialNode(node: ViewData): Boolean {
            // Kept only with a non-empty word set and an explicit true from checkAllowRegistered.
            // A null result means no view up the chain decided; it is logged as an error and
            // treated as not allowed.
            return if (viewCommandTemporary.containsKey(node.target) && viewCommandTemporary.getValue(node.target).isNotEmpty() && checkAllowRegistered(node.target).apply {
                        if (this == true) {
                            if (useDebug()) XLogger.i(TAG, "[${node}]允许注册命令词，节点信息:${JSON.toJSONString(viewCommandTemporary.getValue(node.target))}|${node.target.contentDescription?.toString() ?: ""}")
                        } else if (this == false) {
                            XLogger.i(TAG, "${node.toString()} not allowRegistered");
                        } else {
                            XLogger.e(TAG, "[${uniqTag}]${node}[${JSON.toJSONString(viewCommandTemporary.getValue(node.target))}]是命令词吗?(使用ViewVoiceConfig#setRegisteredAllowed以支持作为命令词注册)")
                        }
                    } == true) {
               true
            } else {
                false
            }
        }

        /**
         * Decides whether traversal enters a node, and collects its words as a side effect. Checks
         * run in order: visibility, fully off screen, fully outside parent, optionally partly
         * outside parent, then the view's config.
         */
        override fun shouldContinueDepthTraverse(node: ViewData): Boolean {
            if (useDebug()) XLogger.i(TAG,"fetchViews -> [${node}][${node.target.visibility}][${node.target.isShown}]")
            return if (node.target.visibility > getVisibilityFilter()) {
                if (useDebug()) XLogger.i(TAG,"fetchViews -> [${node}] return by getVisibilityFilter[${getVisibilityFilter()}]")
                false
            } else if (node.treeNodeRect.isOutOfScreenRect(node.target.context, useDebug())) {
                if (useDebug()) XLogger.i(TAG,"全部超出屏幕的边界 -> $node")
                false
            } else if (node.isOutOfParent(node.target.context, useDebug())) {
                if (useDebug()) XLogger.i(TAG,"全部超出父容器的边界 -> $node|${node.treeNodeParent}")
                false
            } else if (shouldCheckViewRectPartOutOfParent(node.target) && with(node.treeNodeParent?.treeNodeRect ?: node.target.context.getScreenDisplayRect(useDebug())) {
                        !(node.treeNodeRect.let { it.left >= this.left && it.right <= this.right && it.top >= this.top && it.bottom <= this.bottom } )
                    }) {
                if (useDebug()) XLogger.i(TAG,"${node.toString()}部分超出父容器${node.treeNodeParent}的边界")
                false
            } else {
                // Configs are cached per view, and refresh() runs on every visit so a cached
                // config reflects the view's current state.
                voiceConfigCache.getOrPut(node.target) {
                    getViewVoiceConfig(node.target)
                }.run {
                    refresh()
                    // A transparent config stops the walk here, so neither this view nor any
                    // descendant contributes words.
                    if (isAsTransparentByViewCommandParseWithinChilds()) {
                        if (useDebug()) XLogger.i(TAG,"忽略其及其子View的命令词注册 -> $node")
                        false
                    } else {
                        // Only sets holding at least one non-blank command are collected
                        getViewCommandsSet(node.target, this)
                                ?.takeIf { commandSet -> commandSet.any { !it.isBlank() } }
                                ?.let { commandSet ->
                                    viewCommandTemporary[node.target] = commandSet
                                    if (useDebug()) XLogger.i(TAG,"getViewCommandsSet -> $node|${JSON.toJSONString(commandSet)}")
                                }
                        node.mutate { true } ?: false
                    }
                }
            }
        }
    }

    /**
     * Explicit config words win, with null entries dropped. Otherwise a TextView's non-blank text
     * becomes the single word: an empty config on a TextView showing "Play" gives {"Play"}.
     * Chronometer views always yield null.
     */
    internal fun getViewCommandsSet(view: View, config: T): HashSet<String>? {
        return if (view !is Chronometer) {
            config.getViewCommands().filterNotNull().let { commands ->
                if (commands.isNotEmpty()) {
                    commands.toHashSet()
                } else {
                    (view as? TextView)
                            ?.text?.toString()
                            ?.takeIf { !it.isBlank() }
                            ?.mutate { hashSetOf(it) }
                }
            }
        } else {
            null
        }
    }

    /**
     * Asks each view's config in turn, walking up through ViewGroup parents until one returns
     * non-null. It returns null when the chain ends undecided. This calls getViewVoiceConfig
     * directly rather than voiceConfigCache.
     */
    internal fun checkAllowRegistered(view: View): Boolean? {
        return getViewVoiceConfig(view)
                .allowRegistered()
                .let {
                    it ?: (view.parent as? ViewGroup)?.let { parent ->
                        checkAllowRegistered(parent)
                    }
                }
    }

    /**
     * Supplies the per-view config used for command words, transparency and permission to
     * register.
     */
    internal abstract fun getViewVoiceConfig(targetView: View): T;

    /**
     * Base teardown runs first, then the executor stops taking new parse tasks; tasks already
     * queued still run.
     */
    override fun destory() {
        super.destory()
        viewCommandParseExector.shutdown()
    }
}
