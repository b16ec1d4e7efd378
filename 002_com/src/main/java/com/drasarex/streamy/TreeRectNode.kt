package com.drasarex.streamy

import android.graphics.Rect

abstract class TreeRectNode<T>(val treeNodeParent: T?) where T : TreeRectNode<T> {
    protected abstract val nodeRectBy: Rect
    protected abstract val treeOrderedChildNodesBy: List<T>?

    val treeNodeRect by lazy { nodeRectBy }
    /**
     * A null child list from the subclass is stored as an empty list.
     */
    val treeOrderedChildNodes by lazy { treeOrderedChildNodesBy ?: emptyList() }

    override fun toString(): String {
        return javaClass.simpleName
    }
}
