/*
 * Holds the single header row that the adapter places at position zero.
 */
package com.sellero.driver.message

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class MessageHeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {

}
