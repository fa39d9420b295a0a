/*
 * Robolectric tests drive the account screens against a stub server. They cover logging in through
 * the web view's cookie, logging out, user and leader pages, and the vote, favorite, hide, flag
 * and vouch actions. Screens start with launch or launchFirstList and are followed with
 * launchNext. The server's recorded state, read through st, shows what each swipe, sheet action or
 * tap sent. Most steps are followed by idle or idleUntil so that work queued on the main looper
 * has run before the asserts.
 */
package com.zenletor.hack

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** Logging in and out, user pages, leaders; voting, favorites, hiding, flags and vouches. */
class AccountTest : Host() {
    /**
     * A getter, so server.state() is called on each use rather than kept in a field.
     */
    private val st get() = server.state()

    /** The browser's part of a login: the form posted, the session cookie kept; then the app's own catch. */
    private fun logIn(user: String) {
        // Logs in with the name followed by -pw as password and stores the returned cookie string
        // for hostName, as the browser would after posting the form.
        CookieManager.getInstance().setCookie(hostName, server.login(user, "$user-pw"))
        // The cookie must be caught here, because the tests that call this rely on hncookie and
        // hnusername being set from it.
        assertTrue(checkIfCookieWasCaught())
    }

    /** The web view loading a page, as a real one reports it to its client. */
    private fun browserLoads(web: GodActivity, url: String) = (web.fragment as WebFragment).client.run {
        // The client gets the calls in the order a page load reports them: history update, start,
        // commit, then finish.
        val view = web.fragment.webView
        doUpdateVisitedHistory(view, url, false); onPageStarted(view, url, null)
        onPageCommitVisible(view, url); onPageFinished(view, url)
        idle()
    }

    /**
     * Runs every task queued on the main looper that is due now, without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Every child of the list is cast to AsyncCellAdapter.EmptyCell, so a child of another type
     * would throw here.
     */
    private fun cells(a: GodActivity) = (0 until list(a).childCount).map { list(a).getChildAt(it) as AsyncCellAdapter.EmptyCell }
    /**
     * Cells carry their item id as a string tag. The result is null when the row is not among the
     * laid-out children.
     */
    private fun cell(a: GodActivity, id: Int) = cells(a).filterIsInstance<DetailAdapter.DetailCell>().firstOrNull { it.tag == "$id" }
    /**
     * The row's texts joined with " · ", so a check such as endsWith("413") reads the last text
     * the row shows.
     */
    private fun row(a: GodActivity, id: Int) = cell(a, id)?.let { texts(it).joinToString(" · ") }
    /**
     * Throws when the fragment holds no item with this id, as after the item was hidden.
     */
    private fun item(a: GodActivity, id: Int) = a.fragment.itemWithId("$id")!!

    /** Taps the row showing this text, scrolling the list to it. */
    private fun tap(a: GodActivity, text: String) {
        // At most one pass per adapter position. Each pass first looks among the laid-out
        // children, then scrolls one position further.
        for (p in 0 until list(a).adapter!!.itemCount) {
            // The click goes to the inflated view, and idle lets the navigation or dialog it
            // causes run before returning.
            cells(a).firstOrNull { text in texts(it) }?.let { it.inflatedView!!.performClick(); idle(); return }
            list(a).scrollToPosition(p); idle()
        }
        // The message lists the rows seen, so a failure shows what the list held.
        throw AssertionError("no row $text in ${rows(a)}")
    }

    /** Opens the item's action sheet; runs the action if one is given. Returns the sheet's action titles. */
    private fun sheet(a: GodActivity, id: Int, action: String? = null): List<String> {
        // A menu: link opens the item's sheet without a long press.
        handleLink("menu:$id", a.fragment)
        idleUntil(5) { a.fragment.weakActionSheet?.get()?.view != null }
        val sheet = a.fragment.weakActionSheet!!.get()!!
        // Only the ActionSheetAdapter part of the ConcatAdapter holds actions, and single() fails
        // if there is none or more than one.
        val actions = (sheet.requireView().findViewById<RecyclerView>(R.id.myRecyclerView).adapter as ConcatAdapter).adapters
            .filterIsInstance<ActionSheetAdapter>().single().actions
        // The listener is called with a null view, and single() requires the title to appear
        // exactly once in the sheet.
        action?.let { t -> actions.single { it.title == t }.listener.onClick(null) }
        // The sheet is dismissed whether or not an action ran, so each call starts from a closed
        // sheet.
        sheet.dismissAllowingStateLoss()
        idle()
        // The titles are those shown when the sheet opened, so for a voted item the first one is
        // "Unvote" even after Unvote runs.
        return actions.map { it.title }
    }

