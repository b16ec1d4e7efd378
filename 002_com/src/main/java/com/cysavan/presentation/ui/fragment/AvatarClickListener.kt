/*
 * Item click listener that adds nothing of its own; onItemClick only forwards to the base
 * implementation.
 */
package com.cysavan.presentation.ui.fragment

import android.view.View

import com.cysavan.presentation.listener.RecyclerViewMultiClickListener

class AvatarClickListener : RecyclerViewMultiClickListener.SimpleOnItemClickListener() {
    override fun onItemClick(view: View?, position: Int) {
        super.onItemClick(view, position)
    }
}
