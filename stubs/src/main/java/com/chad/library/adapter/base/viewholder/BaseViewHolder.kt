// Stand-in for BaseRecyclerViewAdapterHelper 3: the view holder its adapters bind through.
package com.chad.library.adapter.base.viewholder

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Searches every call; the library caches views by id.
     */
    fun <T : View> getView(@IdRes viewId: Int): T = itemView.findViewById(viewId)

    fun setText(@IdRes viewId: Int, value: CharSequence?): BaseViewHolder {
        getView<TextView>(viewId).text = value
        return this
    }
}
