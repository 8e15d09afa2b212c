/*
 * Lists defects with their name, sub-defect name and a checkbox. Tapping a row asks
 * onDefectSelected for the new checked state, shows it on the checkbox and records it in
 * checkedDefects. That set lives in the adapter, so each bind can restore a recycled row's
 * checkbox from it.
 */
package com.sellero.driver.repair

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.sellero.driver.R
import com.sellero.driver.entities.Defect
import com.sellero.driver.inflate

class RepairDefectAdapter(
        private val defects: List<Defect>,
        val onDefectSelected: (Defect) -> Boolean
) : androidx.recyclerview.widget.RecyclerView.Adapter<RepairDefectAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(parent.inflate(R.layout.defect_repair_list_item_layout))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(defects[position])

    override fun getItemCount(): Int = defects.size

    /**
     * Membership follows Defect's equals and hashCode, so equal defects share one checked state.
     */
    private val checkedDefects = mutableSetOf<Defect>()

    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        fun bind(defect: Defect) = with(itemView) {
            findViewById<TextView>(R.id.defectRepairListItemDefectNameTextView).text = defect.defectName
            findViewById<TextView>(R.id.defectRepairListItemSubDefectNameTextView).text = defect.subDefectName
            val defectCheckbox = findViewById<CheckBox>(R.id.defectRepairListItemRepairCheckbox)
            // Reset on every bind, because a recycled holder would otherwise keep the previous
            // row's checkmark.
            defectCheckbox.isChecked = defect in checkedDefects
            // The callback's return value decides the state rather than a local toggle. The
            // listener is replaced on each bind so it captures this row's defect.
            setOnClickListener {
                val checked = onDefectSelected(defect)
                defectCheckbox.isChecked = checked
                if (checked) checkedDefects.add(defect) else checkedDefects.remove(defect)
            }
        }
    }
}
