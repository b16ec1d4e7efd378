/*
 * Shows a list of command strings as clickable rows and reports a tapped row's position and text
 * through the onItemClick callback.
 */
package com.cysavan.presentation.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cysavan.hileia.R

class CommandAdapter(
    var context: Context,
    var data: List<String>,
) : RecyclerView.Adapter<CommandAdapter.CommandViewHolder>() {

    /**
     * Optional; while it is null, tapping a row does nothing.
     */
    var onItemClick: ((position: Int, cmd: String) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommandViewHolder {

        val itemView = LayoutInflater.from(context).inflate(
            R.layout.voice_layout_item_more_command, null
        )

        return CommandViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CommandViewHolder, position: Int) {
        holder.tv.text = data[position]
        // The click listener reads the position from the view's tag, so each rebind refreshes it
        // to the row's current position.
        holder.tv.tag = position
        holder.tv.setOnClickListener { v ->
            onItemClick?.invoke(v.tag as Int, data[v.tag as Int])
        }
    }

    override fun getItemCount(): Int = data.size

    class CommandViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tv: TextView = itemView.findViewById(R.id.tv_command)

    }

}
