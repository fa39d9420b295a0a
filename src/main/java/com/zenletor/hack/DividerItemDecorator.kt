/*
 * Draws a divider below RecyclerView rows, spanning the parent's width minus the insets. No
 * divider is drawn below a DetailHeaderCell or directly above one.
 */
package com.zenletor.hack

import android.graphics.Canvas
import android.graphics.drawable.ShapeDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DividerItemDecorator(private val divider: ShapeDrawable,private val leftInset: Int = 0, private val rightInset: Int = 0) : RecyclerView.ItemDecoration() {

    private fun hideDecorator(v: View): Boolean {
        return v is DetailHeaderAdapter.DetailHeaderCell
    }

    override fun onDrawOver(canvas: Canvas , parent: RecyclerView , unusedState: RecyclerView.State )
    {
        var hideDecorator: Boolean

        // The last visible child gets no divider, and fewer than two children draws nothing; with
        // 5 children, only indices 0 to 3 are drawn.
        val lastChild = parent.childCount - 2
        if(lastChild < 0) return

        for (i in 0 until parent.childCount)
        {
            val child: View = parent.getChildAt(i)
            hideDecorator = false
            // The next child is checked so that no line appears directly above a header.
            if(i < parent.childCount-1) hideDecorator = hideDecorator(parent.getChildAt(i+1))
            if (!hideDecorator && !hideDecorator(child))
            {
                val params = child.layoutParams as RecyclerView.LayoutParams
                // The divider starts below the child's bottom margin.
                val top = child.bottom + (params).bottomMargin
                val bottom = top + divider.intrinsicHeight
                val left: Int = leftInset
                val right: Int = parent.width - rightInset
                divider.setBounds(left, top, right, bottom)
                divider.draw(canvas)
            }
            if(i == lastChild) break
        }
    }
}
