/*
 * Moves keyboard or remote focus in a Window between partitions, ordered groups of root views that
 * a subclass defines. It can track focus globally and remember the last focused view per
 * partition. swap() finds the partition holding the current focus and picks the next one in
 * listPartionType order, wrapping round. It tries that partition's remembered view first, then a
 * focusable view chosen by the subclass from the partition's on-screen descendants. The
 * tree-search helper at the top decides which partition contains a view.
 */
package com.drasarex.streamy

import android.view.View
import android.view.ViewGroup

import com.drasarex.streamy.external_common.listOrderedChildViews
import android.view.ViewTreeObserver
import android.view.Window
import com.drasarex.streamy.external_common.getRectInScreen
import com.drasarex.streamy.external_common.isOutOfParent
import com.drasarex.streamy.external_common.isOutOfScreenRect
import com.drasarex.streamy.external_common.tryRequestFocus
import com.drasarex.streamy.external_common_jdk.fetchChildElements
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 *
 * ● 树形遍历搜索, 判断 target 是否为当前 View 本身或其子孙 View.
 *
 */
fun View.containsByViewTreeSearch(target : View) : Boolean {

	if (this == target) {
		return true
	}

	// Direct children are checked first, so a target one level down is found without recursing
	// into any subtree.
	if (this is ViewGroup) {
		val children = this.listOrderedChildViews()
		if (children?.any { it == target } == true) {
			return true
		}
	}
	// Otherwise each child is searched recursively, depth-first in listOrderedChildViews order; a
	// null child list counts as no match.
	if (this is ViewGroup) {
		val children = this.listOrderedChildViews()
		if (children?.any { it.containsByViewTreeSearch(target) } == true) {
			return true
		}
	}

	return false
}


/**
 * One tag for every log line here, so this class's output can be filtered together.
 */
private const val TAG = "inter_common2403071700"

/**
 * Implements OnGlobalFocusChangeListener so that supportHistorySwapTracker can register the
 * instance itself on the decor view's ViewTreeObserver.
 */
