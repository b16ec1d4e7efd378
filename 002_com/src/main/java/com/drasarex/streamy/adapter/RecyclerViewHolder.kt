/*
 * Caches child views of one list item by id, so repeated binding skips searching the view tree;
 * findViewById returns the cached or newly found view cast to the caller's type.
 */
package com.drasarex.streamy.adapter

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/**
 * <pre>
 *     desc   : 基类RecyclerView.ViewHolder
 *  </pre>
 */
class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * 获取View的数组列表
     */
    private val viewArray by lazy {
        // Created on first lookup and keyed by view id.
        HashMap<Int, View>()
    }

    /**
     * 获取当前项目的View
     *
     * @param viewId view的Id
     * @param <T>    返回view的类型
     * @return 返回对应ViewId类型的View
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> findViewById(@IdRes viewId: Int): T {
        //使用集合记录ItemView中的View(以提高效率)
        val view = viewArray.run {
            var targetView = this[viewId]
            // On a miss, itemView is searched and the result stored for later calls.
            if (targetView == null) {
                targetView = itemView.findViewById(viewId)
                this[viewId] = targetView
            }
            targetView
        }
        // When no view is found, this throws instead of returning null.
        return view?.run { this as? T }
            ?: throw IllegalStateException("|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev/StreamyDevKits.git")
    }
}
