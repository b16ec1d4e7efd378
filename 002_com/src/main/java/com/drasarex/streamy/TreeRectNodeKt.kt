/*
 * Tests whether a node's rectangle lies wholly outside its parent's rectangle, or outside the
 * screen's rectangle for a root node.
 */
package com.drasarex.streamy

import android.content.Context

import com.drasarex.streamy.external_common_jdk.mutate

fun <T : TreeRectNode<T>> T.isOutOfParent(context: Context, stepTracker:Boolean): Boolean {
    val parentScreenRect = treeNodeParent?.treeNodeRect ?: context.getScreenDisplayRect(stepTracker)
    // Touching edges count as outside: a child left of 100 against a parent right of 100 gives
    // true.
    return treeNodeRect.mutate { childScreenRect ->
        childScreenRect.left >= parentScreenRect.right ||
                childScreenRect.right <= parentScreenRect.left ||
                childScreenRect.top >= parentScreenRect.bottom ||
                childScreenRect.bottom <= parentScreenRect.top
    }
}
