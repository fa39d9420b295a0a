/*
 * List row view that looks up its icon, title, arrow, help button and switch when inflated and
 * themes them, so MasterAdapter can set their content and visibility on each bind.
 */
package com.zenletor.hack

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

class MasterCell(val isFromMaster: Boolean) : AsyncCellAdapter.EmptyCell(){
    /**
     * Cells made without an argument are not from the master list, so their switch and help button
     * are hidden.
     */
    constructor() : this(false)

    var myImageView: ImageView? = null
    var textView: TextView? = null
    var detailArrow: ImageView? = null
    var helpButton: ImageButton? = null
    var mySwitch: CustomSwitch? = null

    /**
     * Fields are filled only when the holder's item view is a MasterCell.
     */
    override fun inflatedViewHolder(holder: AsyncCellAdapter.AsyncViewHolder) {
        val cell = holder.itemView as? MasterCell
        cell?.apply {
            myImageView = findViewById(R.id.myImageView)
            textView = findViewById(R.id.textView)
            detailArrow = findViewById(R.id.detailArrow)
            helpButton = findViewById(R.id.helpButton)
            mySwitch = findViewById(R.id.mySwitch)
            // For master rows, visibility of help and switch is left to MasterAdapter's binding.
            if (isFromMaster) {
                helpButton?.apply {
                    rippleTheme()
                    setTintedImageDrawable(R.drawable.help, "arrow")
                }
                mySwitch?.theme()
            } else {
                detailArrow?.setTintedImageDrawable(R.drawable.detailarrow, "arrow")
                mySwitch?.visibility = View.GONE
                helpButton?.visibility = View.GONE
            }
            inflatedView?.rowTheme(true)
            textView?.masterTitle()
        }
    }
}
