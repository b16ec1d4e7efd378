/*
 * Visitor for a child walk: it appends each EditText it meets to the shared list and returns a
 * view group's ordered children, reversed, as the next views to visit, so leaf views end the
 * descent.
 */
package com.drasarex.streamy

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.drasarex.streamy.external_common.listOrderedChildViews

/**
 * 用于[fetchChildElements]查找可编辑(输入文字)元素，只向内部层级下钻，不会向上查找。
 *
 */
private class EditTextChildCollector(
    private val editTextViews: ArrayList<View>,

    ) : (Int, View) -> List<View>? {
    override fun invoke(index: Int, childView: View): List<View>? {

        if (childView is EditText) {
            editTextViews.add(childView)
        }
        return (childView as? ViewGroup)?.listOrderedChildViews()?.reversed()
    }


}
