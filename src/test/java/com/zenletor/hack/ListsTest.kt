/*
 * Drives the list screens against the StubServer and checks what they show: the first screen and
 * its pinned endpoint, parsing of each endpoint kind, paging, refreshing, clearing voted or read
 * posts, history, error alerts, parsing rules and blocking. Each test launches activities through
 * Host. It taps rows, action-sheet entries and alert buttons by polling for their views while the
 * main looper idles, then reads the parsed items from the fragment's item adapters. Server state,
 * preferences and the login globals are set before the screen that reads them is launched or
 * refreshed, so the order of steps in each test matters.
 */
package com.zenletor.hack

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.allViews
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

class ListsTest : Host() {
    /**
     * Each loaded page has its own adapter, so flattening them counts items added by scrolling as
     * well.
     */
    private fun items(a: GodActivity) = a.fragment.itemAdapters().flatMap { it.items }
    private fun ids(a: GodActivity) = items(a).map { it.hackerNewsItemId }
    /**
     * Returns the same activity once no fetch is running, so calls chain as loaded(launchNext()).
     */
    private fun loaded(a: GodActivity) = a.also { idleUntil { !it.fragment.isFetchingData } }
    /**
     * Pops the next started intent without launching it, to drop a screen the test won't follow or
     * to read its extras.
     */
    private fun skipNext() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Taps what [find] gives once it gives a view, calling [otherwise] till then. */
    private fun tap(what: String, otherwise: () -> Unit = {}, find: () -> View?) {
        var found: View? = null
        // find runs inside idleUntil's condition, so the looper idles between attempts; otherwise
        // can scroll to bring the view into being.
        idleUntil { found = find(); if (found == null) otherwise(); found != null }
        (found ?: throw AssertionError("no $what")).performClick()
    }

    /**
     * Every list child is cast to EmptyCell, matched on any text inside it, and the inflated view
     * inside it is returned; a position scrolls there first so that off-screen rows get laid out.
     */
    private fun row(a: GodActivity, text: String, position: Int? = null): View? {
        position?.let { list(a).scrollToPosition(it) }
        return (0 until list(a).childCount).map { list(a).getChildAt(it) as AsyncCellAdapter.EmptyCell }
            .firstOrNull { v -> texts(v).any { it.contains(text) } }?.inflatedView
    }

    private fun openEndpoint(master: GodActivity, title: String): GodActivity {
        // The first row is the login row, so an endpoint at index i sits at position i + 1; a
        // missing title gives -1 + 1 = 0, the top.
        tap(title) { row(master, title, endpoints.indexOfFirst { it.title == title } + 1) }
        return loaded(launchNext())
    }

    private fun sheet(a: GodActivity, action: String) {
        // A lambda, so each poll looks the sheet up again; the dialog may not exist yet on the
        // first try.
        val views = { (a.supportFragmentManager.findFragmentByTag("Action Sheet") as? DialogFragment)?.dialog?.window?.decorView?.allViews }
        // Each failed poll scrolls the sheet's list 100 px so that entries below its visible part
        // get laid out.
        tap(action, { views()?.filterIsInstance<RecyclerView>()?.firstOrNull()?.scrollBy(0, 100) }) {
            views()?.firstOrNull { it is TextView && it.text.toString() == action }
        }
        // Advancing the clock 400 ms lets work the tap posts with a delay run before the test
        // checks results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun more(a: GodActivity, action: String) {
        // The overflow button is taken to be the last ImageButton among the right bar buttons.
        a.fragment.rightBarButtons.allViews.filterIsInstance<ImageButton>().last().performClick()
        sheet(a, action)
    }

    /** Taps the alert's positive button; gives its message. */
    private fun alert(title: String): String {
        // Only a showing alert with this exact title counts, so an earlier alert left on screen
        // can't satisfy the tap.
        val dialog = { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title == title } }
        tap(title) { dialog()?.getButton(DialogInterface.BUTTON_POSITIVE) }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    private fun pullToRefresh(a: GodActivity) {
        // The listener set on the refresh view is read from SwipeRefreshLayout's private mListener
        // field by reflection and called directly, as a pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(a.fragment.refreshView) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        loaded(a)
    }

    @Test
    fun firstScreenOpensTheFirstOrPinnedEndpoint() {
        // With nothing pinned, the first screen shows login, Home, History and Chronological, and
        // opens Home itself.
        val master = launch()
        val first = listOf("Log In / Register", "Home", "History", "Chronological")
        idleUntil { rows(master).take(4) == first }
        assertEquals(first, rows(master).take(4))
        assertEquals("Home", launchNext().fragment.endpoint?.title)

        val ask = openEndpoint(master, "Ask HN")
        more(ask, "Pin this as launch screen")
        assertEquals("Pinned!", (ShadowToast.getLatestToast().view as TextView).text.toString())
        // The login globals are set before relaunching, so the first row becomes the username and
        // the pinned Ask HN is opened instead of Home.
        hncookie = server.login("alice", "alice-pw")
        hnusername = "alice"
        val again = launch()
        idleUntil { rows(again).isNotEmpty() }
        assertEquals("alice", rows(again).first())
        assertEquals("Ask HN", launchNext().fragment.endpoint?.title)
    }

