/*
 * Shows a list of Actions in a dialog, either centred or placed beside an anchor view, with
 * optional title and subtitle rows on top. From onCreateView until dismissal, the host fragment's
 * weakActionSheet points at this dialog; on dismissal it is cleared and deselect() is called. The
 * rows come from ActionSheetTitlesAdapter instances followed by either a FontSizeAdapter or an
 * ActionSheetAdapter, all chained in one ConcatAdapter. The dialog dismisses itself whenever it is
 * paused.
 */
package com.zenletor.hack

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import java.lang.ref.WeakReference

class ActionSheetDialogFragment(
        private val myFragment: GodFragment,
        private val viewToPresentFrom: View?,
        private val title: CharSequence? = null,
        private val subtitle: CharSequence? = null,
        private val actions: List<Action>
    ) : DialogFragment() {

    /**
     * Places the window in the quadrant facing the anchor, comparing the anchor's screen position
     * on each axis with half the host view's measured size; with LEFT/RIGHT and TOP/BOTTOM
     * gravity, x and y are offsets from those edges. Example: host 1080×2000, anchor at (900,
     * 1500) sized 100×80. 900 ≥ 540 gives RIGHT with x = 1080 − 900 − 100 − right inset, so the
     * right edges line up. 1500 ≥ 1000 gives BOTTOM with y = 500 − bottom inset.
     */
    private fun setDialogPosition() {
        // If parent view is provided, position popup at that view else position in center
        dialog?.window?.run {
            if (viewToPresentFrom == null) {
                setGravity(Gravity.CENTER)
                return@run
            }

            val location = viewToPresentFrom.getLocationInScreen()
            val x = myFragment.requireView().measuredWidth / 2
            val y = myFragment.requireView().measuredHeight / 2

            val xPos: Int
            val yPos: Int
            val gravityView: Int

            // Calculate the most appropriate gravity to position dialog
            if (location.x < x) {
                xPos = location.x - myFragment.safeArea.leftSafeArea
                gravityView = Gravity.LEFT
            } else {
                xPos = myFragment.requireView().measuredWidth - location.x - viewToPresentFrom.measuredWidth - myFragment.safeArea.rightSafeArea
                gravityView = Gravity.RIGHT
            }

            val gravityScreen: Int

            if (location.y < y) {
                gravityScreen = Gravity.TOP
                // Places the window below the anchor: y is the anchor's bottom edge less the top
                // inset.
                yPos = location.y + viewToPresentFrom.measuredHeight - myFragment.safeArea.topSafearea
            } else {
                gravityScreen = Gravity.BOTTOM
                yPos = myFragment.requireView().measuredHeight - location.y - myFragment.safeArea.bottomSafearea
            }

            // Set gravity
            setGravity(gravityView or gravityScreen)

            // Set popup position from the anchor view
            attributes.apply {

                this.x = xPos
                this.y = yPos
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        myFragment.weakActionSheet = WeakReference(this)
        dialog?.window?.apply {
            setBackgroundDrawable(roundedBackgroundColor(theme("popupbg")))
            setWindowAnimations(R.style.Animation_AppCompat_DropDownUp)
        }
        // Clear the sheet reference and the selection once the dialog is dismissed, then hand on to
        // DialogFragment's own dismiss handling, which this listener replaces, so the fragment is
        // removed too.
        dialog?.setOnDismissListener {
            myFragment.weakActionSheet = null
            myFragment.deselect()
            onDismiss(it)
        }
        return inflater.inflate(R.layout.action_sheet, container)
    }

    override fun onPause() {
        super.onPause()
        // The state-loss variant does not throw if the host's state has already been saved.
        dismissAllowingStateLoss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val recyclerView: RecyclerView = view.findViewById(R.id.myRecyclerView)
        recyclerView.setOverflowColor()
        recyclerView.isVerticalScrollBarEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The list's parent in action_sheet must be a FlexboxLayout, or this cast throws. Only
        // anchored sheets get the 285 dp maximum width.
        val params = recyclerView.layoutParams as FlexboxLayout.LayoutParams
        params.minWidth = 180.dp2px
        if (viewToPresentFrom != null) params.maxWidth = 285.dp2px
        params.maxHeight = 600.dp2px

        val concatAdapter = ConcatAdapter(ConcatAdapter.Config.DEFAULT)

        if (title != null) {
            concatAdapter.addAdapter(ActionSheetTitlesAdapter(myFragment, this, TitleType.Title, title.clearBG(), true, subtitle != null))
        }

        if (subtitle != null) {
            concatAdapter.addAdapter(ActionSheetTitlesAdapter(myFragment, this, TitleType.Subtitle, subtitle.clearBG(), title != null, true))
        }

        val weakRecyclerView = WeakReference(recyclerView)

        // A title containing "Font sizing & spacing", in any case, swaps the action rows for
        // FontSizeAdapter and leaves actions unused. Otherwise the title is passed as extra, which
        // puts ActionSheetAdapter into font-picker mode for "Title font" or "Subtitle font".
        if (title != null && title.contains("Font sizing & spacing", true)) {
            concatAdapter.addAdapter(FontSizeAdapter(myFragment, weakRecyclerView))
        } else {
            concatAdapter.addAdapter(ActionSheetAdapter(this, actions, title, weakRecyclerView))
        }
        recyclerView.adapter = concatAdapter

        // Runs last, after the adapter is set, and reads myFragment's measured size and the
        // anchor's screen location.
        setDialogPosition()
    }
}
