/*
 * Shows one block of action-sheet text in a single-row list, styled as a title or a subtitle
 * according to titleType. onCreateViewHolder sets padding, selection and link handling once, and
 * onBindViewHolder sets the text, applies the line limit and wires the expand button. The button
 * flips the adapter-wide isExpanded flag, and its visibility is decided in a posted callback once
 * the text has a line count.
 */
package com.zenletor.hack

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.recyclerview.widget.RecyclerView

class ActionSheetTitlesAdapter(
    val myFragment: GodFragment,
    val dialogFragment: ActionSheetDialogFragment,
    val titleType: TitleType,
    val textToSet: CharSequence,
    val containsTitle: Boolean,
    val containsSubtitle: Boolean
) : RecyclerView.Adapter<ActionSheetTitlesAdapter.ActionSheetTitlesViewHolder>() {
    /**
     * Starts true only for a Title, so a Subtitle starts capped at 4 lines; the flag lives on the
     * adapter, so a rebind keeps the user's choice.
     */
    var isExpanded = titleType == TitleType.Title

    inner class ActionSheetTitlesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textView: LinkClickableAndPassThroughTextView = itemView.findViewById(R.id.textView)
        var expandButton: ImageButton = itemView.findViewById(R.id.expandButtom)
    }

    /**
     * Expanded shows the collapse icon and collapsed shows the expand icon; it runs at bind and
     * after every toggle to keep the icon in step with isExpanded.
     */
    private fun holderButtonStuff(button: ImageButton) {
        button.setGradientImageDrawable(if (isExpanded) R.drawable.collapse else R.drawable.expand)
    }

    override fun onBindViewHolder(holder: ActionSheetTitlesViewHolder, position: Int) {
        val textView = holder.textView
        if (titleType == TitleType.Title) textView.popupTitle() else textView.popupSubtitle()

        textView.text = textToSet
        textView.linkifyStuff(textToSet)
        // With containsTitle there is never a cap; otherwise the cap is 4 lines unless isExpanded,
        // and fixTextSelection runs only in that branch.
        if (containsTitle) textView.maxLines = Int.MAX_VALUE else {
            textView.maxLines = if (isExpanded) Int.MAX_VALUE else 4
            textView.fixTextSelection()
        }

        holder.expandButton.smoothVibrateOnClickListener {
            // The old value picks the animation: if it was true, the text collapses to 4 lines and
            // the flag becomes false.
            val wasExpanded = isExpanded
            isExpanded = !wasExpanded
            if (wasExpanded) textView.collapse(4) else textView.expand()
            holderButtonStuff(holder.expandButton)
        }
        // Line count is only known after layout
        holder.textView.post {
            holder.updateExpandButtonVisibility()
        }
        holderButtonStuff(holder.expandButton)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ActionSheetTitlesViewHolder {
        val viewHolder =
            ActionSheetTitlesViewHolder(
                LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.action_sheet_titles,
                    viewGroup,
                    false
                )
            )
        // Sides are always 20; a Subtitle gets 15 top and 10 bottom, and a Title gets 20 top and 0
        // bottom when containsSubtitle, else 5, all passed through dp2px.
        viewHolder.textView.setPadding(
            20.dp2px,
            (if (titleType == TitleType.Subtitle) 15 else 20).dp2px,
            20.dp2px,
            (if (titleType == TitleType.Subtitle) 10 else if (containsSubtitle) 0 else 5).dp2px
        )

        viewHolder.textView.selectionStuff()
        // Link clicks go through the fragment's handler only when containsTitle is set.
        if (containsTitle)
            viewHolder.textView.movementMethod = myFragment.linkClickHandler(dialogFragment)

        viewHolder.expandButton.rippleTheme()
        return viewHolder
    }

    override fun getItemCount(): Int {
        // Always one row, holding textToSet.
        return 1
    }

    /**
     * Visible only for a non-Title without containsTitle whose text has at least 4 lines, so a
     * 3-line subtitle keeps the button hidden.
     */
    private fun ActionSheetTitlesViewHolder.updateExpandButtonVisibility() {
        expandButton.visibility = if (
            containsTitle.not()
            && titleType != TitleType.Title
            && textView.lineCount >= 4
        ) View.VISIBLE else View.GONE
    }
}