    @Test
    fun eachKindOfEndpointParsesItsPage() {
        // Committed before launch, so the Ask HN titles are parsed with their prefix hidden.
        preferences.edit().putBoolean("hideAskHNPrefix", true).commit()
        val master = launch()
        idleUntil { rows(master).isNotEmpty() }
        // Drops the Home screen the first screen starts, so launchNext later gets the endpoint the
        // test opens.
        skipNext()
        // Blocking bob before any list loads means his posts must be filtered out while the pages
        // are parsed.
        doBlock("bob", master.fragment)

        val ask = openEndpoint(master, "Ask HN")
        assertTrue(items(ask).map { it.title }.contains("Who is hiring remote engineers?"))
        assertTrue(items(ask).none { it.title!!.startsWith("Ask HN") || it.author == "bob" })
        val comments = openEndpoint(master, "Best Comments")
        assertTrue(items(comments).isNotEmpty() && items(comments).all { it.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeThread && it.title != null })
        val jobs = openEndpoint(master, "Jobs")
        assertTrue(items(jobs).any { it.title!!.startsWith("Tinybase") } && items(jobs).all { it.checkIfSponseredPost() && it.points == null })

        // A from?site= link opens a new list titled by its domain; the other two links are checked
        // only through the endpoint JSON in the started intent.
        handleLink(hostName + "from?site=github.com", master.fragment)
        val site = loaded(launchNext())
        assertEquals("From: github.com", site.fragment.endpoint?.title)
        assertTrue(items(site).size > 1 && items(site).all { it.postDomain == "github.com" })
        for ((link, title) in listOf("front?day=2024-01-02" to "2024-01-02", "submitted?id=erin" to "Submissions: erin")) {
            handleLink(hostName + link, master.fragment)
            assertEquals(title, Gson().fromJson(skipNext().getStringExtra("endpoint"), Endpoint::class.java).title)
        }
    }

    @Test
    fun storyListPagesRefreshesAndClearsVoted() {
        // The server records bob's vote on item 101 before login, so Clear voted posts has an id
        // to remove.
        server.state().votes["bob"] = hashMapOf(101 to 1)
        hncookie = server.login("bob", "bob-pw")
        hnusername = "bob"
        val home = launchFirstList()
        // Row text joins each visible TextView with " · ", and one page parses to 30 items.
        assertEquals("1. · A 2 KB database that fits on a microcontroller · github.com • carol · 2h  > 11 ?412", rows(home)[1])
        assertEquals(30, items(home).size)

        // Scrolling to the last adapter position triggers loading page 2, seen as a request to
        // /news?p=2.
        list(home).scrollToPosition(list(home).adapter!!.itemCount - 1)
        idleUntil { items(home).size > 30 }
        assertTrue(server.requests().any { it.startsWith("GET /news?p=2") })

        list(home).scrollToPosition(0)
        // Requests are counted first so that only those made by the refresh are checked: exactly
        // one plain GET /news, and the list drops back to 30 items.
        val fetches = server.requests().size
        pullToRefresh(home)
        assertEquals(30, items(home).size)
        assertEquals("GET /news", server.requests().drop(fetches).single { it.startsWith("GET /news") })

        more(home, "Clear voted posts")
        // Clearing voted posts removes 101 but keeps 105; bob's own posts are expected to be gone
        // as well.
        assertFalse(ids(home).contains("101"))
        assertTrue(ids(home).contains("105"))
        assertTrue(items(home).none { it.author == "bob" })
        assertTrue(items(home).count { it.author == "erin" } > 1)
        doBlock("erin", home.fragment)
        // Blocking erin after the list has loaded still filters her posts from it once the looper
        // has run.
        assertTrue(idleUntil { items(home).none { it.author == "erin" } })
    }

    @Test
    fun openedStoriesGoToHistoryAndAreRemoved() {
        val home = launchFirstList()
        // Opening these two stories records items 101 and 105 as read and in history.
        for (title in listOf("A 2 KB database", "Breaking a smart lock")) {
            tap(title) { row(home, title) }
            loaded(launchNext())
        }
        more(home, "Clear read posts")
        assertFalse(ids(home).contains("101") || ids(home).contains("105"))
        // Clearing read posts takes the page from 30 to 28.
        assertEquals(28, items(home).size)

        val master = launch()
        skipNext()
        tap("History") { row(master, "History") }
        val history = loaded(launchNext())
        // History lists the most recently opened story first.
        assertEquals(listOf("105", "101"), ids(history))
        // The long click is retried until the row exists; it opens the action sheet with Remove
        // from history.
        idleUntil { row(history, "A 2 KB database")?.performLongClick() == true }
        sheet(history, "Remove from history")
        assertEquals(listOf("105"), ids(history))
        more(history, "Remove all history")
        // Remove all history asks for confirmation first; its positive button performs the
        // removal.
        alert("Remove all history?")
        loaded(history)
        assertEquals(listOf<String>(), ids(history))
        // With history emptied, refreshing Home shows both read stories again.
        pullToRefresh(home)
        assertEquals(30, items(home).size)
    }

