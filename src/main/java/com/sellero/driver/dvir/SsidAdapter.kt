/*
 * Lists Ssid values in a RecyclerView, one camera_select_list_item row each, and passes a tapped
 * row's Ssid to onSsidClicked; pretty picks between the pretty and the raw text.
 */
package com.sellero.driver.dvir

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sellero.driver.R
import com.sellero.driver.entities.Ssid
import com.sellero.driver.inflate
import kotlinx.android.synthetic.main.camera_select_list_item.view.*

class SsidAdapter(private val ssids: MutableList<Ssid> = mutableListOf(), private val pretty: Boolean = true, var onSsidClicked: (Ssid) -> Unit = {}) : RecyclerView.Adapter<SsidAdapter.ViewHolder>() {
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(ssid: Ssid) {
            itemView.run {
                cameraSelectListItemTextView.text = if(pretty) { ssid.getPrettySsid() } else { ssid.ssid }

                // The listener is set again on each bind, so a recycled row reports the Ssid it
                // now shows.
                setOnClickListener {
                    onSsidClicked(ssid)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SsidAdapter.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.camera_select_list_item))
    }

    override fun getItemCount() = ssids.size

    override fun onBindViewHolder(holder: SsidAdapter.ViewHolder, position: Int) {
        holder.bind(ssids[position])
    }

    // Appends each Ssid not already equal to a listed one, so repeats in the input are added only
    // once; nothing is removed, and every row is redrawn.
    fun updateSsids(ssids: Collection<Ssid>) {
        for (ssid in ssids) {
            if (!this.ssids.contains(ssid)) {
                this.ssids.add(ssid)
            }
        }

        notifyDataSetChanged()
    }
}
