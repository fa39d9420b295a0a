/*
 * Robolectric tests cover the discussion screen: the comment tree's order, indents and formatting,
 * and collapsing threads by tap, indent bar or swipe. They also cover jumping between top-level
 * comments, in-page search, the action sheet, links inside comments, routing by handleLink, paging
 * of long comment lists and splitting text for speech. Screens open from the first story list
 * through handleLink or a row tap, and launchNext returns the started activity. Most steps end
 * with settle so that posted scrolls and animations finish before the asserts.
 */
package com.zenletor.hack

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.Store

class DiscussionTest : Host() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * All items across the fragment's item adapters. top indexes this list with a list position,
     * which holds only while the item adapters make up the whole list.
     */
    private fun items(a: GodActivity) = a.fragment.itemAdapters().flatMap { it.items }
    /**
     * Moves the main looper's clock by ms, 300 by default, running what falls due.
     */
    private fun settle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Only DetailCell children count; other children are filtered out rather than cast.
     */
    private fun cells(a: GodActivity) = list(a).let { l -> (0 until l.childCount).map { l.getChildAt(it) }.filterIsInstance<DetailAdapter.DetailCell>() }
    /** The row of an item, once its cell (inflated in the background) is bound. */
    private fun cell(a: GodActivity, id: String) = idleUntil { cells(a).any { it.tag == id } }.let { cells(a).first { it.tag == id } }
    /** The item of the topmost row the list shows. */
    private fun top(a: GodActivity) = items(a)[(list(a).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()].hackerNewsItemId
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    /**
     * The text a span covers, from its start offset to its end offset.
     */
    private fun covered(t: Spanned, span: Any) = t.subSequence(t.getSpanStart(span), t.getSpanEnd(span)).toString()

    /** The story list, then the discussion that handleLink opens for an `item?id=` link. */
    private fun openStory(id: Int): GodActivity {
        // An id-only item link. The wait ends once fetching stops and more than two rows show.
        handleLink("item?id=$id", launchFirstList().fragment)
        return launchNext().also { d -> idleUntil { !d.fragment.isFetchingData && rows(d).size > 2 } }
    }

    /** Taps an action of the open action sheet, scrolling the sheet to it. */
    private fun tapAction(a: GodActivity, title: String) {
        // A lambda, so each read looks the sheet's view up again.
        val sheet = { a.supportFragmentManager.findFragmentByTag("Action Sheet")?.view }
        idleUntil { sheet() != null }
        val rv = sheet()!!.findViewById<RecyclerView>(R.id.myRecyclerView)
        val actions = (rv.adapter as ConcatAdapter).adapters.filterIsInstance<ActionSheetAdapter>().single()
        // This assumes the action adapter comes last in the ConcatAdapter. With 12 items of which
        // 9 are actions, action index 4 sits at 12 - 9 + 4 = 7.
        rv.scrollToPosition(rv.adapter!!.itemCount - actions.itemCount + actions.actions.indexOfFirst { it.title == title })
        // settle(0) runs what is due now, so the button scrolled to is laid out before the search.
        settle(0)
        (0 until rv.childCount).map { rv.getChildAt(it) }.filterIsInstance<Button>().first { it.text == title }.performClick()
        // The default settle puts the click's result in place before the caller checks it: a
        // clipboard entry, an intent or a dialog.
        settle()
    }

    /**
     * Every event has down and event time 0. The coordinates are in the view's own space.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))

    /** Taps the link of a text view as a finger would, at the middle of its first character. */
    private fun tapLink(tv: TextView, url: String) {
        // The start offset of the first URLSpan with this URL; first() throws when none matches.
        val start = (tv.text as Spanned).let { t -> t.getSpanStart(t.getSpans(0, t.length, URLSpan::class.java).first { it.url == url }) }
        val line = tv.layout.getLineForOffset(start)
        // 2 px into the character, so the touch lands inside it rather than on its left edge.
        val x = tv.totalPaddingLeft + tv.layout.getPrimaryHorizontal(start) + 2
        // The vertical middle of that line, with the top padding added.
        val y = tv.totalPaddingTop + (tv.layout.getLineTop(line) + tv.layout.getLineBottom(line)) / 2f
        // A down and an up at the same point, with no move between them.
        touch(tv, MotionEvent.ACTION_DOWN, x, y); touch(tv, MotionEvent.ACTION_UP, x, y)
        settle(0)
    }

    @Test
    fun discussionShowsStoryAndCommentTree() {
        cell(launchFirstList(), "101").inflatedView!!.performClick()
        val d = launchNext()
        idleUntil { !d.fragment.isFetchingData && rows(d).size > 2 }
        val all = items(d)
        assertEquals("101", d.fragment.discussionItemId)
        // Display order is the story, then each comment after its parent.
        assertEquals(listOf("101", "201", "202", "203", "204", "205", "206", "207", "208", "209", "210", "211"), all.map { it.hackerNewsItemId })
        // Depth 0 holds the story and 201, 208 and 211. topParentItemId names each comment's
        // top-level comment, so 202 to 207 all point at 201, and it is null for the story.
        assertEquals(listOf(0, 0, 1, 2, 3, 4, 1, 2, 0, 1, 2, 0), all.map { it.indent })
        assertEquals(listOf(null, "201", "201", "201", "201", "201", "201", "201", "208", "208", "208", "211"), all.map { it.topParentItemId })
        assertTrue(rows(d)[0].startsWith("A 2 KB database that fits on a microcontroller · github.com • carol"))
        // comments' HTML: italics, links and code blocks
        val byId = all.associateBy { it.hackerNewsItemId }
        val italic = byId["201"]!!.commentText!!
        // getSpans(0, 99) reaches past the end of these short comments, and each must hold exactly
        // one span of the type.
        assertEquals("write amplification", covered(italic, italic.getSpans(0, 99, StyleSpan::class.java).single()))
        assertEquals("https://github.com/tinydb/tinydb/pull/42", byId["202"]!!.commentText!!.getSpans(0, 99, URLSpan::class.java).single().url)
        val code = byId["204"]!!.commentText!!
        // trimEnd drops whitespace the code block leaves after the line.
        assertEquals("  tinydb_open(&db, FLUSH_MS(100));", covered(code, code.getSpans(0, 99, TypefaceSpan::class.java).single()).trimEnd())
        // indentation by depth with the depth's colour, the OP's name marked, the new user highlighted
        assertEquals((indentMargin * 2).toInt(), cell(d, "203").indent!!.paddingLeft)
        // Comment 203 at depth 2 takes indentColors[1].
        assertEquals(indentColors[1], byId["203"]!!.indentColor)
        assertEquals(View.GONE, cell(d, "201").indent!!.visibility)
        // 202 shows its byline in the middle colour, the marked one, while 201 keeps the
        // placeholder colour.
        assertEquals(theme("middle"), cell(d, "202").domainAndAuthor!!.currentTextColor)
        assertEquals(theme("placeholder"), cell(d, "201").domainAndAuthor!!.currentTextColor)
        assertEquals(theme("newuser"), byId["209"]!!.domainAndAuthorColor)
        // a self post shows its text
        handleLink("item?id=110", d.fragment)
        val self = launchNext()
        idleUntil { !self.fragment.isFetchingData && rows(self).isNotEmpty() }
        assertTrue(rows(self)[0], rows(self)[0].contains("Over the winter I built one from spare parts."))
    }

    @Test
    fun collapseAndExpandSubtree() {
        val d = openStory(101)
        cell(d, "201").inflatedView!!.performClick()
        settle()
        // Tapping top-level comment 201 hides its six replies, 202 to 207, and one row then ends
        // in +7.
        assertEquals(listOf("202", "203", "204", "205", "206", "207"), items(d).filter { it.isHidden }.map { it.hackerNewsItemId })
        assertTrue(rows(d).contains("alice · +7"))
        cell(d, "201").inflatedView!!.performClick()
        settle()
        assertTrue(items(d).none { it.isHidden })
        // tapping a reply's indent bar collapses its whole top-level thread
        cell(d, "203").indent!!.performClick()
        settle()
        assertTrue(items(d).first { it.hackerNewsItemId == "201" }.isCollapsed)
        // Tapping 201 again expands it before the swipe is tried.
        cell(d, "201").inflatedView!!.performClick()
        settle()
        // with the setting on, swiping a comment left collapses it
        preferences.edit().putBoolean("swipeLeftToCollapseComment", true).commit()
        list(d).adapter!!.notifyDataSetChanged()
        settle()
        val rv = list(d)
        val y = cell(d, "202").let { it.top + it.height / 2f }
        // The drag starts 20 px from the right edge and moves left 120 dp in three steps.
        val x = rv.width - 20f
        touch(rv, MotionEvent.ACTION_DOWN, x, y)
        // each frame of the drag draws the list, which is where the swipe's distance is read (120dp here)
        listOf(20, 50, 120).forEach { touch(rv, MotionEvent.ACTION_MOVE, x - it.dp2px, y); rv.draw(Canvas(Bitmap.createBitmap(rv.width, rv.height, Bitmap.Config.ARGB_8888))) }
        touch(rv, MotionEvent.ACTION_UP, x - 120.dp2px, y)
        // One second lets the swipe's release animation finish.
        settle(1000)
        // Swiping 202, at depth 1, hides only its subtree: 203 to 205 at depths 2 to 4. 206 is
        // back at depth 1 and stays shown.
        assertEquals(listOf("203", "204", "205"), items(d).filter { it.isHidden }.map { it.hackerNewsItemId })
    }

    @Test
    fun nextAndPreviousTopLevelComment() {
        val d = openStory(101)
        val button = d.fragment.nextPrevButton!!
        assertEquals(View.VISIBLE, button.visibility)
        // Each tap scrolls, and the helper returns the item now topmost in the list.
        fun next() = button.performClick().also { settle() }.let { top(d) }
        assertEquals("201", next())
        // A long click goes back to the story at the top.
        button.performLongClick(); settle()
        assertEquals("101", top(d))
        // The top-level comments are 201, 208 and 211, so two taps from the top reach 201 and then
        // 208.
        assertEquals(listOf("201", "208"), listOf(next(), next()))
    }

    @Test
    fun searchInComments() {
        val d = openStory(101)
        val f = d.fragment
        fun label() = f.searchCountLabel.text.toString()
        (0 until f.rightBarButtons.childCount).map { f.rightBarButtons.getChildAt(it) }[1].performClick()
        assertEquals("Search in comments...", f.searchBar.hint.toString())
        f.searchBar.setText("batch")
        settle()
        // Three comments contain "batch", and the label shows the count before any step.
        assertEquals("3 results", label())
        assertEquals(listOf("202", "203", "204"), f.searchMatchedIds)
        val hit = items(d).first { it.hackerNewsItemId == "203" }.commentText!!
        // The match is marked with a background span over the word alone.
        assertEquals("batch", covered(hit, hit.getSpans(0, 99, BackgroundColorSpan::class.java).single()))
        f.nextSearch.performClick(); settle()
        assertEquals("1/3", label())
        f.nextSearch.performClick(); settle()
        assertEquals("2/3", label())
        // At 2/3 the top row is 203, the second match.
        assertEquals("203", top(d))
        f.prevSearch.performClick(); settle()
        f.prevSearch.performClick(); settle()
        // Two steps back from 2/3 give 1/3 and then wrap to 3/3.
        assertEquals("3/3", label())
        f.searchBar.setText("batch .") // a word of only a period matches nothing
        settle()
        // The extra word adds no filter, so the count stays at 3 results.
        assertEquals("3 results", label())
    }

    @Test
    fun actionSheetCopyShareAndSpeak() {
        val d = openStory(101)
        cell(d, "201").inflatedView!!.performLongClick()
        tapAction(d, "Copy Comment Text")
        // Copying gives the comment's plain text, without its markup.
        assertEquals("I tried this on an ESP32. The write amplification is worse than the README says.", clip())
        cell(d, "101").inflatedView!!.performLongClick()
        tapAction(d, "Copy Title Text")
        assertEquals("A 2 KB database that fits on a microcontroller", clip())
        cell(d, "101").inflatedView!!.performLongClick()
        tapAction(d, "Share Article Link")
        val share = started()!!
        // Share goes through a chooser, and the inner intent carries the article link as its text.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("https://github.com/tinydb/tinydb", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        cell(d, "202").inflatedView!!.performLongClick()
        tapAction(d, "Share as image")
        val image = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is shared as a content URI from the app's file provider, backed by a file in
        // cache/images.
        assertEquals("com.zenletor.hack.fileprovider", image.authority)
        val file = File(File(app.cacheDir, "images"), image.lastPathSegment!!)
        // Bytes 1 to 3 of a PNG file spell "PNG", which shows an actual image was written.
        assertTrue(file.name.endsWith(".png") && file.readBytes().copyOfRange(1, 4).decodeToString() == "PNG")
        // spoken counts earlier speech, so only what this action adds is compared.
        val spoken = tts?.let { shadowOf(it).spokenTextList.size } ?: 0
        cell(d, "201").inflatedView!!.performLongClick()
        tapAction(d, "Play Comment as Audio")
        // the engine answers that it is ready
        if (shadowOf(tts).spokenTextList.size == spoken) shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("I tried this on an ESP32. The write amplification is worse than the README says."), shadowOf(tts).spokenTextList.drop(spoken))
        // closed by back or a tap outside, the sheet goes as well
        cell(d, "201").inflatedView!!.performLongClick()
        idleUntil { d.fragment.weakActionSheet?.get()?.dialog?.isShowing == true }
        // cancel() stands in for back or a tap outside, and the sheet fragment must be gone
        // afterwards.
        d.fragment.weakActionSheet!!.get()!!.dialog!!.cancel(); settle()
        assertNull(d.supportFragmentManager.findFragmentByTag("Action Sheet"))
    }

    @Test
    fun linksInCommentsOpenWebViewOrAppScreens() {
        val d = openStory(101)
        // Each web screen is a started activity whose fragmentType is WebFragment, with a url
        // extra.
        fun web() = started()!!.let { assertEquals("WebFragment", it.getStringExtra("fragmentType")); it.getStringExtra("url") }
        cell(d, "101").inflatedView!!.performClick()
        // Tapping the story row opens its article.
        assertEquals("https://github.com/tinydb/tinydb", web())
        // Scrolled so that 210 is laid out before its links are tapped.
        list(d).scrollToPosition(10); settle()
        tapLink(cell(d, "210").subtitle!!, "https://fuzzing.example.org/intro")
        assertEquals("https://fuzzing.example.org/intro", web())
        // The user link in the byline opens the user screen instead of the web view.
        tapLink(cell(d, "210").domainAndAuthor!!, hostName + "user?id=erin")
        assertEquals("UserFragment", started()!!.getStringExtra("fragmentType"))
    }

    @Test
    fun handleLinkRoutes() {
        val d = openStory(101)
        val f = d.fragment
        // With force true, an HN link goes to the web view rather than its screen, as the
        // item?id=208 case shows.
        fun route(link: String, force: Boolean = false) = handleLink(link, f, force).let { started() }
        fun endpoint(i: Intent?) = Gson().fromJson(i!!.getStringExtra("endpoint"), Endpoint::class.java)
        // A relative item link becomes hostName + "item?id=208" in the endpoint.
        route("item?id=208").let { assertEquals("DetailFragment", it!!.getStringExtra("fragmentType")); assertEquals(hostName + "item?id=208", endpoint(it).path) }
        assertEquals("UserFragment", route(hostName + "user?id=bob")!!.getStringExtra("fragmentType"))
        assertEquals("LeaderFragment", route(hostName + "leaders")!!.getStringExtra("fragmentType"))
        // The bare host maps to the news endpoint.
        assertEquals(hostName + "news", endpoint(route(hostName)).path)
        assertEquals("WebFragment", route(hostName + "item?id=208", true)!!.getStringExtra("fragmentType"))
        // A PDF link leaves the app through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, route("https://example.org/paper.pdf")!!.action)
        // An empty id starts nothing.
        assertNull(route("item?id="))
        // a reply link opens the reply screen for the item, reporting back to this page
        val reply = route(ReplyType.ReplyTypeReply.gson() + ":" + f.itemWithId("208")!!.gson())!!
        assertEquals("ReplyFragment", reply.getStringExtra("fragmentType"))
        assertEquals(ReplyType.ReplyTypeReply, reply.getSerializableExtra("replyType"))
        assertEquals("208", Gson().fromJson(reply.getStringExtra("item"), HackerNewsItem::class.java).hackerNewsItemId)
        assertEquals(f.uniqueUUID + "_reply_added", reply.getStringExtra("itemAddNotification"))
        // action links: the menu opens the item's sheet
        route("menu:208")
        tapAction(d, "Copy HN Link")
        assertEquals(hostName + "item?id=208", clip())
    }

    @Test
    fun commentPagesArriveInBatchesOf20() {
        (1..60).forEach { k ->
            server.state().items[300 + k] = Store.Item().apply { id = 300 + k; parent = 145; by = "bob"; type = "comment"; score = 100 - k; time = System.currentTimeMillis() / 1000; text = "Comment $k" }
        }
        val d = openStory(145)
        // Records the size of each non-empty insert into the adapter.
        val inserted = mutableListOf<Int>()
        d.fragment.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { if (itemCount > 0) inserted.add(itemCount) }
        })
        cell(d, "145").inflatedView!!.performLongClick()
        tapAction(d, "Refresh")
        idleUntil { !d.fragment.isFetchingData && items(d).size > 1 }
        // The refresh inserts 20 items, then 41: 61 in all, the story and its 60 comments, held in
        // one item adapter.
        assertEquals(listOf(20, 41), inserted)
        // Ids 301 to 360 in order, which is also descending score.
        assertEquals(listOf("145") + (301..360).map { "$it" }, items(d).map { it.hackerNewsItemId })
        assertEquals(1, d.fragment.itemAdapters().size)
    }

    @Test
    fun brokenSplitsTextForSpeechAtSpaces() {
        val limit = TextToSpeech.getMaxSpeechInputLength()
        // Each word is 4 characters plus a space, so limit / 4 words make about 1.25 × limit
        // characters and need at least two chunks.
        val words = (1..limit / 4).joinToString(" ") { "w%03d".format(it % 1000) }
        val chunks = words.broken()
        assertTrue(chunks.size > 1 && chunks.all { it.length <= limit && !it.startsWith(" ") && !it.endsWith(" ") })
        // Cuts fall at spaces, which are dropped, so joining the chunks with single spaces gives
        // the text back.
        assertEquals(words, chunks.joinToString(" "))
        assertEquals(listOf("short text"), "short text".broken())
        val long = "x".repeat(limit + 10)
        // A word longer than the limit stays whole rather than being cut.
        assertEquals(listOf(long, "tail"), "$long tail".broken())
    }
}