    @Test
    fun errorPagesOfferRetry() {
        // Only the next news request answers with the error page, so the retry from the Possible
        // Error alert gets a full list.
        StubServer.failNext("news", 200, StubServer.SORRY)
        val master = launch()
        idleUntil { rows(master).isNotEmpty() }
        val home = loaded(launchNext())
        assertTrue(items(home).isEmpty())
        alert("Possible Error")
        assertEquals(30, items(loaded(home)).size)

        // Rate limiting lasts only for this refresh; its alert mentions anti-procrastination and
        // offers no retry, yet the list fills once the limit is lifted.
        server.setRateLimited(true)
        pullToRefresh(home)
        server.setRateLimited(false)
        assertTrue(alert("Get back to work!").let { it.contains("anti-procrastination") && !it.contains("retry") })
        assertEquals(30, items(loaded(home)).size)
    }

    @Test
    fun pageParsingRules() {
        // An item 150 days old shows as "5mo", while an older fixed timestamp shows as a calendar
        // date instead of a relative age.
        val now = System.currentTimeMillis() / 1000
        server.state().item(111).time = now - 150 * 86400
        server.state().item(116).time = 1704196800
        // A flag on item 105 is expected to appear in its itemTag.
        server.state().flags["bob"] = hashSetOf(105)
        // Opens the best endpoint directly as a DetailFragment from its JSON, skipping the first
        // screen.
        val best = loaded(launch(Intent(RuntimeEnvironment.getApplication(), GodActivity::class.java).putExtra("fragmentType", "DetailFragment")
            .putExtra("endpoint", Gson().toJson(endpoints.first { it.path == "best" }))))
        val byId = items(best).associateBy { it.hackerNewsItemId }
        assertEquals("5mo", byId["111"]!!.age)
        assertEquals("Jan 2, 2024", byId["116"]!!.age)
        with(byId["101"]!!) {
            assertEquals(listOf("2h", 412, 11, "carol", "github.com", "https://github.com/tinydb/tinydb", HackerNewsItemType.HackerNewsItemTypeLink),
                listOf(age, points, comments, author, postDomain, articleLink, hackerNewsItemType))
        }
        assertEquals(listOf(HackerNewsItemType.HackerNewsItemTypeSelfPost, null), byId["112"]!!.let { listOf(it.hackerNewsItemType, it.articleLink) })
        assertTrue(byId["105"]!!.itemTag!!.contains("[flagged]"))

        // Hiding flagged or dead posts drops 105 on refresh but keeps 127.
        preferences.edit().putBoolean("hideFlaggedDeadPosts", true).commit()
        pullToRefresh(best)
        assertFalse(ids(best).contains("105"))
        assertTrue(ids(best).contains("127"))
        // The second page is fetched after item 127 changes on the server, and ids must stay
        // unique across all loaded pages.
        server.state().item(127).score = 1
        list(best).scrollToPosition(list(best).adapter!!.itemCount - 1)
        idleUntil { best.fragment.itemAdapters().size > 1 }
        loaded(best)
        assertEquals(ids(best).size, ids(best).toSet().size)
        assertTrue(best.fragment.itemAdapters()[1].items.isNotEmpty())
    }

    @Test
    fun blockRules() {
        val fragment = DetailFragment()
        // shown reports whether addItemIfNotBlocked added the item to an empty list.
        fun shown(title: String, author: String?, domain: String?) = arrayListOf<HackerNewsItem>().also {
            addItemIfNotBlocked(it, HackerNewsItem("1").apply { this.title = title; this.author = author; postDomain = domain }, fragment)
        }.isNotEmpty()
        assertTrue(shown("Unix", "bob", "example.com"))
        preferences.edit().putString("blockList", Gson().toJson(listOf("unix", "bob", "example.com"))).commit()
        // Called after the list is stored, before any check relies on it.
        blockListRegexStuff()
        // Expected: the title matches regardless of case, "bobby" doesn't match "bob", a subdomain
        // of a blocked domain is hidden, but notexample.com is not.
        assertEquals(listOf(false, false, true, false, true), listOf(shown("The UNIX pipe", "erin", null), shown("A", "bob", null),
            shown("A", "bobby", null), shown("A", "erin", "blog.example.com"), shown("A", "erin", "notexample.com")))
    }
}
