/*
 * Builds two ItemTouchHelper setups for the list screens. The first lets rows outside section 0 be
 * dragged by long press, swapping entries in endpoints as the drag moves and saving them when the
 * drag ends. The second turns a swipe toward START into a tiered action picker. In that one,
 * onChildDraw picks a SwipeStatus from the swipe distance, and clearView runs the matching action,
 * with currentSwipeStatus carried between the two calls. Swipes never count as complete, so each
 * gesture ends in clearView and not in onSwiped.
 */
@file:JvmName("AsyncCellAdapterKt")

package com.zenletor.hack

import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zenletor.hack.AsyncCellAdapter.AsyncViewHolder
import com.zenletor.hack.AsyncCellAdapter.EmptyCell
import java.lang.ref.WeakReference
import kotlin.math.abs

fun makeCellsReorderable(masterFragment: MasterFragment) {
    val callback: ItemTouchHelper.Callback = object : ItemTouchHelper.Callback() {

        // Holds the dragged row's view only while a drag is active, and weakly, so a view that is
        // recycled or detached is not kept alive by the callback.
        var weakDraggingItem: WeakReference<View>? = null

        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Only AsyncViewHolder rows that have an indexPath can move, and any other holder gets
            // no flags at all.
            val indexPath = (viewHolder as? AsyncViewHolder)?.indexPath ?: return 0
            // The first section is fixed and cannot be reordered
            if (indexPath.section == 0) return 0
            // Drag is allowed in all four directions and the swipe flags are 0, so this helper
            // never swipes.
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
            return makeMovementFlags(dragFlags, 0)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val indexPath = (viewHolder as? AsyncViewHolder)?.indexPath ?: return false
            // Positions are relative to the section's own adapter, which is why notifyItemMoved
            // goes to adapters[indexPath.section] with the same numbers. Example: dragging row 2
            // onto row 0 swaps endpoints[0] and endpoints[2].
            val fromPosition = viewHolder.bindingAdapterPosition
            val toPosition = target.bindingAdapterPosition
            val endpoint = endpoints[toPosition]
            endpoints[toPosition] = endpoints[fromPosition]
            endpoints[fromPosition] = endpoint
            masterFragment.whichAdapter().adapters[indexPath.section].notifyItemMoved(fromPosition, toPosition)
            // The list and the adapter are already updated above, and ItemTouchHelper only uses
            // this value to decide whether to call onMoved.
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // The view is stored first on drag start so the next line marks that new view
            // selected; for any other state the stored view is unselected and only then released.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) weakDraggingItem = WeakReference(viewHolder?.itemView)
            weakDraggingItem?.get()?.apply { isSelected = actionState == ItemTouchHelper.ACTION_STATE_DRAG }
            if (actionState != ItemTouchHelper.ACTION_STATE_DRAG) weakDraggingItem = null
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            val view = viewHolder.itemView
            // Restores the elevation ItemTouchHelper saved under this tag during the drag, clears
            // the tag and zeroes the offsets, all by hand instead of calling super.
            if (view.getTag(R.id.item_touch_helper_previous_elevation) is Float) view.elevation = view.getTag(R.id.item_touch_helper_previous_elevation) as Float
            view.setTag(R.id.item_touch_helper_previous_elevation, null)
            view.translationX = 0f
            view.translationY = 0f
            // Saves the reordered endpoints once when the gesture ends, not on every swap in
            // onMove.
            saveEndpoints()
        }
    }
    // Only assigned here: unlike makeCellsSwipeable, this function does not attach the helper to a
    // RecyclerView.
    masterFragment.itemTouchHelper = ItemTouchHelper(callback)
}