abstract class AbsPartionSwap<T>(protected val window: Window) :
    ViewTreeObserver.OnGlobalFocusChangeListener {

    /**
     * Gates the verbose per-view logging and is passed to the isOutOfParent and isOutOfScreenRect
     * checks.
     */
    protected val dynamicDebug: Boolean by DynamicDebug()

    /**
     * Built lazily on first use, so listPartionType and getRootViewsByPartionType run once per
     * instance and later changes to the roots are not seen. distinct() drops a root listed twice
     * for one partition, but the same root may still appear under two partitions.
     */
    protected val rootViewsByPartionType: Map<T, List<View>> by lazy {
        listPartionType().associateWith { partionType ->
            getRootViewsByPartionType(partionType).distinct().mapIndexed { index, rootView ->
                if (dynamicDebug) {
                    XLogger.i(
                        TAG,
                        "${toStringByVeracityClass()}#分区[$partionType]对应根View[$index] -> $rootView|${rootView.getRectInScreen()}"
                    )
                }
                rootView
            }
        }
    }

    /**
     * Last focused view per partition, written by refreshHistoryPartionTypeViewByFocusedView and
     * read in swap; entries are replaced, never removed except by supportHistorySwapTracker.
     */
    private val historyFocusedViewByPartionType: HashMap<T, View> by lazy { HashMap() }

    /**
     * Its iteration order defines the swap cycle: focus moves to the next element and wraps from
     * the last to the first.
     */
    protected abstract fun listPartionType(): Set<T>
    protected abstract fun getRootViewsByPartionType(partionType: T): List<View>
    /**
     * The returned view is used only if it is in focusableViews; otherwise swap falls back to the
     * first focusable view.
     */
    protected abstract fun findPrepareRequestFocusViewBy(
        type: T,
        focusableViews: Set<View>
    ): View?
    protected open fun isViewFocusRequestEnabled(target: View): Boolean {
        // INVISIBLE views pass this default check; only GONE, non-focusable or
        // not-focusable-in-touch-mode views are rejected.
        return target.run { isFocusable && isFocusableInTouchMode && visibility != View.GONE }
    }

    fun supportHistorySwapTracker(support: Boolean) {
        XLogger.i(
            TAG,
            "${toStringByVeracityClass()}#supportHistorySwapTracker -> $support"
        )
        // History is cleared when tracking is switched on or off, so views remembered before the
        // switch cannot be restored later.
        historyFocusedViewByPartionType.clear()
        if (support) {
            // Seeds the history with the view focused right now, because the listener only reports
            // later changes.
            window.decorView.findFocus()?.let { focusdView ->
                refreshHistoryPartionTypeViewByFocusedView(focusdView)
            }
            // Removing before adding keeps the listener registered once even if tracking is
            // enabled twice.
            window.decorView.viewTreeObserver.removeOnGlobalFocusChangeListener(this)
            window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(this)
        } else {
            window.decorView.viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        }
    }

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        XLogger.i(
            TAG,
            "${toStringByVeracityClass()}#onGlobalFocusChanged:[${oldFocus}]至[${newFocus}]"
        )
        // A null newFocus (focus leaving the window) leaves the history unchanged.
        newFocus?.let { focusdView ->
            refreshHistoryPartionTypeViewByFocusedView(focusdView)
        }
    }

    private fun refreshHistoryPartionTypeViewByFocusedView(focusdView: View) {
        // Collects every partition whose roots contain the focused view. The lambda yields that
        // partition only when exactly one matches; with zero matches it yields null silently, with
        // two or more it logs each and yields null.
        val type = rootViewsByPartionType
            .filterValues { rootViews -> rootViews.any { rootView -> rootView.containsByViewTreeSearch(focusdView) } }
            .map { it.key }
            .mutate { keys ->
                if (keys.size != 1) {
                    keys.forEachIndexed { index, partionType ->
                        XLogger.e(
                            TAG,
                            "${toStringByVeracityClass()}#refreshHistoryPartionTypeViewByFocusedView#焦点View[$focusdView]同时属于多个分区[$index] -> $partionType"
                        )
                    }
                    null
                } else {
                    keys.singleOrNull()
                }
            }
        // When no single partition is found the focus change is only logged and the history keeps
        // its old entries.
        if (type != null) {
            XLogger.i(
                TAG,
                "${toStringByVeracityClass()}#refreshHistoryPartionTypeViewByFocusedView#更新分区[$type]对应的历史焦点View -> $focusdView|${focusdView.getRectInScreen()}"
            )
            historyFocusedViewByPartionType[type] = focusdView
        } else {
            XLogger.e(
                TAG,
                "${toStringByVeracityClass()}#refreshHistoryPartionTypeViewByFocusedView#无法确认焦点View[$focusdView]所属分区"
            )
        }
    }

    /**
     * Each path through swap ends in at most one focus request. The history view returns at once
     * on success, the candidate path returns after its attempt, and the trailing runs only log.
     */
    fun swap() {
        XLogger.i(
            TAG,
            "======================================${toStringByVeracityClass()}#start swaping...======================================"
        )
        // A focus that has left its parent or the screen is rejected before any partition lookup.
        // The returned null then also triggers the final "cannot determine a valid focus view"
        // log.
        window.decorView.findFocus()?.let { focusView ->
            if (focusView.isOutOfParent(dynamicDebug)) {
                XLogger.i(
                    TAG,
                    "${toStringByVeracityClass()} -> 焦点View[$focusView]状态异常|isOutOfParent"
                )
                return@let null
            }
            if (focusView.getRectInScreen().isOutOfScreenRect(window.context, dynamicDebug)) {
                XLogger.i(
                    TAG,
                    "${toStringByVeracityClass()} -> 焦点View[$focusView]状态异常|isOutOfScreenRect"
                )
                return@let null
            }
            // Uses the same single-partition rule as refreshHistoryPartionTypeViewByFocusedView;
            // an ambiguous or unknown partition ends in the log at the ?: run below.
            rootViewsByPartionType
                .filterValues { rootViews -> rootViews.any { rootView -> rootView.containsByViewTreeSearch(focusView) } }
                .map { it.key }
                .mutate { keys ->
                    if (keys.size != 1) {
                        keys.forEachIndexed { index, partionType ->
                            XLogger.e(
                                TAG,
                                "${toStringByVeracityClass()} -> 焦点View[$focusView]同时属于多个分区|index:$index|$partionType"
                            )
                        }
                        null
                    } else {
                        keys.singleOrNull()
                    }
                }
                ?.let { type ->
                    val target =
                        listPartionType().filterIndexed { index, _ -> index > listPartionType().indexOf(type) }
                            .firstOrNull() ?: listPartionType().first()
                    // target is the partition after type in listPartionType order, wrapping to the
                    // first. With partitions [A, B, C], focus in A gives B and focus in C gives A;
                    // with one partition the target is the current one.
                    XLogger.i(
                        TAG,
                        "${toStringByVeracityClass()}#监听分区切换 -> $type to $target"
                    )
                    // #1 定向历史聚焦
                    run history@{
                        // Step 1 runs only if the target partition has a remembered view; each
                        // failed check leaves the history block and falls through to step 2.
                        if (historyFocusedViewByPartionType.containsKey(target)) {
                            historyFocusedViewByPartionType.getValue(target).let { historyFocusedView ->
                                // #1.2 检验有效性
                                // #1.2.1 检验根据于AttachedRoot
                                if (!historyFocusedView.isAttachedToWindow) {
                                    XLogger.i(
                                        TAG,
                                        "${toStringByVeracityClass()} -> 分区[$target]的历史焦点View[$historyFocusedView]状态异常|isAttachedToWindow:${historyFocusedView.getRectInScreen()}"
                                    )
                                    // A detached view may still be held in the map after its
                                    // layout was removed, so it is checked before its geometry.
                                    return@history
                                }
                                // #1.2.2 检验根据于Parent边缘
                                if (historyFocusedView.isOutOfParent(dynamicDebug)) {
                                    XLogger.i(
                                        TAG,
                                        "${toStringByVeracityClass()} -> 分区[$target]的历史焦点View[$historyFocusedView]状态异常|isOutOfParent:${historyFocusedView.getRectInScreen()}"
                                    )
                                    return@history
                                }
                                // #1.2.3 检验根据于所属Window边缘
                                if (historyFocusedView.getRectInScreen().isOutOfScreenRect(window.context, dynamicDebug)) {
                                    XLogger.i(
                                        TAG,
                                        "${toStringByVeracityClass()} -> 分区[$target]的历史焦点View[$historyFocusedView]状态异常|isOutOfScreenRect:${historyFocusedView.getRectInScreen()}"
                                    )
                                    return@history
                                }
                                // #1.2.5 特供校验
                                if (!isViewFocusRequestEnabled(historyFocusedView)) {
                                    XLogger.i(
                                        TAG,
                                        "${toStringByVeracityClass()} -> 分区[$target]的历史焦点View:[$historyFocusedView]状态异常|isViewFocusRequestEnabled:${historyFocusedView.getRectInScreen()}"
                                    )
                                    return@history
                                }
                                // #1.3 判断可聚焦
                                if (historyFocusedView.tryRequestFocus()) {
                                    XLogger.i(
                                        TAG,
                                        "${toStringByVeracityClass()} -> 分区[$target]的历史焦点View[$historyFocusedView]聚焦成功${historyFocusedView.getRectInScreen()}"
                                    )
                                    // A plain return leaves swap entirely, so the focusable-view
                                    // search below is skipped once the remembered view took focus.
                                    return
                                } else {
                                    XLogger.i(
                                        TAG,
                                        "${toStringByVeracityClass()} -> 分区[$target]的历史焦点View[$historyFocusedView]聚焦失败"
                                    )
                                }
                            }
                        }
                    }
                    // #2 可获取焦点序列
                    val orderedFocusableViews = rootViewsByPartionType
                        .getValue(target)
                        .map { rootView ->
                            HashSet<View>().apply {
                                // Walks each root's tree. The block returns the children to visit
                                // next: an empty list prunes the subtree, and a null list for a
                                // non-ViewGroup simply stops there.
                                rootView.fetchChildElements { _, directTargeterChild ->
                                    // 跳过被移出画面的View及其子树
                                    if (directTargeterChild.isOutOfParent(dynamicDebug)) {
                                        return@fetchChildElements emptyList()
                                    }
                                    if (directTargeterChild.getRectInScreen().isOutOfScreenRect(window.context, dynamicDebug)) {
                                        return@fetchChildElements emptyList()
                                    }
                                    // Pruning happens only for off-parent or off-screen views; a
                                    // visible but unfocusable ViewGroup is skipped itself while
                                    // its children are still walked.
                                    if (isViewFocusRequestEnabled(directTargeterChild)) {
                                        add(directTargeterChild)
                                    }
                                    return@fetchChildElements (directTargeterChild as? ViewGroup)?.listOrderedChildViews()
                                }
                            }
                        }
                        .flatten()
                        .distinct()
                    // The gathered list is only logged here, and only when dynamicDebug is on.
                    orderedFocusableViews.forEachIndexed { index, view ->
                        if (dynamicDebug) {
                            XLogger.i(
                                TAG,
                                "${toStringByVeracityClass()} -> 分区[$target]可获取焦点View|index:$index|$view|${view.getRectInScreen()}"
                            )
                        }
                    }
                    // #3 跨组件分区候选获取
                    orderedFocusableViews.toSet().mutate { focusableViews ->
                        findPrepareRequestFocusViewBy(target, focusableViews)
                            ?.let { candidateTargetView ->
                                // #3-1 检验目标来自自身分区
                                if (!focusableViews.contains(candidateTargetView)) {
                                    // Rejecting a view outside the set keeps focus inside the
                                    // target partition even if the subclass returns a view from
                                    // elsewhere.
                                    XLogger.e(
                                        TAG,
                                        "${toStringByVeracityClass()} -> 分区[$target]的目标焦点View必须来自于自身分区"
                                    )
                                    return@let null
                                }
                                return@let candidateTargetView
                            }
                            ?: run {
                                // Reached when the subclass returns null or a rejected view; with
                                // no focusable views at all the result is null and no focus
                                // request is made.
                                XLogger.e(
                                    TAG,
                                    "${toStringByVeracityClass()} -> 分区[$target]的目标焦点View非法，使用缺省Target View"
                                )
                                focusableViews.firstOrNull()
                            }
                    }
                        ?.let { targetView ->
                            if (targetView.tryRequestFocus()) {
                                // The outcome is only logged either way; a failed request does not
                                // try the next candidate.
                                XLogger.i(
                                    TAG,
                                    "${toStringByVeracityClass()} -> 分区[$target]下目标View[$targetView]聚焦成功|${targetView.getRectInScreen()}"
                                )
                            } else {
                                XLogger.e(
                                    TAG,
                                    "${toStringByVeracityClass()} -> 分区[$target]下目标View[$targetView]聚焦失败|${targetView.getRectInScreen()}"
                                )
                            }
                        }
                    // Returning here keeps the error log below from running after a handled target
                    // partition.
                    return
                }
                ?: run {
                    XLogger.e(
                        TAG,
                        "${toStringByVeracityClass()} -> 无法确认焦点View[$focusView]所属分区"
                    )
                }
        }
            ?: run {
                // Runs when nothing is focused in the window, or when the focus check at the start
                // returned null.
                XLogger.i(
                    TAG,
                    "${toStringByVeracityClass()} -> 无法确定有效焦点View,拒绝swap请求"
                )
            }
    }
}
