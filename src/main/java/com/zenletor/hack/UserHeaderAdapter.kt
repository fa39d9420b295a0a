/*
 * Renders a single profile header from a string map. Inflation looks up and styles the cell's
 * views once, and each bind fills them from headerData: an avatar through Picasso from roboUrl,
 * points with an upvote icon in place of a leading space, and the about text as linkified HTML, or
 * hidden when it is absent.
 */
package com.zenletor.hack

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ImageSpan
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso

class UserHeaderAdapter(val myFragment: GodFragment, val headerData: HashMap<String, String>): AsyncCellAdapter(0, true) {

    /**
     * Holds view references found at inflation so that binding needs no further lookups; they stay
     * null until inflatedViewHolder runs.
     */
    class UserHeaderCell: EmptyCell() {

        var myImageView: ImageView? = null
        var pointsTextView: TextView? = null
        var usernameTextView: TextView? = null
        var createdAtTextView: TextView? = null
        var aboutTextView: TextView? = null

        override fun inflatedViewHolder(viewHolder: AsyncViewHolder) {
            (viewHolder.itemView as? UserHeaderCell)?.apply {
                // Inflate and set up any views from here on!
                myImageView = findViewById(R.id.myImageView)
                pointsTextView = findViewById(R.id.pointsTextView)
                usernameTextView = findViewById(R.id.usernameTextView)
                createdAtTextView = findViewById(R.id.createdAtTextView)
                aboutTextView = findViewById(R.id.aboutTextView)

                usernameTextView?.masterTitle()
                usernameTextView?.textSize = 28f

                pointsTextView?.masterTitle()
                pointsTextView?.textSize = 28f
                pointsTextView?.setTextColor(theme("middle"))

                createdAtTextView?.h3()
            }
        }
    }

    override fun emptyContainerCell(type: Int): UserHeaderCell {
        return UserHeaderCell()
    }

    override fun getItemCount(): Int {
        return 1
    }

    /**
     * getViewType returns the layout id itself, so the type arriving here is already
     * R.layout.user_header.
     */
    override fun getLayoutToInflate(type: Int): Int {
        // to work with this framework, no need to do anything different for different ViewHolders
        return type
    }

    override fun getViewType(position: Int): Int {
        return R.layout.user_header
    }

    override fun setDataToInflatedViewHolder(viewHolder: AsyncViewHolder, position: Int) {
        val cell = viewHolder.itemView as? UserHeaderCell ?: return
        // A missing username falls back to anonymous for both the avatar URL and the label.
        val username = headerData["username"] ?: "anonymous"
        val request = Picasso.get().load(roboUrl(username))
        request.noFade()
        request.transform(userProfileTransformation)
        request.into(cell.myImageView)
        cell.usernameTextView?.text = username
        cell.pointsTextView?.apply {
            val builder = SpannableStringBuilder()
            // the leading space is replaced by the upvote icon span
            builder.append(" ${headerData["points"]}")
            // pull in text views text size into a variable
            val textSize = textSize.toInt()
            val upvoteDrawable = MyApplication.appContext.resources.getDrawable(R.drawable.upvote).gradient()
            // textSize reads back in pixels, so the icon is a square the height of the 28sp text,
            // for example 84 by 84 px at 3x density.
            upvoteDrawable?.setBounds(0, 0, textSize, textSize)
            // The span covers only index 0, the leading space; if the drawable is null, that space
            // stays as plain text.
            upvoteDrawable?.let { builder.setSpan(ImageSpan(it, ImageSpan.ALIGN_CENTER), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }
            setText(SpannedString(builder))
        }
        cell.createdAtTextView?.text = headerData["createdAt"]
        cell.aboutTextView?.apply {
            // With no about entry the view is set GONE, so a previous bind's text does not stay
            // visible.
            headerData["about"]?.let {
                visibility = View.VISIBLE
                subtitle()
                text = it.htmlToFormattedSpannable()
                // Links are added after the HTML conversion so that they sit on the final text;
                // movementMethod is what makes the link spans respond to taps.
                Linkify.addLinks(this, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS or Linkify.MAP_ADDRESSES)
                movementMethod = linkClickHandler(myFragment)
                selectionStuff()
            } ?: apply {
                visibility = View.GONE
            }
        }
    }

}
