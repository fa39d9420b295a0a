/*
 * Robolectric tests for the search and chronological list screens, run against the test server's
 * search API and /front pages. Tests open a screen from the main list, through the search button
 * or a row found by openRow, then pick options in action sheets and alerts. They compare the
 * URL-decoded requests the server recorded with what DetailFragment's item adapters hold and show.
 * Search filters are written into the search bar as @ and # tokens. The chronological list pages
 * back one period per request: by day through /front, or by week, month or year through
 * numericFilters on created_at_i.
 */
package com.zenletor.hack

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.core.view.allViews
import androidx.fragment.app.DialogFragment
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** Algolia search with filters, chronological lists, specific link/user/site/date. */
class SearchTest : Host() {
    /**
     * The shadow application gives access to nextStartedActivity and clearNextStartedActivities.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    private fun frag(a: GodActivity) = a.fragment as DetailFragment
    /**
     * Requests are URL-decoded before matching, so tests can look for plain text such as
     * tags=comment or created_at_i>=.
     */
    private fun reqs(part: String) = server.requests().map { URLDecoder.decode(it, "UTF-8") }.filter { it.contains(part) }
    /**
     * Counts as loaded only when no fetch is running, at least one adapter exists and there is
     * more than one row.
     */
    private fun loaded(a: GodActivity) = idleUntil { !frag(a).isFetchingData && frag(a).itemAdapters().isNotEmpty() && rows(a).size > 1 }
    private fun items(a: GodActivity) = frag(a).itemAdapters().flatMap { it.items }
    /**
     * Converts epoch seconds to a UTC date, the form in which /front days are requested and
     * compared.
     */
    private fun utcDay(t: Long) = Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC).toLocalDate()
    private fun secs(c: Calendar) = c.timeInMillis / 1000
    /**
     * clear() empties every field before set, so the result is midnight local time. The month is
     * zero-based, so cal(y, 2, 1) is the first day of the third month.
     */
    private fun cal(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(y, m, d) }

    /**
     * Clearing the started activities means nextStartedActivity only sees activities the test
     * starts afterwards.
     */
    private fun master(): GodActivity = launch().also { m -> idleUntil { rows(m).isNotEmpty() }; app.clearNextStartedActivities() }

    private fun searchPage(text: String): GodActivity {
        // The first right bar button opens search, and setting the new screen's search bar text
        // starts the query.
        master().fragment.rightBarButtons.getChildAt(0).performClick()
        return launchNext().also { frag(it).searchBar.setText(text) }
    }

    /** Taps the action sheet's entry starting with title and lets the sheet close; only looks at it when selected is given. */
    private fun tap(a: GodActivity, title: String, selected: Boolean? = null) {
        // Waits until the sheet holds buttons, not just until its view exists.
        idleUntil { a.supportFragmentManager.findFragmentByTag("Action Sheet")?.view?.allViews?.any { it is Button } == true }
        val sheet = a.supportFragmentManager.findFragmentByTag("Action Sheet") as DialogFragment
        // Matching by prefix finds entries that carry a trailing check mark by their plain title.
        val b = sheet.requireView().allViews.filterIsInstance<Button>().first { it.text.startsWith(title) }
        // When selected is given, nothing is tapped: the sheet is dismissed and the button's
        // selected state is asserted, with the title as the assertion message.
        if (selected != null) sheet.dismissAllowingStateLoss().also { assertEquals(title, selected, b.isSelected) } else b.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    private fun openRow(m: GodActivity, title: String) {
        val l = list(m)
        // The endpoints index is offset by one for the list's first row, so the wanted row gets
        // laid out.
        l.scrollToPosition(1 + endpoints.indexOfFirst { it.title == title })
        // The wanted row is the one whose only text is the title. The click goes to its first
        // descendant that has a click listener.
        idleUntil { (0 until l.childCount).any { texts(l.getChildAt(it)) == listOf(title) } }
        (0 until l.childCount).map { l.getChildAt(it) }.first { texts(it) == listOf(title) }.allViews.first { it.hasOnClickListeners() }.performClick()
    }

    /** Opens a "Specific ..." row, types the text into its alert and taps GO. */
    private fun ask(m: GodActivity, title: String, text: String) {
        openRow(m, title)
        val d: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(title, shadowOf(d).title)
        d.window!!.decorView.allViews.filterIsInstance<EditText>().first().setText(text)
        d.getButton(BUTTON_POSITIVE).performClick()
        // idle() runs the work that is already queued without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun searchWithFilterAndNextPage() {
        val a = searchPage("a")
        loaded(a)
        // The first request asks for page 0 with no tags.
        assertEquals(listOf("/api/v1/search?query=a&page=0"), reqs("/api/v1/").map { it.substringAfter(' ') })
        assertTrue(rows(a)[1].startsWith("1. · The bug that took down a stock exchange · secweek.example • erin"))

        frag(a).searchOptions.performClick()
        tap(a, "Comments only")
        // Comments only appends #comment to the bar text, which sends a new query with
        // tags=comment.
        assertEquals("a #comment", frag(a).searchBar.text.toString())
        idleUntil { reqs("tags=comment&page=0").isNotEmpty() }
        loaded(a)
        // top comment for "a" by points, shown under its story's title
        assertTrue(rows(a).toString(), rows(a)[1].startsWith("Post-mortem of a week-long outage · The retry storm is the real lesson here. · alice"))
        // Scrolling to the last item loads page 1 into a second adapter.
        list(a).scrollToPosition(list(a).adapter!!.itemCount - 1)
        idleUntil { reqs("tags=comment&page=1").isNotEmpty() && !frag(a).isFetchingData && frag(a).itemAdapters().size > 1 }
        val ids = items(a).map { it.hackerNewsItemId }
        // Across both pages there are 29 distinct ids. Each is a Thread item: in
        // searchAnswersParsedAndErrorsOfferRetry, a comment hit with a story_ tag is parsed as a
        // Thread.
        assertEquals(29, ids.size)
        assertEquals(ids.size, ids.toSet().size)
        assertTrue(items(a).all { it.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeThread })
    }

    @Test
    fun filterSheetBuildsTheQuery() {
        val a = searchPage("lock")
        val f = frag(a)
        // Each filter edits the bar text. Sort by time adds @date once, and tapping it again
        // leaves the text as it is. Stories only adds #story, Show HN only replaces it with
        // #show_hn, and the user filter writes #story,author_ and waits for a name.
        for ((filter, text) in listOf("Sort by time" to "lock @date", "Stories only" to "lock @date #story",
                "Show HN only" to "lock @date #show_hn", "Sort by time" to "lock @date #show_hn",
                "Story by a particular user" to "lock @date #story,author_")) {
            f.searchOptions.performClick()
            tap(a, filter)
            assertEquals(filter, text, f.searchBar.text.toString())
        }
        // Appending the name completes the tag, and the query goes to search_by_date with
        // tags=story,author_erin.
        f.searchBar.append("erin")
        idleUntil { reqs("author_erin").isNotEmpty() }
        loaded(a)
        assertEquals("/api/v1/search_by_date?query=lock&tags=story,author_erin&page=0", reqs("author_erin&page=0").single().substringAfter(' '))
        assertEquals(listOf("Breaking a smart lock with a magnet"), items(a).map { it.title })
        // Requests sent while Show HN was set also used search_by_date with tags=show_hn.
        assertTrue(reqs("show_hn").all { it.contains("search_by_date?query=lock&tags=show_hn&") })
    }

    @Test
    fun searchAnswersParsedAndErrorsOfferRetry() {
        // The queued answers are used in order: the first search gets a 500, and the retry gets
        // the body below.
        StubServer.failNext("api/v1/search", 500, "down")
        // The six hits are a linked story, a self post, a comment with a story tag, a comment with
        // null fields, a hit without objectID and a hit without _tags. Parsing drops the last two.
        StubServer.failNext("api/v1/search", 200, """{"hits":[
            {"objectID":"901","_tags":["story","author_x"],"title":"Linked","url":"https://www.example.org/a","author":"x","points":5,"num_comments":2,"created_at_i":1700000000},
            {"objectID":"902","_tags":["story"],"title":"Self","story_text":"Body"},
            {"objectID":"903","_tags":["comment","story_901"],"story_title":"Linked","comment_text":"A reply","parent_id":901,"story_id":901,"author":"y"},
            {"objectID":"904","_tags":["comment"],"comment_text":"Orphan","author":null,"points":null},
            {"_tags":["story"],"title":"No id"}, {"objectID":"906","title":"No tags"}]}""")
        val a = searchPage("x")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Couldn't load this page", shadowOf(alert).title)
        assertEquals("The server answered with status 500.", shadowOf(alert).message)
        alert.getButton(BUTTON_POSITIVE).performClick()
        loaded(a)
        val got = frag(a).itemAdapters()[0].items.associateBy { it.hackerNewsItemId }
        // associateBy keeps the order of the answer, so the keys also show that hits 901 to 904
        // are kept in sequence.
        assertEquals(listOf("901", "902", "903", "904"), got.keys.toList())
        assertEquals(listOf(HackerNewsItemType.HackerNewsItemTypeLink, HackerNewsItemType.HackerNewsItemTypeSelfPost,
            HackerNewsItemType.HackerNewsItemTypeThread, HackerNewsItemType.HackerNewsItemTypeComment), got.values.map { it.hackerNewsItemType })
        got.getValue("901").run { assertEquals(listOf("example.org", 5, 2, "x"), listOf(postDomain, points, comments, author)) }
        got.getValue("902").run { assertEquals(listOf(null, "Body"), listOf(articleLink, commentTextUnformatted)) }
        // Hit 903 takes story_title as its title, and parent_id and story_id as its parent and
        // post ids.
        got.getValue("903").run { assertEquals(listOf("Linked", "901", "901"), listOf(title, parentId, parentPostId)) }
        got.getValue("904").run { assertEquals(listOf(null, null, null), listOf(author, points, title)) }
        // A thread row shows the story title, the comment text and the author.
        assertTrue(idleUntil { rows(a).any { it.startsWith("Linked · A reply · y") } })
    }

    @Test
    fun chronologicalDailyThenWeekly() {
        // Seed times placed so that the app's today (its own date, a UTC day for the stand-in) holds stories, until 20:00
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The base time is 20:00 UTC on the app's today. Each seed item is placed ago minutes
        // before it, so an item with ago 90 lands at 18:30.
        val base = LocalDate.parse(today).atStartOfDay(ZoneOffset.UTC).toEpochSecond() + 20 * 3600
        val st = server.state().items.values.onEach { it.time = base - it.ago * 60L }
        // Returns the title of the highest-scoring story whose time satisfies keep. The !! fails
        // if no story does.
        fun top(keep: (Long) -> Boolean) = st.filter { it.type == "story" && keep(it.time) }.maxByOrNull { it.score }!!.title
        val m = master()
        openRow(m, "Chronological")
        val a = launchNext()
        loaded(a)
        val header = SimpleDateFormat("MMMM d", Locale.US)
        // The first request is /front for today, in yyyy-MM-dd form.
        assertEquals("GET /front?day=$today", reqs("/front")[0])
        assertEquals(header.format(Date()), rows(a)[0])
        assertTrue(rows(a)[1].startsWith("1. · " + top { utcDay(it).toString() == today }))
        // Scrolling to the end asks /front for the day before, shown under its own header in a
        // second adapter.
        list(a).scrollToPosition(list(a).adapter!!.itemCount - 1)
        val yesterday = LocalDate.parse(today).minusDays(1)
        idleUntil { reqs("/front").size > 1 && !frag(a).isFetchingData }
        assertEquals("GET /front?day=$yesterday", reqs("/front")[1])
        assertEquals(header.format(Calendar.getInstance().apply { add(Calendar.DATE, -1) }.time), frag(a).itemAdapters()[1].sectionHeaderTitle)
        assertTrue(items(a).any { it.title == top { utcDay(it) == yesterday } })

        var seen = -1 // the list stops paging once it fills the screen
        // Waits until the request count is unchanged between two checks and no fetch is running.
        idleUntil { (reqs("/front").size == seen && !frag(a).isFetchingData).also { seen = reqs("/front").size } }
        val more = a.fragment.rightBarButtons.let { it.getChildAt(it.childCount - 1) }
        more.performClick()
        // The Daily entry must be selected. The tap only inspects it and dismisses the sheet.
        tap(a, "Daily \u2713", true)
        more.performClick()
        tap(a, "Weekly")
        // The expected week starts at local midnight on the locale's first day of the week, on or
        // before today, and lasts 7 days. For example, if today is Wednesday and weeks start on
        // Sunday, the loop steps back three days.
        val start = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        while (start.get(Calendar.DAY_OF_WEEK) != start.firstDayOfWeek) start.add(Calendar.DATE, -1)
        val end = (start.clone() as Calendar).apply { add(Calendar.DATE, 7) }
        idleUntil { reqs("numericFilters").isNotEmpty() }
        loaded(a)
        // Times are in seconds over a half-open range, so a story exactly at end belongs to the
        // next week.
        assertEquals("GET /api/v1/search?tags=story&numericFilters=created_at_i>=${secs(start)},created_at_i<${secs(end)}", reqs("numericFilters")[0])
        // The header names the first and last day, which is why end is moved back one day.
        assertEquals(header.format(start.time) + " - " + header.format((end.clone() as Calendar).apply { add(Calendar.DATE, -1) }.time), rows(a)[0])
        assertTrue(rows(a)[1].startsWith("1. · " + top { it >= secs(start) && it < secs(end) }))
        more.performClick()
        tap(a, "Weekly \u2713", true)
        // Scrolling down asks for the week before: the old start becomes the new end, and start
        // moves back 7 days.
        list(a).scrollToPosition(list(a).adapter!!.itemCount - 1)
        idleUntil { reqs("numericFilters").size > 1 }
        end.timeInMillis = start.timeInMillis
        start.add(Calendar.DATE, -7)
        assertTrue(server.requests().toString(), reqs("numericFilters")[1].endsWith("created_at_i>=${secs(start)},created_at_i<${secs(end)}"))
    }

    @Test
    fun chronoDateStepsBackOnePeriodPerPage() {
        // One story each in March and February 2024 and in June 2023, the rest long before
        server.state().items.values.forEach { it.time = secs(cal(2010, 0, 1)) }
        mapOf(101 to cal(2024, 2, 15), 102 to cal(2024, 1, 15), 103 to cal(2023, 5, 1)).forEach { (id, c) -> server.state().item(id).time = secs(c) }
        // Stored before launch, so the chronological screen opens in monthly periods.
        preferences.edit().putString("chronoPeriod", "monthly").commit()
        openRow(master(), "Chronological")
        val a = launchNext()
        val f = frag(a)
        idleUntil { !f.isFetchingData && f.itemAdapters().isNotEmpty() }
        // The list's end reached (fetchPosts) at the given date; the short list goes on paging until an empty page
        fun pages(date: Calendar, vararg range: Calendar): List<String?> {
            idleUntil { !f.isFetchingData }
            // The count of earlier numericFilters requests, so that only this call's requests are
            // compared.
            val before = reqs("numericFilters").size
            // Setting chronoDate and then calling fetchPosts acts as reaching the end of the list
            // at that date.
            f.chronoDate = date
            fetchPosts(f)
            // n boundaries give n - 1 periods, and each period makes its own request.
            idleUntil { reqs("numericFilters").size == before + range.size - 1 && !f.isFetchingData }
            // zipWithNext pairs each boundary with the next, older one: the first range runs from
            // range[1] up to, but not including, range[0].
            assertEquals(range.toList().zipWithNext { from, to -> "created_at_i>=${secs(to)},created_at_i<${secs(from)}" },
                reqs("numericFilters").drop(before).map { it.substringAfter("numericFilters=") })
            // Returns the headers of the adapters this call added. The empty period that ends the
            // paging has a null header.
            return f.itemAdapters().takeLast(range.size - 1).map { it.sectionHeaderTitle }
        }
        assertEquals(listOf("March, 2024", "February, 2024", null), pages(cal(2024, 2, 31), cal(2024, 3, 1), cal(2024, 2, 1), cal(2024, 1, 1), cal(2024, 0, 1)))
        // Monthly steps from day 31 clamp to 29 in the leap-year second month and stay at 29.
        // Three steps back from cal(2024, 2, 31) therefore give cal(2023, 11, 29).
        assertEquals(cal(2023, 11, 29).timeInMillis, f.chronoDate.timeInMillis)
        a.fragment.rightBarButtons.let { it.getChildAt(it.childCount - 1) }.performClick()
        tap(a, "Yearly")
        assertEquals(listOf("2024", "2023", null), pages(cal(2024, 1, 29), cal(2025, 0, 1), cal(2024, 0, 1), cal(2023, 0, 1), cal(2022, 0, 1)))
        // Yearly steps from cal(2024, 1, 29) clamp to day 28 in years without that day, and three
        // steps give cal(2021, 1, 28).
        assertEquals(cal(2021, 1, 28).timeInMillis, f.chronoDate.timeInMillis)
    }

    @Test
    fun specificEntriesOpenTheirPages() {
        val m = master()
        ask(m, "Specific User", "bob")
        val user = launchNext()
        idleUntil { rows(user).isNotEmpty() }
        // The user page's first row starts with the name followed by a number.
        assertTrue(rows(user)[0].startsWith("bob · 42"))
        ask(m, "Specific Site", "https://rfcview.dev/")
        val site = launchNext()
        loaded(site)
        assertEquals(listOf("Show HN: A terminal UI for reading RFCs"), items(site).map { it.title })
        ask(m, "Specific Link", "https://news.ycombinator.com/item?id=104")
        val link = launchNext()
        loaded(link)
        assertTrue(rows(link)[0].startsWith("Ask HN: How do you keep notes across decades?"))

        val story = server.state().item(127)
        // The picker uses zero-based months, hence monthValue - 1. The chosen day is the UTC day
        // of story 127, which the front page for that day lists first.
        val day = utcDay(story.time)
        openRow(m, "Specific Date")
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val front = launchNext()
        loaded(front)
        assertEquals("GET /front?day=$day", reqs("/front?day=").single())
        assertTrue(rows(front)[1].startsWith("1. · " + story.title))
    }

    @Test
    fun emptyOrUnknownSpecificEntries() {
        val m = master()
        // Empty and blank input start nothing.
        ask(m, "Specific User", "")
        ask(m, "Specific Link", " ")
        assertNull(app.nextStartedActivity)
        ask(m, "Specific Link", "not a link")
        // Text that isn't an item link is passed on unchanged as an ACTION_VIEW intent.
        app.nextStartedActivity.run { assertEquals(Intent.ACTION_VIEW to "not a link", action to dataString) }
        ask(m, "Specific User", "nobody")
        val user = launchNext()
        // An unknown user still opens the user screen, which shows an error alert and no rows.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Couldn't load user" }
        assertEquals("No such user.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(rows(user).isEmpty())
    }
}
