/*
 * Shows a list of Assignment events in a RecyclerView, one row per entry. Each row comes from one
 * layout and shows a type header, the vehicle label and the date in long format.
 */
package com.sellero.driver.me

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sellero.driver.R
import com.sellero.driver.entities.Assignment
import com.sellero.driver.inflate
import com.sellero.driver.toLongFormat

/**
 * The list is held as given, with one row per element. The controller swaps in a new adapter
 * instead of changing this one, so no change notifications are sent.
 */
class MeEventAdapter(private val events: List<Assignment>) : RecyclerView.Adapter<MeEventAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(events[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.view_me_assignment_entry_recyclerview))
    }

    override fun getItemCount(): Int {
        return events.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(event: Assignment) {
            // The isAssignment flag alone chooses between the two fixed header strings.
            itemView.findViewById<TextView>(R.id.assignmentEntryHeaderTypeTextView).text = if (event.isAssignment) "Assigned Vehicle:" else "Unassigned Vehicle:"
            itemView.findViewById<TextView>(R.id.assignmentEntryHeaderVehicleTextView).text = event.vehicleLabel
            itemView.findViewById<TextView>(R.id.assignmentEntryTimeTextView).text = event.date.toLongFormat()
        }
    }
}
