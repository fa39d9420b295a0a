/*
 * Row for one block list entry: once its layout is inflated, it looks up the text and delete
 * views, styles the title, and gives the delete button a gradient icon with a themed ripple.
 */
package com.zenletor.hack

import android.widget.ImageButton
import android.widget.TextView
import com.zenletor.hack.AsyncCellAdapter.AsyncViewHolder
import com.zenletor.hack.AsyncCellAdapter.EmptyCell

class BlockCell : EmptyCell() {
    var textView: TextView? = null
    var deleteButton: ImageButton? = null
    override fun inflatedViewHolder(holder: AsyncViewHolder) {
        (holder.itemView as? BlockCell)?.let {
            it.textView = it.findViewById(R.id.textView)
            it.textView?.masterTitle()
            it.deleteButton = it.findViewById(R.id.deleteButton)
            it.deleteButton?.apply {
                setGradientImageDrawable(R.drawable.delete)
                rippleTheme()
            }
        }
    }
}