fun makeCellsSwipeable(fragment: GodFragment) {
    val callback: ItemTouchHelper.Callback = object : ItemTouchHelper.Callback() {

        // The tier armed by the current swipe, written by onChildDraw and read and reset to null
        // by clearView.
        var currentSwipeStatus: SwipeStatus? = null

        private fun updateCellImage(cell: EmptyCell) {
            // Picks the icon for the armed tier and falls back to upvote when that tier has no
            // action; Half previews the first action's icon.
            val imageId = when (currentSwipeStatus) {
                SwipeStatus.Half, SwipeStatus.First -> cell.firstSwipeAction?.first ?: R.drawable.upvote
                SwipeStatus.Second -> cell.secondSwipeAction?.first ?: R.drawable.upvote
                SwipeStatus.Full -> cell.fullSwipeAction?.first ?: R.drawable.upvote
                else -> R.drawable.upvote
            }
            // Uses the gradient icon unless the swipe is still in Half and a first action exists,
            // in which case the same icon is tinted with the placeholder colour as a preview.
            cell.swipeImageOnRight.setImageDrawable(when {
                currentSwipeStatus != SwipeStatus.Half || currentSwipeStatus == SwipeStatus.First || cell.firstSwipeAction == null -> cell.resources.getDrawable(imageId).gradient()
                else -> cell.resources.getDrawable(imageId).tinted(theme("placeholder"))
            })
        }

        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
            // With both the escape velocity and the threshold at Float.MAX_VALUE, no swipe ever
            // completes, so the row springs back and clearView decides the action.
            return Float.MAX_VALUE
        }

        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
            return Float.MAX_VALUE
        }

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val cell = viewHolder.itemView as? EmptyCell ?: return 0
            // Swipe goes only toward START; UP is a drag flag, but long-press drag is turned off.
            return if (cell.isSwipeable()) makeMovementFlags(ItemTouchHelper.UP, ItemTouchHelper.START) else 0
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                val cell = viewHolder.itemView as? EmptyCell ?: return
                if (!cell.isSwipeable()) return
                // Only the inflated content and the icon move, and returning without super keeps
                // the item view itself in place. The icon starts one width off to the side: with a
                // 48 px icon, dX -30 gives 18, and dX -48 or further pins it at 0.
                cell.inflatedView?.translationX = dX
                cell.swipeImageOnRight.translationX = maxOf(cell.swipeImageOnRight.measuredWidth + dX, 0f)
                val previousSwipeStatus = currentSwipeStatus
                // Tiers change only while the finger is down, so the spring-back after release
                // keeps the status chosen at that moment.
                if (isCurrentlyActive) {
                    // Swipe distance in dp decides which action is armed
                    val dp = abs(dX.px2dp.toInt())
                    if (dp in 0 until 70) {
                        currentSwipeStatus = SwipeStatus.Half
                    } else if (cell.swipeToCollapse != null) {
                        currentSwipeStatus = SwipeStatus.ExpandCollapse
                    } else if (dp in 70 until 160) {
                        currentSwipeStatus = SwipeStatus.First
                    } else if (dp in 160 until 260) {
                        currentSwipeStatus = SwipeStatus.Second
                    } else if (cell.fullSwipeAction != null) {
                        currentSwipeStatus = SwipeStatus.Full
                    }
                }
                // Feedback fires once per tier change: an armed First tier with no action shakes,
                // and every other change past Half vibrates and pops.
                if (currentSwipeStatus != previousSwipeStatus) {
                    updateCellImage(cell)
                    if (currentSwipeStatus != SwipeStatus.Half) {
                        if (currentSwipeStatus == SwipeStatus.First && cell.firstSwipeAction == null) {
                            cell.swipeImageOnRight.shake()
                        } else {
                            vibrate()
                            cell.swipeImageOnRight.pop()
                        }
                    }
                }
                return
            }
            // States other than swipe keep the default drawing.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            val cell = viewHolder.itemView as? EmptyCell
            if (cell != null) {
                cell.swipeImageOnRight.setImageDrawable(null)
                when (currentSwipeStatus) {
                    // A release under 70 dp still runs halfSwipeAction.
                    SwipeStatus.Half -> cell.halfSwipeAction?.second?.invoke()
                    SwipeStatus.First -> cell.firstSwipeAction?.second?.invoke()
                    SwipeStatus.Second -> cell.secondSwipeAction?.second?.invoke()
                    SwipeStatus.Full -> cell.fullSwipeAction?.second?.invoke()
                    SwipeStatus.ExpandCollapse -> cell.swipeToCollapse?.invoke()
                    else -> {}
                }
            }
            // Reset so the next swipe starts from null and its first frame counts as a change.
            currentSwipeStatus = null
        }
    }
    fragment.itemTouchHelper = ItemTouchHelper(callback)
    // Attached right away to the fragment's list, so this must run after recyclerView exists.
    fragment.itemTouchHelper?.attachToRecyclerView(fragment.recyclerView)
}
