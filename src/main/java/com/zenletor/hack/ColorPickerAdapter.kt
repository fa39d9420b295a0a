/*
 * Shows color swatches from one of three palettes, chosen by itemsType: 0 for theme colors, 1 for
 * dark background colors and 2 for light background colors. Each bound row paints its swatch as a
 * rounded gradient and shows a tinted checkmark on the row that matches the stored selection. For
 * pro users, tapping a row stores its position under that palette's preference key and then posts
 * notify_theme; other users get the buy-pro alert.
 */
package com.zenletor.hack

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class ColorPickerAdapter(
    val itemsType: Int,
    private val myFragment:GodFragment)
    :RecyclerView.Adapter<ColorPickerAdapter.ColorPickerItemViewHolder>() {
    class ColorPickerItemViewHolder(rowView: View) :RecyclerView.ViewHolder(rowView) {
        var gradient: View
        var checkmark: ImageView

        init {
            //bind variables to view
            gradient = rowView.findViewById(R.id.gradient)
            checkmark = rowView.findViewById(R.id.checkmark)
        }
    }

    override fun getItemCount(): Int {
        // An unknown itemsType gives an empty list, so the "#FF0000" fallbacks in onBindViewHolder
        // are not reached through normal binding.
        return when(itemsType){
            0->colors().size
            1->darkThemeBGColor.size
            2->lightThemeBGColor.size

            else->0
        }
    }

    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: ColorPickerItemViewHolder, position: Int) {
        val c=when(itemsType){
            0-> colors()[position]
            1-> darkThemeBGColor[position].first
            2-> lightThemeBGColor[position].first
            else-> "#FF0000"
        }
        holder.gradient.background= roundedGradient(c, true)

        val isCheckmarkVisible=when(itemsType){
            0 -> position == currentTheme()
            1 -> position == currentDarkThemeBGColor()
            2 -> position == currentLightThemeBGColor()
            else -> false
        }
        // Rows without a checkmark still need a color that parses, so they get the fallback hex,
        // while their drawable is set to null.
        val hex=if(isCheckmarkVisible){
            when(itemsType){
                0 -> themeHEX("checkmark")
                1 -> checkmarkColorHEX(Color.parseColor(darkThemeBGColor[position].first))
                2 -> checkmarkColorHEX(Color.parseColor(lightThemeBGColor[position].first))
                else -> "#FF0000"
            }
        } else "#FF0000"
       holder.checkmark.setTintedImageDrawable(if(isCheckmarkVisible) R.drawable.checkmark else null, Color.parseColor(hex))
       holder.itemView.smoothVibrateOnClickListener {
           if(!checkIfPro()){
               buyProAlert(myFragment)
               return@smoothVibrateOnClickListener
           }
           val editor=preferences.edit()
           when(itemsType){
               // bindingAdapterPosition is read when the click happens, not captured at bind time,
               // so it gives the row's position after any later shifts.
               0->editor.putInt("currentTheme",holder.bindingAdapterPosition)
               1->editor.putInt("darkThemeBGColor",holder.bindingAdapterPosition)
               2->editor.putInt("lightThemeBGColor",holder.bindingAdapterPosition)
           }
           // commit writes synchronously, so the new index is stored before notify_theme is
           // posted.
           editor.commit()
           postNotification("notify_theme")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorPickerItemViewHolder {
        val layoutInflater=LayoutInflater.from(parent.context)
        //get the Layout/view via inflater
        val v=layoutInflater.inflate(R.layout.color_picker_item,parent,false)

        return ColorPickerItemViewHolder(v)
    }
}