    private fun alert(title: String, confirm: Boolean = true) {
        // Only the most recent dialog is checked.
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(alert.isShowing)
        assertEquals(title, shadowOf(alert).title)
        // With confirm false, the dialog is dismissed without its positive button being pressed.
        if (confirm) alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick() else alert.dismiss()
        idle()
    }

    private fun refresh(a: GodActivity) {
        a.fragment.refreshStuff()
        // More than two rows counts as the list having content again. The cast assumes a
        // DetailFragment.
        idleUntil { !(a.fragment as DetailFragment).isFetchingData && rows(a).size > 2 }
    }

    /**
     * The titles of the user page's endpoint links, read from the one UserAdapter in the
     * fragment's adapters.
     */
    private fun links(a: GodActivity) = a.fragment.adapter.adapters.filterIsInstance<UserAdapter>().single().endpoints.map { it.title }
    /**
     * False as well when the user has no favourites entry at all.
     */
    private fun faved(id: Int) = st.faves["alice"]?.contains(id) == true

    @Test
    fun logInCatchesTheSessionAndLogOutClearsIt() {
        hnusername = "alice" // a name kept without its cookie: the row offers login, and so does its tap
        val master = launch()
        idleUntil { rows(master).isNotEmpty() }
        // Cleared so that the next started activity recorded is the one the tap below causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        assertEquals("Log In / Register", rows(master)[0])
        tap(master, "Log In / Register")
        alert("Log in")
        val web = launchNext()
        // The login page opens with goto=news, and the news load is the one that ends the flow
        // below.
        assertEquals(hostName + "login?goto=news", web.intent.getStringExtra("url"))
        assertTrue(web.intent.getBooleanExtra("shouldTryToCatchCK", false))
        browserLoads(web, hostName + "login?goto=news")
        // Loading the login page itself catches nothing: the activity stays open and no cookie is
        // stored yet.
        assertFalse(web.isFinishing)
        assertNull(hncookie)

        val cookie = server.login("alice", "alice-pw") // the browser posts the form and keeps the cookie
        CookieManager.getInstance().setCookie(hostName, cookie)
        browserLoads(web, hostName + "news")
        // Once the session cookie is set, the news load finishes the web screen and stores that
        // same cookie string in hncookie.
        assertTrue(web.isFinishing)
        assertEquals("Logged in!", (ShadowToast.getLatestToast().view as TextView).text)
        assertEquals(cookie, hncookie)
        // The master list's first row changes from the login row to the user's name.
        idleUntil { rows(master)[0] == "alice" }

        tap(master, "alice")
        val user = launchNext()
        idleUntil { rows(user).size > 2 }
        val buttons = user.fragment.rightBarButtons
        (buttons.getChildAt(buttons.childCount - 1) as ImageButton).performClick()
        alert("Log out?")
        // Logging out clears the app's cookie and name and the WebView's cookie for the host.
        assertNull(hncookie)
        assertNull(hnusername)
        assertNull(CookieManager.getInstance().getCookie(hostName))
        idleUntil { rows(master)[0] == "Log In / Register" }
    }

    @Test
    fun cookieToUserName() {
        val cookies = CookieManager.getInstance()
        // With no cookie set, nothing is caught.
        assertFalse(checkIfCookieWasCaught())
        cookies.setCookie(hostName, "user=")
        // A user cookie with an empty value is not caught either.
        assertFalse(checkIfCookieWasCaught())
        cookies.setCookie(hostName, "pref=dark")
        cookies.setCookie(hostName, "user=bob&t0k3n")
        // Of the host's cookies, only the user one ends up in hncookie. The name is its value up
        // to the &, so "user=bob&t0k3n" gives "bob".
        assertTrue(checkIfCookieWasCaught())
        assertEquals("bob", hnusername)
        assertEquals("user=bob&t0k3n", hncookie)
    }

