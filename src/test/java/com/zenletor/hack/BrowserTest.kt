/*
 * Robolectric tests cover the in-app browser: opening a link from a list, the more sheet's
 * actions, reader mode built from the page's HTML, and which WebView client events count as a
 * finished page. The helpers stand in for the WebView. pageLoads feeds start, commit and finish to
 * the client. pageHands answers the latest evaluateJavascript callback with the page as a JSON
 * string. The tests then check the reader WebView's loaded data, its base URL and the reader
 * button.
 */
package com.zenletor.hack

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BrowserTest : Host() {
    /**
     * Four repeated sentences make the article body long. The test contrasts it with a one-line
     * page.
     */
    private val text = (1..4).joinToString(" ") { "Part $it: B-trees keep nodes wide and shallow, so a lookup touches few pages." }
    /**
     * The nav's "Home" link must be left out of the reader page, while the h1 and paragraphs are
     * kept.
     */
    private val article = "<html><head><title>Why B-trees still win</title></head><body><nav><a href=\"/\">Home</a></nav><article>" +
        "<h1>Why B-trees still win</h1><p>$text</p><p><a href=\"/about\">About the author</a></p></article></body></html>"

    /**
     * Advances the main looper's clock by ms, running the tasks that fall due.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun web(a: GodActivity) = a.fragment.webView!!
    private fun client(a: GodActivity) = shadowOf(web(a)).webViewClient
    /**
     * The callback of the most recent evaluateJavascript call. A different object means a new
     * evaluation took place.
     */
    private fun script(a: GodActivity) = shadowOf(web(a)).lastEvaluatedJavascriptCallback
    /**
     * The last loadDataWithBaseURL on the reader WebView, holding its data and base URL.
     */
    private fun reader(a: GodActivity) = shadowOf(a.fragment.webViewReaderMode).lastLoadDataWithBaseURL

    private fun browser(url: String): GodActivity {
        val master = launch()
        idleUntil { rows(master).isNotEmpty() }
        // Opened from the master list's fragment, and launchNext returns the browser activity.
        openLinkInInternalBrowser(url, master.fragment)
        return launchNext()
    }

    /** The client's events for a page that loads without redirects. */
    private fun pageLoads(a: GodActivity) {
        val url = web(a).url
        client(a).run { onPageStarted(web(a), url, null); onPageCommitVisible(web(a), url); onPageFinished(web(a), url) }
        // The page's HTML is only asked for after the finish, so the wait is for that callback.
        idleUntil { script(a) != null }
    }

    /** What evaluateJavascript hands back: the page's HTML as a JSON string. */
    private fun pageHands(a: GodActivity, html: String, previous: Any? = null) {
        // previous lets a caller wait past a callback it already answered, so each answer goes to
        // a new evaluation.
        idleUntil { script(a) != null && script(a) !== previous }
        // Gson quotes and escapes the HTML the way evaluateJavascript returns a string result.
        script(a).onReceiveValue(Gson().toJson(html))
    }

    /** The more button's sheet, an earlier one closed first. */
    private fun sheet(a: GodActivity): List<Button> {
        later(250)
        // The clock moves 250 ms, then the more button is tapped; it is the last right bar button.
        a.fragment.rightBarButtons.let { it.getChildAt(it.childCount - 1) }.performClick()
        idleUntil { a.supportFragmentManager.findFragmentByTag("Action Sheet")?.view != null }
        val rv = a.supportFragmentManager.findFragmentByTag("Action Sheet")!!.requireView().findViewById<RecyclerView>(R.id.myRecyclerView)
        // Only the buttons currently laid out in the sheet are returned.
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it) as? Button }
    }

    @Test
    fun browserScreen() {
        val list = list(launchFirstList())
        // The first row with a visible favicon, whose article link must lie off the site's domain.
        val row = (0 until list.childCount).map(list::getChildAt).first { it.findViewById<View>(R.id.favicon)?.visibility == View.VISIBLE }
        val url = list.getChildViewHolder(row).let { (it.bindingAdapter as DetailAdapter).items[it.bindingAdapterPosition].articleLink!! }
        assertFalse(url.contains(domain))
        row.findViewById<View>(R.id.favicon).performClick()
        val a = launchNext()
        assertEquals(url, a.fragment.backButtonText.text.toString())
        assertEquals(url, shadowOf(web(a)).lastLoadedUrl)
        // Reader mode stays off until a page has been parsed.
        assertFalse(a.fragment.readerModeButton!!.isEnabled)
        val actions = sheet(a)
        assertEquals(listOf("Reload", "Copy link", "Share", "Open in browser app"), actions.map { it.text.toString() })
        // Index 1 is Copy link, which puts the URL on the clipboard.
        actions[1].performClick()
        assertEquals(url, RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // A new sheet is opened, and index 3, Open in browser app, starts an ACTION_VIEW intent
        // for the URL.
        sheet(a)[3].performClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, opened.action to opened.dataString)
    }

    @Test
    fun readerModeArticleVsShortPage() {
        val url = "https://alice.example.com/btrees"
        val a = browser(url)
        pageLoads(a)
        pageHands(a, article)
        val button = a.fragment.readerModeButton!!
        // The button turns on once the article HTML is handed back, and the URL comes first in
        // viewHistory.
        assertTrue(idleUntil { button.isEnabled })
        assertEquals(url, viewHistory.first())
        val page = reader(a).data
        // The reader page is its own HTML with the theme's background colour inlined in its style.
        assertTrue(page.startsWith("<html><head><meta charset=\"utf-8\"/><style>") && page.contains("background: ${themeHEX("background")}"))
        assertTrue(page.contains("<h1>Why B-trees still win</h1>") && page.contains(text) && !page.contains("Home"))
        button.performClick()
        assertEquals(View.VISIBLE, a.fragment.webViewReaderMode!!.visibility)
        val actions = sheet(a)
        assertEquals("Play as Audio", actions[0].text.toString())
        // Cleared so the check below sees only this action's speech.
        tts?.let { shadowOf(it).clearLastSpokenText() }
        actions[0].performClick()
        // A new speech engine reports that it is ready (the host's part), then speaks
        if (shadowOf(tts).lastSpokenText == null) shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(shadowOf(tts).lastSpokenText.contains(text))

        // A link tapped in the reader opens in the browser, reader off; a short page is parsed once more after a second, then left off
        val about = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://alice.example.com/about"); override fun isForMainFrame() = true; override fun isRedirect() = false
            override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = mapOf<String, String>() }
        // true means the reader took the link: it loads in the main WebView, the button turns off
        // and the reader is hidden.
        assertTrue(shadowOf(a.fragment.webViewReaderMode).webViewClient.shouldOverrideUrlLoading(a.fragment.webViewReaderMode, about))
        assertEquals("https://alice.example.com/about", shadowOf(web(a)).lastLoadedUrl)
        assertFalse(button.isEnabled)
        assertEquals(View.INVISIBLE, a.fragment.webViewReaderMode!!.visibility)
        // first is the earlier page's callback, so the new load's evaluation must be a different
        // object.
        val first = script(a)
        pageLoads(a)
        pageHands(a, "<p>Sign in to continue.</p>", first)
        val retry = script(a)
        // The short result brings one more evaluation, looked for in 100 ms steps.
        assertTrue(idleUntil { later(100); script(a) !== retry })
        pageHands(a, "<p>Sign in to continue.</p>", retry)
        val last = script(a)
        // Four 200 ms steps pass with no third evaluation: after the second short result parsing
        // stops and the button stays off.
        idleUntil(4) { later(200); false }
        assertSame(last, script(a))
        assertFalse(button.isEnabled)
    }

    @Test
    fun pageRules() {
        val a = browser("https://alice.example.com/btrees")
        val w = web(a)
        // Two tasks: the commit alone doesn't complete the page, the finish after it does
        client(a).run { onPageStarted(w, w.url, null); onPageCommitVisible(w, w.url) }
        idleUntil(1) { false }
        // The commit alone starts no evaluation.
        assertEquals(null, script(a))
        client(a).onPageFinished(w, w.url)
        assertTrue(idleUntil { script(a) != null })
        val done = script(a)

        // A link that redirects: counted afresh, and the finish of the load redirected from doesn't count
        val go = "https://alice.example.com/go"
        val next = "https://www.example.org/2024/post.html"
        client(a).doUpdateVisitedHistory(w, go, false)
        assertEquals(go, a.fragment.backButtonText.text.toString())
        client(a).onPageStarted(w, go, null)
        // The client takes the redirect over and loads next itself.
        assertTrue(client(a).shouldOverrideUrlLoading(w, next))
        assertEquals(next, shadowOf(w).lastLoadedUrl)
        client(a).run { onPageFinished(w, go); onPageStarted(w, next, null); onPageCommitVisible(w, next) }
        idleUntil(1) { false }
        // Neither the finish for go nor the commit for next starts an evaluation.
        assertSame(done, script(a))
        client(a).onPageFinished(w, next)
        pageHands(a, article, done)
        assertTrue(idleUntil { a.fragment.readerModeButton!!.isEnabled })
        // The reader's base URL is the page URL's protocol and host; relative links resolve against it
        assertEquals("https://www.example.org", reader(a).baseUrl)
        assertTrue(reader(a).data.contains("href=\"https://www.example.org/about\""))
    }

}
