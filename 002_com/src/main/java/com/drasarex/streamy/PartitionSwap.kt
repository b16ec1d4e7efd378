/*
 * Splits a window's view tree into an Operate partition, taken from the subclass's control root
 * views, and a Content partition holding the other views. Content is found by walking the decor
 * view's descendants and keeping each view that neither contains nor lies under a control root.
 * Focus targets are chosen as the top-left-most focusable view, and control focus is tested
 * against the Operate roots.
 */
package com.drasarex.streamy

import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.drasarex.streamy.external_common.isOfParentOrAncestor
import com.drasarex.streamy.external_common.listOrderedChildViews
import com.drasarex.streamy.external_common_jdk.fetchChildElements
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * Partion Swap
 * 同一个页面划分不同功能模块的视图
 */
abstract class PartitionSwap(
    window: Window
) : AbsPartionSwap<PartitionSwap.PartionType>(window) {
    abstract val controlPartitionRootViews: List<View>?

    enum class PartionType {
        Content,
        Operate,
    }


    override fun getRootViewsByPartionType(partionType: PartionType): List<View> {
        // A null control list is treated as empty, so Operate yields nothing and every decor
        // descendant ends up in Content.
        val controlPartitionRootViews = controlPartitionRootViews ?: emptyList()
        if (partionType == PartionType.Operate) {
            return controlPartitionRootViews
        }

        val contentPartions: ArrayList<View> = ArrayList()

        // The lambda returns each view's children as the next views to visit. It does this for
        // every view, including skipped ones, so descendants of Content views are added too.
        window.decorView.fetchChildElements { _, childView ->
            if (controlPartitionRootViews.any {
                    it.isOfParentOrAncestor(childView, { it.parent as? View })
                }) {
                //如果childView父元素或祖先元素是Operate分区根元素
                if (dynamicDebug) XLogger.i(
                    "inter_common2403071700",
                    "${toStringByVeracityClass()}#getRootViewsByPartionType[$partionType] -> controlPartitionRootView.isOfParentOrAncestor($childView)"
                )
            } else if (controlPartitionRootViews.any {
                    childView.isOfParentOrAncestor(it, { it.parent as? View })
                }) {
                //如果childView子元素或子元素的子元素是/含Operate分区根元素
                if (dynamicDebug) XLogger.i(
                    "inter_common2403071700",
                    "${toStringByVeracityClass()}#getRootViewsByPartionType[$partionType] -> ${childView}.isOfParentOrAncestor(controlPartitionRootView"
                )
            } else {
                contentPartions.add(childView)
            }
            (childView as? ViewGroup)?.listOrderedChildViews()
        }

        return contentPartions
    }


    override fun listPartionType(): Set<PartionType> {
        return PartionType.values().toSet()
    }

    override fun findPrepareRequestFocusViewBy(
        type: PartionType,
        focusableViews: Set<View>
    ): View? {
        // For example, views with screen tops 40 and 10 put the 10 one first. Ties go to the
        // smaller left edge, then to the larger width.
        val sortedByRect = focusableViews.sortedWith(ViewRectComparator)
        return sortedByRect.firstOrNull()
    }


    fun isControlPartitionFocused(): Boolean {
        val focused = window.decorView.findFocus()
        if (focused != null) {
            return focused.mutate { focus ->
                rootViewsByPartionType.getValue(PartionType.Operate).any {
                    it.containsByViewTreeSearch(focus)
                }
            } ?: false
        }
        return false
    }


}
