/*
 * Adapter for a two-section list: section 0 is a single account row and section 1 has one row per
 * endpoint. Each bind fills a MasterCell's icon, title, arrow, switch and help button from the
 * endpoint at that position, and decides visibility from the fragment's isEditing flag. Outside
 * editing, disabled endpoints get a hidden view type; in editing every endpoint shows with a
 * switch and a reorder icon. The current selection lives in the fragment as an IndexPath and is
 * compared on each bind. Tapping a row either opens a link through handleLink or first asks for
 * input with an alert or a date picker.
 */
package com.zenletor.hack

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.widget.EditText

import java.lang.ref.WeakReference
import java.util.Calendar

class MasterAdapter(override val section: Int, val myFragment: GodFragment) : AsyncCellAdapter(section, true) {
    /**
     * Any section other than 0 or 1 has no rows.
     */
    override fun getItemCount(): Int = when (section) {
        0 -> 1
        1 -> endpoints.size
        else -> 0
    }

    /**
     * Visible rows use a layout resource id as their view type, so that id is returned unchanged
     * as the layout to inflate.
     */
    override fun getLayoutToInflate(viewType: Int) = viewType

    /**
     * Placeholders are built with isFromMaster true, so MasterCell themes their help button and
     * switch instead of hiding them.
     */
    override fun emptyContainerCell(viewType: Int) = MasterCell(true)

    /**
     * Example: with isEditing false, an endpoint whose enabled is false gets
     * ViewType.Hidden.ordinal; with isEditing true, the same endpoint gets master_row so it can be
     * switched back on.
     */
    override fun getViewType(position: Int): Int {
        return when (section) {
            0 -> R.layout.master_row
            else -> when {
                myFragment.isEditing -> R.layout.master_row
                endpoints[position].enabled -> R.layout.master_row
                else -> ViewType.Hidden.ordinal
            }
        }
    }

