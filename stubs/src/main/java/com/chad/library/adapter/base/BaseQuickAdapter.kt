// Stand-in for BaseRecyclerViewAdapterHelper 3: a one-layout RecyclerView adapter over a list, bound by convert().
package com.chad.library.adapter.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType

abstract class BaseQuickAdapter<T, VH : BaseViewHolder>(
    @LayoutRes private val layoutResId: Int,
    data: MutableList<T>? = null
) : RecyclerView.Adapter<VH>() {

    var data: MutableList<T> = data ?: arrayListOf()
        private set

    private var mOnItemClickListener: OnItemClickListener? = null

    protected abstract fun convert(holder: VH, item: T)

    /** Partial bind for notifyItemChanged(position, payload); by default the item is bound in full. */
    protected open fun convert(holder: VH, item: T, payloads: List<Any>) {
        convert(holder, item)
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        val holder = createViewHolder(view)
        // Only when a listener is set: a click listener on the item would take the item's own clicks.
        if (mOnItemClickListener != null) {
            view.setOnClickListener { v ->
                val position = holder.bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener?.onItemClick(this, v, position)
                }
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        convert(holder, data[position])
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            convert(holder, data[position])
        } else {
            convert(holder, data[position], payloads)
        }
    }

    /**
     * VH is read from the subclass's type arguments; an inner class takes the adapter as its first
     * constructor argument.
     */
    @Suppress("UNCHECKED_CAST")
    private fun createViewHolder(view: View): VH {
        var type: Class<*> = javaClass
        while (type.superclass != BaseQuickAdapter::class.java) {
            type = type.superclass
        }
        val holderType = (type.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(1)
        if (holderType !is Class<*>) {
            return BaseViewHolder(view) as VH
        }
        return if (holderType.isMemberClass && !Modifier.isStatic(holderType.modifiers)) {
            val constructor = holderType.getDeclaredConstructor(holderType.declaringClass, View::class.java)
            constructor.isAccessible = true
            constructor.newInstance(this, view) as VH
        } else {
            val constructor = holderType.getDeclaredConstructor(View::class.java)
            constructor.isAccessible = true
            constructor.newInstance(view) as VH
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        mOnItemClickListener = listener
    }

    /** Shows [list] itself as the data, so later changes to that list are the adapter's. */
    fun setNewInstance(list: MutableList<T>?) {
        data = list ?: arrayListOf()
        notifyDataSetChanged()
    }

    /** Shows a copy of [list]. */
    fun setList(list: Collection<T>?) {
        data = if (list == null) arrayListOf() else ArrayList(list)
        notifyDataSetChanged()
    }

    fun addData(item: T) {
        data.add(item)
        notifyItemInserted(data.size - 1)
    }

    fun removeAt(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
    }

    /** For a subclass that changed [data] directly: redraws all when the data now holds [size] items. */
    protected fun compatibilityDataSizeChanged(size: Int) {
        if (data.size == size) {
            notifyDataSetChanged()
        }
    }
}
