package com.drasarex.streamy.adapter

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * <pre>
 *     desc   : 基类适配器
 * </pre>
 */
abstract class AbsBaseRecyclerAdapter<D> : RecyclerView.Adapter<RecyclerViewHolder>() {

    /**
     * 数据集
     */
    private val adapterData = ArrayList<D>()

    /**
     * 创建ViewHolder
     *
     * @param parent
     * @param viewType
     * @return
     */
    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val layoutView = getItemLayoutView(layoutInflater, parent, viewType)
        return RecyclerViewHolder(layoutView)
    }

    /**
     * 创建对应的ViewHolder
     *
     * @param layoutInflater [LayoutInflater]
     * @param parent         父View
     * @param viewType       View类型
     * @return 返回对应的ViewHolder项目视图
     */
    abstract fun getItemLayoutView(
        layoutInflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): View

    /**
     * 绑定ViewHolder
     *
     * @param holder [RecyclerViewHolder]
     * @param position 位置
     */
    final override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        // Positions past the end of the data hide the row but keep its space, instead of indexing
        // out of range.
        if (position < adapterData.size) {
            holder.itemView.visibility = View.VISIBLE
            convert(adapterData[position], holder, position)
        } else {
            holder.itemView.visibility = View.INVISIBLE
        }
    }

    /**
     * 数据转换
     *
     * @param item     获取当前位置的D数据
     * @param holder   RecyclerViewHolder
     * @param position 位置
     */
    abstract fun convert(item: D, holder: RecyclerViewHolder, position: Int)

    /**
     * 获取项目个数
     *
     * @return 项目个数
     */
    override fun getItemCount(): Int {
        return adapterData.size
    }

    /**
     * 添加更多
     *
     * @param position 添加更多项目的位置
     * @param items 添加数据集合
     */
    fun add(position: Int, items: List<D>) {
        // Mutations are allowed only on the main thread; from any other thread this throws before
        // the data changes.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw IllegalStateException(
                "Looper.getMainLooper()|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev/StreamyDevKits.git"
            )
        }
        // position must be within 0..size, where size appends; outside that range addAll throws
        // and the list stays unchanged.
        adapterData.addAll(position, items)
        // Full refresh: every visible row is rebound, not just the inserted range.
        notifyDataSetChanged()
    }

    /**
     * 重新给Adapter设置List数据
     *
     * @param items 替换数据集合项
     */
    fun replace(items: List<D>) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw IllegalStateException(
                "Looper.getMainLooper()|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev/StreamyDevKits.git"
            )
        }
        // dataSource returns this same list, so passing it back here leaves the adapter empty; an
        // empty items list also clears it.
        adapterData.clear()
        adapterData.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * 返回原始数据
     *
     * @return List<D>
     */
    val dataSource: List<D>
        get() = adapterData
}