    /**
     * Does nothing when the item view is not a MasterCell.
     */
    override fun setDataToInflatedViewHolder(holder: AsyncViewHolder, position: Int) {
        val cell = holder.itemView as? MasterCell
        cell?.apply {
            // Set on every bind so a recycled view does not keep the highlight of the row it
            // showed before.
            inflatedView?.isSelected = myFragment.currentSelectedRow == holder.indexPath
            if (section == 0 || !myFragment.isEditing) {
                // The account row and every row outside editing show the detail arrow; endpoint
                // rows in editing show the reorder icon.
                detailArrow?.setTintedImageDrawable(R.drawable.detailarrow, "arrow")
            } else {
                detailArrow?.setGradientImageDrawable(R.drawable.reorder)
            }
            mySwitch?.apply {
                checkedSilent(endpoints[position].enabled)

                visibility = if (section == 0 || !myFragment.isEditing) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                // Reads bindingAdapterPosition when toggled rather than the bound position, so the
                // write goes to the endpoint the holder shows at that moment.
                setOnCheckedChangeListener { _, isChecked ->
                    endpoints[holder.bindingAdapterPosition].enabled = isChecked
                }
            }
            helpButton?.apply {
                visibility = if (section == 0) {
                    View.GONE
                } else {
                    // An endpoint row shows help only when it has a description and the
                    // showInfoButtonOnEndpointList setting is on.
                    if (endpoints[position].description == null || !setting("showInfoButtonOnEndpointList")) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
                smoothVibrateOnClickListener { view ->
                    presentAlert(myFragment,
                            null,
                            endpoints[holder.bindingAdapterPosition].title,
                            detailedDescription(endpoints[holder.bindingAdapterPosition]),
                            "OK",
                            null)
                }
            }
            myImageView?.setGradientImageDrawable(
                    if (section == 0) R.drawable.user else endpoints[position].image
            )
            textView?.text = when (section) {
                // The username appears only when both username and cookie are set; otherwise the
                // row offers login.
                0 -> if (hnusername != null && hncookie != null) hnusername else "Log In / Register"
                else -> endpoints[position].title
            }
            inflatedView?.safeOnClickListener {
                // Taps are ignored while editing, so toggling and reordering never navigate.
                if (myFragment.isEditing) return@safeOnClickListener
                // The previous selection is cleared before this holder's IndexPath is stored and
                // its view is marked selected.
                myFragment.deselect()
                myFragment.currentSelectedRow = holder.indexPath
                it?.isSelected = true
                when (section) {
                    0 -> {
                        // With no username or no cookie, the tap opens the auth alert instead of a
                        // profile, as the row's login text offers.
                        hnusername?.takeIf { hncookie != null }?.run {
                            // Opens the profile at hostName followed by "user?id=" and the
                            // username.
                            handleLink(hostName + "user?id=" + this, myFragment)
                        } ?: authAlert(myFragment)
                    }
                    else -> {
                        // The position is read at tap time, so a moved row opens the endpoint it
                        // now shows.
                        val endpoint = endpoints[holder.bindingAdapterPosition]
                        when (endpoint.title) {
                            "Specific User",
                            "Specific Site",
                            "Specific Link" -> {
                                // The three Specific entries ask for text in an alert with one
                                // input view, and the callback builds the link from it.
                                presentAlert(
                                        myFragment,
                                        { result ->
                                            // The alert hands back its input views; the first one holds the entered text
                                            val editText: EditText? = (result as? List<*>)?.firstOrNull() as CustomEditText?
                                            val input = editText?.text?.toString()
                                            if (input != null) {
                                                when (endpoint.title) {
                                                    "Specific User" -> handleLink(hostName + "user?id=" + input, myFragment)
                                                    "Specific Site" -> handleLink(hostName + "from?site=" + (Uri.parse(input).host ?: input), myFragment)
                                                    "Specific Link" -> handleLink(input, myFragment)
                                                }
                                            }
                                        },
                                        endpoint.title,
                                        endpoint.title.let {
                                            when (endpoint.title) {
                                                "Specific User" -> "Enter the username"
                                                "Specific Site" -> "Enter the site's domain with or without https prefix"
                                                else -> "Enter a Hacker News or other link"
                                            }
                                        },
                                        "GO",
                                        listOf(CustomEditText(cell.context).apply {
                                            hint = when (endpoint.title) {
                                                "Specific User" -> "Username.."
                                                "Specific Site" -> "Example: reddit.com"
                                                else -> "Link.."
                                            }
                                        }))
                            }
                            "Specific Date" -> {
                                // The picker opens on today's date.
                                val currentTimeCalendar = Calendar.getInstance()

                                // No date listener is passed; the chosen date is read from the
                                // picker when GO is pressed.
                                val dateDialog = DatePickerDialog(
                                        myFragment.requireContext(),
                                        if (isDarkMode) R.style.DatePickerStyleDark else R.style.DatePickerStyleLight,
                                        null,
                                        currentTimeCalendar.get(Calendar.YEAR),
                                        currentTimeCalendar.get(Calendar.MONTH),
                                        currentTimeCalendar.get(Calendar.DAY_OF_MONTH)
                                )
                                dateDialog.setButton(
                                        DialogInterface.BUTTON_NEGATIVE,
                                        "Cancel"
                                ) { _, _ ->
                                    myFragment.deselect()
                                }
                                dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, "GO") { _, _ ->
                                    val year = dateDialog.datePicker.year
                                    // DatePicker months are zero-based, so month index 2 becomes
                                    // "03" and day 5 becomes "05", giving "front?day=" followed by
                                    // the year and "-03-05".
                                    val month = String.format("%02d", dateDialog.datePicker.month + 1)
                                    val day = String.format("%02d", dateDialog.datePicker.dayOfMonth)
                                    handleLink(hostName + "front?day=" + year + "-" + month + "-" + day, myFragment)
                                }
                                // Runs on any close, including after either button, so the
                                // selection is always cleared and the fragment's reference is
                                // dropped.
                                dateDialog.setOnDismissListener {
                                    myFragment.weakAlert = null
                                    myFragment.deselect()
                                }
                                dateDialog.setTitle(endpoint.title)
                                dateDialog.setMessage("Stories from this date, ordered by time on the front page")
                                // Held weakly, so the fragment's reference does not keep the
                                // dialog alive.
                                myFragment.weakAlert = WeakReference(dateDialog)
                                dateDialog.show()
                                // Themed after show(), when the dialog's views, including its
                                // buttons, exist.
                                dateDialog.theme(myFragment)
                            }
                            "Leaders" -> {
                                // Opens the leaders page under hostName.
                                handleLink(hostName + "leaders", myFragment)
                            }
                            else -> handleLink(endpoints[holder.bindingAdapterPosition], myFragment)
                        }
                    }
                }
            }
        }
    }
}
