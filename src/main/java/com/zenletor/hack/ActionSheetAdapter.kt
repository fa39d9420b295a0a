/*
 * Fills an action sheet's list with one button per Action. Each row is styled once when it is
 * created, and gets its text, colour, selection and click behaviour when it is bound. When extra
 * reads "Title font" or "Subtitle font", the rows act as a font picker: each label is shown in its
 * own typeface, and a click runs the action, reloads the list and posts "notify_theme" while the
 * sheet stays open. Otherwise a row shows its highlight flag and closes the dialog 200 ms after
 * the click.
 */
package com.zenletor.hack

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenletor.hack.MyApplication.Companion.appContext
import java.lang.ref.WeakReference

class ActionSheetAdapter(
    val dialogFragment: ActionSheetDialogFragment,
    val actions: List<Action>,
    val extra: CharSequence?,
    val weakRecyclerView: WeakReference<RecyclerView>
) : RecyclerView.Adapter<ActionSheetAdapter.DataViewHolder>() {

    /**
     * True only for the two font-picker titles. A null extra becomes the string "null" through
     * toString(), so it gives false.
     */
    val isForFont: Boolean
        get() {
            return extra.toString() == "Subtitle font" || extra.toString() == "Title font"
        }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.button?.apply {

            text = actions[position].title
            setTextColor(when {
                // Rows titled exactly "Flag", or starting with "Block User" in any letter case,
                // are red; every other row uses theme("popupitemtext").
                text == "Flag" || text.startsWith("Block User", true) -> red
                else -> theme("popupitemtext")
            })
            if (isForFont) {

                // Turns the label into a key, so "Open Sans" becomes "opensans". It shadows the
                // button's text for the rest of this block and picks the font file below.
                val text = text.toString().lowercase().replace(" ", "")
                // The row is selected when its key equals titleFontName() on the title sheet, or
                // subtitleFontName() on the subtitle sheet.
                isSelected = text == if (extra.toString() == "Title font") {
                    titleFontName()
                } else {
                    subtitleFontName()
                }

                // set the font by selecting a font file depending on the `text`
                if (extra.toString() == "Title font") {
                    // With setting("thickFontForTitles") on, title rows use the heavier file of
                    // each family and an unknown key falls back to sans-serif-medium. With it off,
                    // they use lighter files and fall back to Typeface.DEFAULT.
                    typeface = if (setting("thickFontForTitles")) {
                        when (text) {
                            "lora" -> ResourcesCompat.getFont(appContext, R.font.lora_semibold)
                            "nunito" -> ResourcesCompat.getFont(appContext, R.font.nunito_bold)
                            "opensans" -> ResourcesCompat.getFont(appContext, R.font.opensans_semibold)
                            "merriweather" -> ResourcesCompat.getFont(appContext, R.font.merriweather_bold)
                            "montserrat" -> ResourcesCompat.getFont(appContext, R.font.montserrat_semibold)
                            "sourcesanspro" -> ResourcesCompat.getFont(appContext, R.font.sourcesanspro_semibold)
                            "ubuntu" -> ResourcesCompat.getFont(appContext, R.font.ubuntu_medium)
                            "glacialindifference" -> ResourcesCompat.getFont(appContext, R.font.glacialindifference_bold)
                            "manrope" -> ResourcesCompat.getFont(appContext, R.font.manrope_bold)
                            else -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        }
                    } else {
                        when (text) {
                            "lora" -> ResourcesCompat.getFont(appContext, R.font.lora_regular)
                            "nunito" -> ResourcesCompat.getFont(appContext, R.font.nunito_medium)
                            "opensans" -> ResourcesCompat.getFont(appContext, R.font.opensans_regular)
                            "merriweather" -> ResourcesCompat.getFont(appContext, R.font.merriweather_regular)
                            "montserrat" -> ResourcesCompat.getFont(appContext, R.font.montserrat_medium)
                            "sourcesanspro" -> ResourcesCompat.getFont(appContext, R.font.sourcesanspro_regular)
                            "ubuntu" -> ResourcesCompat.getFont(appContext, R.font.ubuntu_regular)
                            "glacialindifference" -> ResourcesCompat.getFont(appContext, R.font.glacialindifference_regular)
                            "manrope" -> ResourcesCompat.getFont(appContext, R.font.manrope_medium)
                            else -> Typeface.DEFAULT
                        }
                    }
                    // set font size
                    textSize = sizeStyle("titlefontsize")
                } else {
                    // Reached only on the "Subtitle font" sheet: subtitle rows ignore the
                    // thick-font setting and use Typeface.DEFAULT for unknown keys.
                    typeface = when (text) {
                        "lora" -> ResourcesCompat.getFont(appContext, R.font.lora_regular)
                        "nunito" -> ResourcesCompat.getFont(appContext, R.font.nunito_regular)
                        "opensans" -> ResourcesCompat.getFont(appContext, R.font.opensans_regular)
                        "merriweather" -> ResourcesCompat.getFont(appContext, R.font.merriweather_light)
                        "montserrat" -> ResourcesCompat.getFont(appContext, R.font.montserrat_regular)
                        "sourcesanspro" -> ResourcesCompat.getFont(appContext, R.font.sourcesanspro_regular)
                        "ubuntu" -> ResourcesCompat.getFont(appContext, R.font.ubuntu_light)
                        "glacialindifference" -> ResourcesCompat.getFont(appContext, R.font.glacialindifference_regular)
                        "manrope" -> ResourcesCompat.getFont(appContext, R.font.manrope_regular)
                        else -> Typeface.DEFAULT
                    }
                    // set font size
                    textSize = sizeStyle("subtitlefontsize")
                }

                // Font choices keep the sheet open and refresh the list and theme
                smoothVibrateOnClickListener { view ->
                    actions[position].listener.onClick(view)
                    // The list is held weakly, so the reload is skipped if the RecyclerView has
                    // already been collected.
                    weakRecyclerView.get()?.reload()
                    postNotification("notify_theme", false)
                }
            } else {
                isSelected = actions[position].isHighlighted
                // Other actions close the sheet shortly after the click
                smoothVibrateOnClickListener { view ->
                    actions[position].listener.onClick(view)
                    // Dismissal is posted 200 ms later on the clicked view, after the listener has
                    // run. The state-loss variant does not throw if the host has already saved its
                    // state.
                    view.postDelayed({ dialogFragment.dismissAllowingStateLoss() }, 200L)
                }
            }
        }
    }

    /**
     * Styling that is the same for every row is applied here once per holder; per-row text,
     * selection and listeners come from onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val holder = DataViewHolder(
            requireNotNull(
                LayoutInflater.from(parent.context).inflate(R.layout.action_sheet_item, parent, false)
            )
        )
        holder.button?.apply {

            popupItem()
            roundedRowTheme(true)
            // Tags each button with extra, which ActionSheetDialogFragment passes in as the sheet
            // title.
            tag = extra
        }
        return holder
    }

    override fun getItemCount() = actions.size

    inner class DataViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Null when the inflated root is not an AppCompatButton; both onCreateViewHolder and
         * onBindViewHolder then skip all styling and binding.
         */
        var button: AppCompatButton? = view as? AppCompatButton
    }
}
