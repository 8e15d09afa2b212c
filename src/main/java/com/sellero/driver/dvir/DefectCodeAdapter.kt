/*
 * Lists defect codes as expandable parents with their sub-codes as children, and turns a tap on a
 * sub-code into a new Defect passed to onSubDefectCodeClicked. Sub-code ids in preExisting are
 * drawn in the tertiary color and ignore taps. Ids kept in activeSubDefectCode show the indicator
 * and the accent color. disableCode and enableCode add or remove an id there and then redraw just
 * that child row, so callers must use them, because the adapter does not track taps itself.
 */
package com.sellero.driver.dvir

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.bignerdranch.expandablerecyclerview.ChildViewHolder
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter
import com.bignerdranch.expandablerecyclerview.ParentViewHolder
import com.sellero.driver.R
import com.sellero.driver.entities.Defect
import com.sellero.driver.entities.DefectCode
import com.sellero.driver.entities.SubDefectCode
import com.sellero.driver.inflate
import kotlinx.android.synthetic.main.item_defect_codes.view.*
import kotlinx.android.synthetic.main.item_sub_defect_codes.view.*
import timber.log.Timber

class DefectCodeAdapter(
        private var defectCodes: List<DefectCode>,
        private var preExisting: List<String>,
        private val onSubDefectCodeClicked: (Defect) -> Unit
) : ExpandableRecyclerAdapter<DefectCode, SubDefectCode, DefectCodeAdapter.PViewHolder, DefectCodeAdapter.ViewHolder>(defectCodes) {

    /**
     * Holds the sub-code ids marked by disableCode and is read during child binding. It is a plain
     * list, so an id added twice needs two enableCode calls to leave it.
     */
    private val activeSubDefectCode = ArrayList<String>()

    override fun onCreateParentViewHolder(parentViewGroup: ViewGroup, viewType: Int): PViewHolder {
        return PViewHolder(parentViewGroup.inflate(R.layout.item_defect_codes))
    }

    override fun onCreateChildViewHolder(childViewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(childViewGroup.inflate(R.layout.item_sub_defect_codes))
    }

    override fun onBindParentViewHolder(parentPViewHolder: PViewHolder, position: Int, parent: DefectCode) {
        parentPViewHolder.onBind(parent)
    }

    override fun onBindChildViewHolder(childViewHolder: ViewHolder, position: Int, childPosition: Int, child: SubDefectCode) {
        // The library passes the parent's index as position, so defectCodes[position] is the code
        // this child belongs to, which gives the Defect its defectCodeId and defectName.
        childViewHolder.onBind(child, defectCodes[position])
    }

    inner class PViewHolder(itemView: View) : ParentViewHolder<DefectCode, SubDefectCode>(itemView) {

        fun onBind(defectCode: DefectCode) {
            itemView.defectCodeName.text = defectCode.name
        }

        override fun onExpansionToggled(expanded: Boolean) {
            super.onExpansionToggled(expanded)

            if (expanded) {
                // Rotates the arrow icon to 0° when the flag is true and to 90° otherwise,
                // animating over 200 ms.
                itemView.defectCodeItemTwistImageView.animate().rotation(0f).setDuration(200).start()
            } else {
                itemView.defectCodeItemTwistImageView.animate().rotation(90f).setDuration(200).start()
            }

        }

    }

    inner class ViewHolder(itemView: View) : ChildViewHolder<SubDefectCode>(itemView) {

        fun onBind(subDefectCode: SubDefectCode, parent: DefectCode) {

            itemView.subDefectCodeNameTextView.text = subDefectCode.name

            if (!preExisting.contains(subDefectCode.id)) {

                itemView.setOnClickListener {
                    //create a defect from the selected subdefect code
                    //and pass that defect to onSubDefectCodeClicked
                    onSubDefectCodeClicked(Defect(defectCodeId = parent.id,
                            subDefectCodeId = subDefectCode.id,
                            defectName = parent.name,
                            subDefectName = subDefectCode.name
                    ))
                }

                // Clears the tertiary tint that a recycled holder may still carry from a row in
                // preExisting.
                itemView.subDefectCodeSelectedIndicatorImageView.clearColorFilter()

                if (!activeSubDefectCode.contains(subDefectCode.id)) {

                    itemView.subDefectCodeSelectedIndicatorImageView.visibility = View.INVISIBLE
                    itemView.subDefectCodeNameTextView.setTextColor(Color.BLACK)

                } else {

                    itemView.subDefectCodeSelectedIndicatorImageView.visibility = View.VISIBLE
                    itemView.subDefectCodeNameTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentSecondary))

                }

            } else {

                itemView.subDefectCodeSelectedIndicatorImageView.visibility = View.VISIBLE
                // Removes any listener a recycled holder kept from an earlier row, so tapping this
                // sub-code does nothing.
                itemView.setOnClickListener(null)
                itemView.subDefectCodeSelectedIndicatorImageView.setColorFilter(ContextCompat.getColor(itemView.context, R.color.colorAccentTertiary))
                itemView.subDefectCodeNameTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentTertiary))

            }

        }

    }

    fun disableCode(defectCodeId: String, subDefectCodeId: String) {

        // The id is recorded even when the parent or child lookup below fails; in that case only
        // the redraw is skipped.
        activeSubDefectCode.add(subDefectCodeId)

        parentList.firstOrNull { it.id == defectCodeId }?.let { it ->

            val index = it.childList.indexOfFirst { it.id == subDefectCodeId }
            if (index >= 0) {
                Timber.d(index.toString())
                // notifyChildChanged takes the parent's position and the child's index within that
                // parent, so only that one row rebinds.
                notifyChildChanged(parentList.indexOf(it), index)
            }

        }

    }

    fun enableCode(defectCodeId: String, subDefectCodeId: String) {

        activeSubDefectCode.remove(subDefectCodeId)

        parentList.firstOrNull { it.id == defectCodeId }?.let { it ->

            val index = it.childList.indexOfFirst { it.id == subDefectCodeId }
            if (index >= 0) {
                // Uses the same lookup as disableCode, and the row rebinds without the indicator
                // unless the id is still in the list.
                notifyChildChanged(parentList.indexOf(it), index)
            }

        }

    }


}
