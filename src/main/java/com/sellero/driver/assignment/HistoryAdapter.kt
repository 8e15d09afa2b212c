/*
 * Shows each history label as one row and passes a tapped row's label to the listener. The rows
 * come from the list given at construction, one per entry, in that order.
 */
package com.sellero.driver.assignment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sellero.driver.R
import com.sellero.driver.inflate

class HistoryAdapter(private val history: List<String>, val action: ItemClickListener?) :
    RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    override fun getItemCount(): Int = history.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_assignment_history))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(history[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: String) {
            itemView.findViewById<TextView>(R.id.assignment_entry).text = item
            // The click handler is set again on every bind so a recycled row reports its current
            // label; a null action makes taps do nothing.
            itemView.setOnClickListener { action?.onItemClicked(item) }
        }
    }

    interface ItemClickListener {
        fun onItemClicked(entry: String)
    }
}
