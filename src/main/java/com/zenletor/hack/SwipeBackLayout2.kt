package com.zenletor.hack

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Wraps an activity's content so that dragging it from the left edge slides it away and closes the
 * activity, as the back button does (goBackToPreviousActivity). Dragging is on while the
 * "swipeToGoBack" setting is and the screen allows it (allowSwipeToGoBack).
 */
class SwipeBackLayout2(context: Context) : FrameLayout(context) {
    private var activity: Activity? = null
    private var content: View? = null
    private val edgeSize = 20.dp2px
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var fromEdge = false

    fun attachToActivity(activity: Activity) {
        this.activity = activity
        val decor = activity.window.decorView as ViewGroup
        // The decor's first child moves into this layout, so that view and everything under it
        // slide as one. It is removed before it is added because a view can have only one parent.
        val decorChild = decor.getChildAt(0)
        decor.removeView(decorChild)
        addView(decorChild)
        content = decorChild
        decor.addView(this)
    }

    fun goBackToPreviousActivity() {
        val activity = activity ?: return
        // The chain is null only when content is null; then the activity finishes at once, with no
        // slide.
        content?.animate()?.translationX(width.toFloat())?.setDuration(swipeToShowActivityAnimationDuration)?.withEndAction {
            activity.finish()
            // The slide has already been shown, so the window transition is turned off.
            activity.overridePendingTransition(0, 0)
        }?.start() ?: activity.finish()
    }

    private fun canSwipe() = setting("swipeToGoBack") && allowSwipeToGoBack(context)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                // Whether a drag may close the screen is decided once, on the down event. Only
                // touches that begin within 20dp of the left edge count.
                fromEdge = ev.x < edgeSize && canSwipe()
            }
            // A drag that starts at the edge and goes more right than up or down takes the touches over
            MotionEvent.ACTION_MOVE -> return fromEdge && ev.x - downX > touchSlop && ev.x - downX > abs(ev.y - downY)
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Touches that did not start at the edge are left to the views below.
        if (!fromEdge) return false
        when (ev.actionMasked) {
            // Dragging back past the starting point holds the content at 0 instead of moving it
            // left.
            MotionEvent.ACTION_MOVE -> content?.translationX = (ev.x - downX).coerceAtLeast(0f)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // This is reset on every up or cancel, so the next gesture has to start at the
                // edge again.
                fromEdge = false
                // Let go past a third of the width it goes back, otherwise it slides into place again
                if ((content?.translationX ?: 0f) > width / 3f && ev.actionMasked == MotionEvent.ACTION_UP) goBackToPreviousActivity()
                else content?.animate()?.translationX(0f)?.setDuration(swipeToShowActivityAnimationDuration)?.start()
            }
        }
        return true
    }
}
