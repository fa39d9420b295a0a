/*
 * Shows one row per font or spacing setting, each with a label, a slider and a reset button. Each
 * row's preference key is passed to sizeStyle to seed the slider, and to valueChanged when the
 * slider is released or reset is tapped. valueChanged stores the float in preferences and, after a
 * short delay, posts a theme notification.
 */
package com.zenletor.hack

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import java.lang.ref.WeakReference

class FontSizeAdapter(val myFragment: GodFragment, val weakRecyclerView: WeakReference<RecyclerView>) : RecyclerView.Adapter<FontSizeAdapter.DataViewHolder>() {
    /**
     * Each pair is a row label and the preference key that row reads and writes; rows appear in
     * this order.
     */
    val items = listOf(
        Pair("Story title", "titlefontsize"),
        Pair("Comment text", "subtitlefontsize"),
        Pair("Metadata", "metadatafontsize"),
        Pair("Paragraph spacing", "paragraphspace"),
        Pair("Line spacing", "linespace"),
    )

    /**
     * Views are looked up with safe casts, so a layout lacking one leaves it null and binding
     * skips that part.
     */
    inner class DataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView = itemView.findViewById<View>(R.id.textView) as? TextView
        var slider = itemView.findViewById<View>(R.id.slider) as? Slider
        var resetButton = itemView.findViewById<View>(R.id.resetButton) as? Button
    }

    override fun getItemCount() = items.count()

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.textView?.let {
            it.popupItem()
            it.text = items[holder.bindingAdapterPosition].first
        }

        val sizingType = items[holder.bindingAdapterPosition].second
        holder.slider?.apply {
            // Holders are recycled, so the old listener is removed first; otherwise releasing the
            // slider would also write the key of a row it showed before.
            clearOnSliderTouchListeners()
            value = sizeStyle(sizingType)
            addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {}
                override fun onStopTrackingTouch(slider: Slider) {
                    valueChanged(sizingType, slider.value)
                }
            })
        }

        holder.resetButton?.let {
            it.setTextSize(sizeStyle("popupbuttonfontsize"))
            // If the stored value already equals the default, valueChanged returns early and posts
            // no notification.
            it.smoothVibrateOnClickListener { _ ->
                valueChanged(sizingType, default_size(sizingType))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        return DataViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.action_font_item, parent, false)
        ).apply {
            slider?.theme()
            resetButton?.apply {
                setTextColor(theme("middle"))
                roundedRowTheme()
            }
        }
    }

    fun valueChanged(key: String, newValue: Float) {
        // A slider released where it started causes no preference write and no redraw.
        if (newValue == sizeStyle(key)) return
        // commit writes synchronously, so the new value is stored before the delayed notification
        // is posted.
        preferences.edit().apply {
            putFloat(key, newValue)
        }.commit()

        // The theme notification is posted 250 ms later rather than run inside the touch or click
        // callback.
        myFragment.rootLayout.postDelayed({
            postNotification("notify_theme", false)
        }, 250)
    }
}