    @Test
    fun userPageShowsProfileAndOpensItsLists() {
        logIn("alice")
        val master = launch()
        idleUntil { rows(master).isNotEmpty() }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        tap(master, "alice")
        val me = launchNext()
        idleUntil { rows(me).size > 2 }
        val header = rows(me)[0]
        // created is in seconds, hence × 1000. The date is formatted in UTC with US month names,
        // matching the header's form.
        val created = SimpleDateFormat("MMMM d, yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(st.user("alice").created * 1000))
        // The header must contain the name, karma, creation date and about text. The header itself
        // is the failure message.
        listOf("alice", "1250", created, "Backend developer.").forEach { assertTrue(header, header.contains(it)) }
        assertEquals(listOf("Submissions", "Comments", "Hidden", "Upvoted Submissions", "Upvoted Comments",
            "Favorite Submissions", "Favorite Comments"), links(me))
        assertEquals(3, me.fragment.rightBarButtons.childCount) // search, notifications, log out

        tap(me, "Submissions")
        val mine = launchNext()
        idleUntil { rows(mine).size > 2 }
        // Every non-comment item the server holds for this user must appear across the item
        // adapters.
        assertEquals(st.items.values.filter { it.by == "alice" && !it.isComment }.size, mine.fragment.itemAdapters().sumOf { it.items.size })
        // Own items can't be voted: no vote swipe, no vote in the sheet, and a vote sends nothing
        val own = item(mine, 145)
        assertNull(cell(mine, 145)!!.firstSwipeAction)
        assertFalse(sheet(mine, 145).any { it.contains("vote") })
        mine.fragment.handleVote(own, 1)
        idleUntil(1) { false } // time for a request, were one sent
        assertFalse(server.requests().any { it.contains("vote?") })

        handleLink(hostName + "user?id=bob", mine.fragment)
        val bob = launchNext()
        idleUntil { rows(bob).size > 2 }
        // Another user's page drops the private lists, adds Block user and shows a single right
        // bar button.
        assertEquals(listOf("Submissions", "Comments", "Favorite Submissions", "Favorite Comments", "Block user"), links(bob))
        assertEquals(1, bob.fragment.rightBarButtons.childCount)
    }

    @Test
    fun leadersListUsersByKarma() {
        val master = launch()
        idleUntil { rows(master).isNotEmpty() }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        tap(master, "Leaders")
        val leaders = launchNext()
        assertTrue(leaders.fragment is LeaderFragment)
        idleUntil { rows(leaders).size > 2 }
        // The expected order is karma descending. Each row shows id and karma on two lines, as in
        // "<id>\n1250 points".
        val top = st.users.values.sortedByDescending { it.karma }
        val shown = top.map { "${it.id}\n${it.karma} points" }
        assertEquals(shown.take(3), rows(leaders).take(3))
        // Tapping the second leader opens that user's page, whose header must carry the same
        // karma.
        tap(leaders, shown[1])
        val user = launchNext()
        idleUntil { rows(user).isNotEmpty() }
        assertTrue(rows(user)[0].contains("${top[1].karma}"))
    }

    @Test
    fun voteUnvoteAndDownvote() {
        logIn("alice")
        val a = launchFirstList()
        // A swipe action is a pair of icon and action, and calling second() runs the action as a
        // release on that slot would.
        cell(a, 101)!!.firstSwipeAction!!.second()
        idleUntil { st.vote("alice", 101) == 1 }
        // The server's score goes from 412 to 413 and the row's last text follows it. After Unvote
        // both go back to 412.
        assertEquals(413, st.item(101).score)
        assertTrue(row(a, 101)!!.endsWith("413"))
        refresh(a) // the next fetch shows the vote
        // After the refresh the item is known as voted, so the sheet's first title is Unvote,
        // which is also the action run.
        assertEquals("Unvote", sheet(a, 101, "Unvote")[0])
        idleUntil { st.vote("alice", 101) == 0 }
        assertTrue(row(a, 101)!!.endsWith("412"))

        cell(a, 101)!!.inflatedView!!.performClick()
        val d = launchNext()
        idleUntil { rows(d).size > 2 }
        assertEquals(R.drawable.reply, cell(d, 202)!!.fullSwipeAction!!.first) // a long swipe on a comment replies
        // A comment's sheet begins with Upvote and Downvote. Downvote sets voteStatus to -1 and
        // Undown sets it back to 0.
        assertEquals(listOf("Upvote", "Downvote"), sheet(d, 202, "Downvote").take(2))
        idleUntil { st.vote("alice", 202) == -1 }
        assertEquals(-1, item(d, 202).voteStatus)
        sheet(d, 202, "Undown")
        idleUntil { st.vote("alice", 202) == 0 }
        assertEquals(0, item(d, 202).voteStatus)

        // An item that came without auth (history) takes it from its page before voting
        handleLink(endpoints.first { it.path == "history" }, d.fragment)
        val history = launchNext()
        idleUntil { rows(history).isNotEmpty() }
        assertNull(item(history, 101).auth)
        // handleVote gets no direction here, and the wait expects an upvote, vote 1, on the
        // server.
        history.fragment.handleVote(item(history, 101))
        idleUntil { st.vote("alice", 101) == 1 }
    }

    @Test
    fun favoriteHideFlagAndVouch() {
        // Another user's flag on 106 is stored before the list loads, and the Vouch action for 106
        // is taken below.
        st.set(st.flags, "bob").add(106)
        logIn("alice")
        val a = launchFirstList()
        // A story's swipe slots are upvote first, favorite second and hide on the full swipe.
        assertEquals(listOf(R.drawable.upvote, R.drawable.favorite, R.drawable.hide),
            cell(a, 105)!!.run { listOf(firstSwipeAction, secondSwipeAction, fullSwipeAction).map { it?.first } })
        cell(a, 101)!!.secondSwipeAction!!.second()
        idleUntil { faved(101) }
        // Favouriting shows the cell's corner without any refresh.
        assertEquals(View.VISIBLE, cell(a, 101)!!.favoritecorner!!.visibility)
        cell(a, 105)!!.fullSwipeAction!!.second()
        idleUntil { st.hidden["alice"]?.contains(105) == true }
        // Hiding removes the item from the fragment at once, and it stays absent after the refresh
        // below.
        assertNull(a.fragment.itemWithId("105"))
        sheet(a, 101, "Flag")
        idleUntil { st.flags["alice"]?.contains(101) == true }
        sheet(a, 106, "Vouch")
        idleUntil { st.vouches["alice"]?.contains(106) == true }

        refresh(a) // the next fetch shows the changes
        assertTrue(item(a, 101).checkIfFavorited)
        assertNull(a.fragment.itemWithId("105"))
        // After the vouch, the refreshed item carries no itemTag.
        assertNull(item(a, 106).itemTag)
        sheet(a, 101, "Un-favorite")
        idleUntil { !faved(101) }
        // The hidden list is the way back: Un-hide there clears the server's record.
        handleLink(hostName + "hidden", a.fragment)
        val hidden = launchNext()
        idleUntil { rows(hidden).size > 1 }
        sheet(hidden, 105, "Un-hide")
        idleUntil { st.hidden["alice"]?.contains(105) == false }
    }

    @Test
    fun refusedActionsLeaveTheAppConsistent() {
        val a = launchFirstList()
        cell(a, 101)!!.firstSwipeAction!!.second() // logged out: the auth alert, nothing changes
        alert("Log in", confirm = false)
        cell(a, 101)!!.secondSwipeAction!!.second()
        alert("Log in", confirm = false)
        // Neither refused swipe changed the local item, so its vote is still 0 and it is not
        // favourited.
        assertEquals(0 to false, item(a, 101).run { voteStatus to checkIfFavorited })

        logIn("alice")
        refresh(a)
        // With the sessions cleared, the Upvote below brings up the login alert and the server
        // records no vote.
        st.sessions.clear() // the session ends on the server: HN answers its login page
        sheet(a, 101, "Upvote")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        alert("Log in", confirm = false)
        assertEquals(0, st.vote("alice", 101))
    }

    @Test
    fun voteStateAndAuthFromThePage() {
        // Preset server votes: 101 is upvoted, 202 is downvoted and 208 has none.
        st.votes["alice"] = hashMapOf(101 to 1, 202 to -1)
        logIn("alice")
        val a = launchFirstList()
        cell(a, 101)!!.inflatedView!!.performClick()
        val d = launchNext()
        idleUntil { rows(d).size > 2 }
        // Each item's auth comes from the item page and must equal what the server issues for this
        // user.
        listOf(101, 202, 208).forEach { assertEquals(st.auth("alice", it), item(d, it).auth) }
        assertEquals(1 to true, item(d, 101).run { voteStatus to canVote })   // #un_ "unvote"
        assertEquals(-1 to true, item(d, 202).run { voteStatus to canVote })  // #un_ "undown"
        assertEquals(0 to true, item(d, 208).run { voteStatus to canVote })

        // Past the time to undo, HN drops the #un_ link and leaves the arrows .nosee
        val page = URL(server.url() + "item?id=101").openConnection().apply { setRequestProperty("Cookie", hncookie) }
            .getInputStream().reader().readText().replace(Regex("<a id=\"un_\\d+\"[^>]*>[^<]*</a>"), "")
        // The edited page is passed to StubServer.failNext for "item" with status 200 before the
        // refresh.
        StubServer.failNext("item", 200, page)
        refresh(d)
        // Without the un_ link, 101 keeps voteStatus 1 but can no longer vote. 202 reads 0 and
        // cannot vote, so its sheet lists no vote or Undown action.
        assertEquals(1 to false, item(d, 101).run { voteStatus to canVote })
        assertEquals(0 to false, item(d, 202).run { voteStatus to canVote })
        assertFalse(sheet(d, 202).any { it.contains("vote") || it.contains("Undown") })
    }
}
