/*
 * Base adapter that creates every row as a placeholder EmptyCell at once, then inflates the real
 * row layout with AsyncLayoutInflater and adds it to the cell when ready. Binding does not fill
 * views directly: it stores a closure on the holder, which runs at once if inflation is done, or
 * later from onCellInflated. Subclasses give the layout, view type, container cell and
 * data-filling step. Recycling drops the stored closure, the index path and the cell's swipe
 * actions.
 */
package com.zenletor.hack

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.recyclerview.widget.RecyclerView

/**
 * When shouldPreLoadAllRows is false, each placeholder that is not Hidden gets a minimum height of
 * 100 through dp2px while it waits for its layout.
 */
abstract class AsyncCellAdapter(
    open val section: Int,
    private val shouldPreLoadAllRows: Boolean = false
) : RecyclerView.Adapter<AsyncCellAdapter.AsyncViewHolder>() {
    /**
     * Order matters: the view is added and handed to the subclass hook before the pending closure
     * runs, and finishedInflating is set only afterwards, so a closure stored later runs through
     * the setter instead. The minimum height goes back to 0 because the real row now sets the
     * height.
     */
    private fun onCellInflated(cell: EmptyCell, holder: AsyncViewHolder, view: View, i: Int, viewGroup: ViewGroup?) {
        cell.inflatedView = view as? RelativeLayout
        view.isClickable = false
        view.isFocusable = false
        (view.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.CENTER_VERTICAL)
        cell.setMinimumHeight(0)
        cell.addView(view)
        cell.inflatedViewHolder(holder)
        holder.setDataToInflatedViewHolderSteps?.invoke()
        holder.finishedInflating = true
    }

    abstract fun getLayoutToInflate(viewType: Int): Int
    abstract fun setDataToInflatedViewHolder(holder: AsyncViewHolder, position: Int)
    final override fun getItemViewType(position: Int): Int {
        return getViewType(position)
    }

    abstract fun getViewType(position: Int): Int
    class AsyncViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Storing a closure runs it at once when the row is already inflated; before that, it
         * waits for onCellInflated. Storing null runs nothing.
         */
        var setDataToInflatedViewHolderSteps: (() -> Unit)? = null
            set(value) {
                field = value
                if (finishedInflating) value?.invoke()
            }
        var finishedInflating = false
        var indexPath: IndexPath? = null
    }

    override fun onBindViewHolder(holder: AsyncViewHolder, position: Int) {
        // Stored on the holder next to its section and absolute adapter position.
        holder.indexPath = IndexPath(section, position, holder.absoluteAdapterPosition)
        // The closure captures the position as it was at this bind.
        holder.setDataToInflatedViewHolderSteps = { setDataToInflatedViewHolder(holder, position) }
    }

    abstract fun emptyContainerCell(viewType: Int): EmptyCell
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AsyncViewHolder {
        val emptyContainerCell: EmptyCell = emptyContainerCell(viewType)
        // Hidden rows get no swipe image and zero minimum height, and skip inflation.
        if (viewType != ViewType.Hidden.ordinal) {
            if (!shouldPreLoadAllRows) emptyContainerCell.minimumHeight = 100.dp2px
        } else {
            emptyContainerCell.swipeImageOnRight.visibility = View.GONE
            emptyContainerCell.minimumHeight = 0
        }
        val holder = AsyncViewHolder(emptyContainerCell)
        if (ViewType.findByValue(viewType) != ViewType.Hidden) {
            // Queue the row layout on the shared background inflater; the cell is filled once it is done
            // Callbacks go back through the looper of the thread that created the holder, so the
            // row is added on that thread.
            AsyncLayoutInflater(viewGroup.context).inflate(getLayoutToInflate(viewType), emptyContainerCell) { view, resId, parent ->
                onCellInflated(emptyContainerCell, holder, view, resId, parent)
            }
        } else {
            // The holder is new, so no closure is stored yet; marking it finished makes the
            // closure from onBindViewHolder run as soon as it is set.
            holder.setDataToInflatedViewHolderSteps?.invoke()
            holder.finishedInflating = true
        }
        return holder
    }

    override fun onViewRecycled(holder: AsyncViewHolder) {
        super.onViewRecycled(holder)
        // If inflation ends after recycling, onCellInflated finds no closure and fills no stale
        // data.
        holder.setDataToInflatedViewHolderSteps = null
        holder.indexPath = null
        (holder.itemView as? EmptyCell)?.resetStuff()
    }

    /**
     * A RelativeLayout on the application context that fills the parent's width and wraps its
     * height. init adds swipeImageOnRight: twice the swipeimage dimension wide and one high,
     * centred vertically at the end edge, and moved along X by its own width so that in a
     * left-to-right layout it starts outside the cell. isSwipeable is true when swipeToCollapse or
     * any of the four action pairs is set.
     */
    abstract class EmptyCell : RelativeLayout(MyApplication.appContext) {
        var swipeImageOnRight: ImageView
        var halfSwipeAction: Pair<Int, () -> Unit>? = null
        var fullSwipeAction: Pair<Int, () -> Unit>? = null
        var firstSwipeAction: Pair<Int, () -> Unit>? = null
        var secondSwipeAction: Pair<Int, () -> Unit>? = null
        var swipeToCollapse: (() -> Unit)? = null
        var inflatedView: RelativeLayout? = null
        abstract fun inflatedViewHolder(holder: AsyncViewHolder)
        fun isSwipeable() = swipeToCollapse != null
                || halfSwipeAction != null
                || firstSwipeAction != null
                || secondSwipeAction != null
                || fullSwipeAction != null

        init {
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            swipeImageOnRight = ImageView(context).apply {
                layoutParams = context.resources.getDimension(R.dimen.swipeimage).toInt().let { dim ->
                    RelativeLayout.LayoutParams(dim * 2, dim)
                }
                scaleType = ImageView.ScaleType.FIT_CENTER
                (layoutParams as RelativeLayout.LayoutParams).addRule(CENTER_VERTICAL)
                (layoutParams as RelativeLayout.LayoutParams).addRule(ALIGN_PARENT_END)
                translationX = layoutParams.width.toFloat()
                setImageDrawable(null)
            }
            addView(swipeImageOnRight)
        }

        /**
         * For a DetailAdapter.DetailCell it first clears the selected state of titlesmall,
         * inflatedView and favicon. Every cell then loses its swipe actions and tag, so
         * isSwipeable becomes false.
         */
        fun resetStuff() {
            (this as? DetailAdapter.DetailCell)?.run {
                titlesmall?.isSelected = false
                inflatedView?.isSelected = false
                favicon?.isSelected = false
            }
            swipeToCollapse = null
            halfSwipeAction = null
            firstSwipeAction = null
            secondSwipeAction = null
            fullSwipeAction = null
            tag = null
        }
    }
}
