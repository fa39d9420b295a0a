/*
 * Binds a list of Endpoint rows into MasterCell views for a fragment, using one row layout for
 * every position. Each bind marks the row selected when it matches the fragment's
 * currentSelectedRow. It then builds styled text from the title and an optional points line, loads
 * the row's icon and sets a click handler. Clicks on "block:" paths go straight to handleLink
 * without changing the selection; other clicks record the selection and open the path under
 * hostName.
 */
package com.zenletor.hack

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.widget.RelativeLayout

import com.squareup.picasso.Picasso

class UserAdapter(val myFragment: GodFragment, val endpoints: ArrayList<Endpoint>): AsyncCellAdapter(0, true) {

	override fun getViewType(row: Int): Int { return R.layout.master_row }

	override fun getItemCount(): Int {
		return endpoints.size
	}

	override fun getLayoutToInflate(position: Int): Int {
		return position
	}

	override fun emptyContainerCell(position: Int): MasterCell {
		return MasterCell()
	}

	override fun setDataToInflatedViewHolder(holder: AsyncViewHolder, row: Int) {
		val cell = holder.itemView as? MasterCell ?: return

		cell.inflatedView?.let {
			it.isSelected = myFragment.currentSelectedRow == holder.indexPath
		}

		cell.textView?.let {
			val spanner = SpannableStringBuilder()
			// Rows whose image is the block drawable get the red title, and all others get the
			// theme's title color.
			val titleColor = ForegroundColorSpan(if(endpoints[holder.bindingAdapterPosition].image == R.drawable.block) red else theme("title"))
			val titleStart = spanner.length
			spanner.append(endpoints[holder.bindingAdapterPosition].title)
			spanner.setSpan(titleColor, titleStart, spanner.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

			if(endpoints[holder.bindingAdapterPosition].description != null)
			{
				spanner.append("\n")

				val grey = ForegroundColorSpan(theme("placeholder"))
				val descriptionStart = spanner.length
				val smallSize = RelativeSizeSpan(0.7f)

				// A description "120" becomes a second line "120 points" at 0.7 size in the
				// placeholder color.
				spanner.append(endpoints[holder.bindingAdapterPosition].description + " points")
				spanner.setSpan(smallSize, descriptionStart, spanner.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
				spanner.setSpan(grey, descriptionStart, spanner.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
			}

			it.text = SpannedString(spanner)
		}

		cell.myImageView?.let { imageView ->
			if(myFragment is LeaderFragment)
			{
				// In LeaderFragment the icon becomes a square sized by the favicon dimension.
				val r = cell.resources.getDimension(R.dimen.favicon).toInt()
				imageView.layoutParams = RelativeLayout.LayoutParams(r, r)
			}

			if(myFragment is UserFragment)
			{
				imageView.setGradientImageDrawable(endpoints[holder.bindingAdapterPosition].image)
			}
			else
			{
				// Clearing the image first stops a reused cell from showing its previous icon
				// while Picasso loads the new one.
				imageView.setImageDrawable(null)
				Picasso.get()
					.load(roboUrl(endpoints[holder.bindingAdapterPosition].title))
					.apply {
						noFade()
						transform(faviconTransformation)
						into(imageView)
					}
			}
		}

		cell.inflatedView?.let {
			it.safeOnClickListener {
				myFragment.deselect()
				// The position is read when the click happens, so the handler uses the row's
				// current binding position.
				val path = endpoints[holder.bindingAdapterPosition].path
				if(path.startsWith("block:"))
				{
					handleLink(path, myFragment)
				}
				else
				{
					myFragment.currentSelectedRow = holder.indexPath
					it?.isSelected = true
					handleLink("$hostName$path", myFragment)
				}
			}
		}
	}
}
