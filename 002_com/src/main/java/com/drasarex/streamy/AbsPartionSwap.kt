package com.drasarex.streamy

import android.view.View
import android.view.ViewGroup

import com.drasarex.streamy.external_common.listOrderedChildViews

/**
 *
 * ● 树形遍历搜索, 判断 target 是否为当前 View 本身或其子孙 View.
 *
 */
fun View.containsByViewTreeSearch(target : View) : Boolean {

	// A view counts as containing itself.
	if (this == target) {
		return true
	}

	if (this is ViewGroup) {
		val v = this.listOrderedChildViews()
		if (v?.any { it == target } == true) {
			return true
		}
	}
	if (this is ViewGroup) {
		val v = this.listOrderedChildViews()
		// Depth-first recursion into every child subtree. A non-ViewGroup that is not target
		// yields false.
		if (v?.any { it.containsByViewTreeSearch(target) } == true) {
			return true
		}
	}

	return false
}
