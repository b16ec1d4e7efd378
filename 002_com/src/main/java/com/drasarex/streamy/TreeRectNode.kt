/*
 * Base for self-typed tree nodes whose rectangle and ordered children are computed once, on first
 * access.
 */
package com.drasarex.streamy

import android.graphics.Rect

abstract class TreeRectNode<T>(val treeNodeParent: T?) where T : TreeRectNode<T> {
    protected abstract fun getNodeRectBy(): Rect
    protected abstract fun getTreeOrderedChildNodesBy(): List<T>?

    val treeNodeRect by lazy { getNodeRectBy() }
    /**
     * A null child list from the subclass reads as an empty list.
     */
    val treeOrderedChildNodes by lazy { getTreeOrderedChildNodesBy() ?: emptyList() }

    override fun toString(): String {
        return javaClass.simpleName
    }
}
