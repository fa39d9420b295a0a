/*
 * Checks how screens are left and how the toolbar reacts to scrolling: the back button, system
 * back and web history, the left-edge swipe that closes a list and the cases that turn it off, the
 * toolbar tap that scrolls to the top, and the hide and show thresholds. Screens start through
 * Host or directly by fragment type through screen. settle advances the main looper's clock so
 * that posted and animated work finishes before each check. Preferences changed mid-test apply
 * only to the gestures made after them.
 */
package com.zenletor.hack

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class NavigationTest : Host() {
    private fun settle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * An intent with the fragmentType extra and, optionally, one more string extra.
     */
    private fun screen(type: String, extra: Pair<String, String>? = null) = launch(Intent(RuntimeEnvironment.getApplication(), GodActivity::class.java)
        .putExtra("fragmentType", type).apply { extra?.let { putExtra(it.first, it.second) } })
    private fun margin(a: GodActivity) = (a.fragment.toolbar.layoutParams as MarginLayoutParams).topMargin

    /** A finger put down at x = [from], dragged to [to] (and [dy] down) and lifted, as Android hands it to the activity. */
    private fun swipe(a: GodActivity, from: Float, to: Float, dy: Float = 0f): Boolean {
        // Six events 16 ms apart: a down at from, four moves, and an up where the last move ended.
        val t = SystemClock.uptimeMillis()
        for (i in 0..5) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 5 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // The step runs 0, 0.25, 0.5, 0.75, 1, 1; for 5 to 300 the moves land at 78.75, 152.5,
            // 226.25 and 300.
            val step = minOf(i, 4) / 4f
            MotionEvent.obtain(t, t + i * 16, action, from + (to - from) * step, 300f + dy * step, 0).also { a.dispatchTouchEvent(it) }.recycle()
        }
        settle()
        return a.isFinishing
    }

    @Test
    fun backLeavesEveryScreenButTheFirst() {
        val master = launch()
        idleUntil { rows(master).isNotEmpty() }
        // The first screen has no back button, while screens it opens do.
        assertEquals(View.GONE, master.fragment.backButton.visibility)
        val home = launchNext()
        assertEquals(View.VISIBLE, home.fragment.backButton.visibility)
        home.fragment.backButton.performClick()
        settle()
        assertTrue(home.isFinishing)
        val again = launch(home.intent)
        again.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(again.isFinishing)
        master.onBackPressedDispatcher.onBackPressed()
        // Back on the first screen moves the task to the back instead of finishing.
        assertTrue(shadowOf(master).isTaskMovedToBack && !master.isFinishing)

        val web = screen("WebFragment", "url" to "https://example.com/a")
        val page = shadowOf(web.fragment.webView!!)
        listOf("a", "b").forEach { page.pushEntryToHistory("https://example.com/$it") }
        // With web history present, back steps the page back once instead of finishing.
        web.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(page.goBackInvocations == 1 && !web.isFinishing)
        page.pushEntryToHistory("https://example.com/c")
        // A long press on the back button finishes the screen with no further goBack, even with
        // history left.
        web.fragment.backButton.performLongClick()
        settle()
        assertTrue(page.goBackInvocations == 1 && web.isFinishing)
    }

    @Test
    fun swipeFromTheLeftEdgeClosesAList() {
        val home = launchFirstList()
        assertTrue(swipe(home, 5f, home.mSwipeBackLayout2!!.width * 0.6f))
    }

    @Test
    fun swipeBackOptOuts() {
        val home = launchFirstList()
        val width = home.mSwipeBackLayout2!!.width.toFloat()
        // No close is expected for a start a third of the way in, a drag to only a quarter of the
        // width (the content snaps back to 0), or a mostly vertical drag.
        assertFalse(swipe(home, width / 3, width * 0.9f))
        assertFalse(swipe(home, 5f, width / 4))
        assertEquals(0f, home.mSwipeBackLayout2!!.getChildAt(0).translationX)
        assertFalse(swipe(home, 5f, 40f, 250f))
        home.fragment.userInteractionEnabled = false
        assertFalse(swipe(home, 5f, width * 0.6f))
        home.fragment.userInteractionEnabled = true
        preferences.edit().putBoolean("swipeToGoBack", false).commit()
        assertFalse(swipe(home, 5f, width * 0.6f))
        preferences.edit().putBoolean("swipeToGoBack", true).putBoolean("swipeToGoBackOnReplyPage", false).commit()
        assertFalse(swipe(screen("ReplyFragment"), 5f, width * 0.6f))
        // The first screen has no swipe-back layout at all.
        assertNull(launch().mSwipeBackLayout2)
    }

    @Test
    fun topBarTapScrollsToTheTop() {
        val home = launchFirstList()
        val layout = list(home).layoutManager as LinearLayoutManager
        list(home).scrollToPosition(25)
        idleUntil { layout.findFirstVisibleItemPosition() > 10 }
        home.fragment.toolbar.performClick()
        // 1.5 s lets the smooth scroll back to the top finish.
        settle(1500)
        assertEquals(0, layout.findFirstVisibleItemPosition())
    }

    @Test
    fun hideAndShowThresholds() {
        val master = launch()
        val f = master.fragment
        val fab = f.fab!!
        fun scroll(offset: Int, dy: Int) = f.toolbar.handleScroll(f, offset, dy).also { settle() }
        fun state() = listOf(f.toolbar.isHidden, !fab.isVisible, f.headerSeparator.alpha)
        // An offset of 9 dp changes nothing; at 10 dp a downward dy of 11 hides the toolbar and
        // fab and shows the separator.
        scroll(9.dp2px, 10)
        assertEquals(listOf(false, false, 0f), state())
        scroll(10.dp2px, 11)
        assertEquals(listOf(true, true, 1f), state())
        // Scrolling up by 5 keeps them hidden and by 6 shows them; offset 0 hides the separator
        // again.
        scroll(500, -5)
        assertEquals(listOf(true, true, 1f), state())
        scroll(500, -6)
        assertEquals(listOf(false, false, 1f), state())
        scroll(500, 50)
        scroll(0, 0)
        assertEquals(listOf(false, false, 0f), state())

        preferences.edit().putBoolean("hideToolbarOnScroll", false).commit()
        scroll(500, 50)
        // With hiding off, the list's margin stays 0, yet a story page still moves its toolbar up
        // by its full height.
        assertEquals(0, margin(master))
        val story = screen("DetailFragment", "endpoint" to Gson().toJson(Endpoint("Item", R.drawable.home, "item?id=101", true)))
        idleUntil { rows(story).size > 3 }
        list(story).scrollBy(0, 300)
        settle()
        assertEquals(-story.fragment.toolbar.measuredHeight, margin(story))
    }
}
