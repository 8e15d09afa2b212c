/*
 * Shows defects in a RecyclerView, each row with its defect and sub-defect names and a remove
 * button. The adapter owns a mutable list: addDefect and removeDefect change it and send the
 * matching insert or remove notice, and hasDefect looks entries up by subDefectCodeId. Rows only
 * report taps and remove-button presses through the callbacks, so an entry leaves the list only
 * when removeDefect is called.
 */
package com.sellero.driver.dvir

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.sellero.driver.R
import com.sellero.driver.entities.Defect
import com.sellero.driver.inflate
import kotlinx.android.synthetic.main.item_defect_list.view.*

class DefectAdapter(private val defects: MutableList<Defect>,
                    private val onDefectRemoved: (Defect) -> Unit = {},
                    private val onDefectSelected: (Defect) -> Unit = {},
                    private val defectsAreRemovable: Boolean = true) : RecyclerView.Adapter<DefectAdapter.ViewHolder>() {

    // Returns the backing list itself, typed as read-only, so later adds and removals show through
    // to anyone holding this reference.
    val defectList: List<Defect> get() {
        return defects
    }

    override fun getItemCount(): Int {
        return defects.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DefectAdapter.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_defect_list))
    }

    override fun onBindViewHolder(holder: DefectAdapter.ViewHolder, position: Int) {
        holder.bind(defects[position])
    }

    fun addDefect(defect: Defect) {

        defects.add(defect)
        // The new item is always last, so with three defects it lands at index 3 and only that row
        // is inserted.
        notifyItemInserted(defects.size - 1)

    }

    fun hasDefect(defect: Defect): Boolean {

        // Matches by subDefectCodeId alone, so two defects with different ids but the same
        // sub-code count as the same entry.
        return defects.any { it.subDefectCodeId == defect.subDefectCodeId }

    }

    fun removeDefect(defect: Defect) {

        // Finds the first entry with the same subDefectCodeId; if there is none, or that entry's
        // id is non-empty, the list is left as it is and no notice is sent.
        val index = defects.indexOfFirst { it.subDefectCodeId == defect.subDefectCodeId }

        if (index != -1) { //if selectedDefect was found in the list
            if (defects[index].id == "") { //only defects without an ID (not pre-existing) can be removed
                defects.removeAt(index)
                notifyItemRemoved(index)
            }
        }

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These defaults are read once from the freshly inflated layout, so a recycled holder that
         * last showed a defect with an id can restore the button's text and tint in bind.
         */
        private val defaultRemoveButtonText = itemView.defectListItemRemoveButton.text
        private val defaultRemoveButtonTint = ViewCompat.getBackgroundTintList(itemView.defectListItemRemoveButton)

        fun bind(defect: Defect) {

            itemView.defectListItemDefectNameTextView.text = defect.defectName
            itemView.defectListItemSubDefectNameTextView.text = defect.subDefectName

            itemView.defectListItemRemoveButton.visibility = if (defectsAreRemovable) View.VISIBLE else View.GONE

            //a defect with an ID set is pre-existing and cannot be removed
            if (defect.id != "") {

                itemView.defectListItemRemoveButton.isEnabled = false
                ViewCompat.setBackgroundTintList(itemView.defectListItemRemoveButton, ContextCompat.getColorStateList(itemView.context, R.color.preExistingDefect))
                itemView.defectListItemRemoveButton.text = "Pre-existing"

            } else {

                itemView.defectListItemRemoveButton.isEnabled = true
                ViewCompat.setBackgroundTintList(itemView.defectListItemRemoveButton, defaultRemoveButtonTint)
                itemView.defectListItemRemoveButton.text = defaultRemoveButtonText

            }

            itemView.setOnClickListener { onDefectSelected(defect) }
            itemView.defectListItemRemoveButton.setOnClickListener { onDefectRemoved(defect) }

        }
    }

}
