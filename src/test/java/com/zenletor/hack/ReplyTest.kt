/*
 * Robolectric tests for the reply screen: replying to a story or a comment, submitting a link or a
 * text post, and editing one's own comment. Drafts are kept in the draft_text and draft_submission
 * preferences. Each test logs in by putting the test server's cookie into CookieManager and opens
 * a screen through launch, handleLink or the floating button. It then takes the reply screen from
 * launchNext once its form has turned into CustomInputEditText fields. Assertions read the POST
 * requests the server recorded, its stored items and the preferences.
 */
package com.zenletor.hack

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import androidx.core.view.allViews
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.StubServer

/** Reply, submit a link or text, edit one's own comment; drafts kept and restored. */
class ReplyTest : Host() {
    /**
     * The assertion makes a failed login stop the test here rather than at a later step.
     */
    private fun logIn() {
        CookieManager.getInstance().setCookie(hostName, server.login("alice", "alice-pw"))
        assertTrue(checkIfCookieWasCaught())
    }

    /** Idles the main looper with the clock running (debounced saves, the closing animation). */
    private fun waitFor(condition: () -> Boolean) =
        assertTrue(idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() })

    /**
     * Launches the main screen, opens the item from it with handleLink, and returns the discussion
     * once it has more than one row.
     */
    private fun discussion(id: Int): GodActivity {
        handleLink(hostName + "item?id=$id", launch().fragment)
        return launchNext().also { d -> idleUntil { rows(d).size > 1 } }
    }

    /**
     * Lists the fields in view order, so index 0 is the reply text, or the title on a submission
     * form.
     */
    private fun fields(a: GodActivity) = list(a).allViews.filterIsInstance<CustomInputEditText>().toList()
    private fun hints(a: GodActivity) = list(a).allViews.filterIsInstance<TextInputLayout>().map { it.hint.toString() }.toList()

    /** Opens the reply screen the app asked for and waits for the stand-in's form to become its fields. */
    private fun replyScreen(count: Int = 1): GodActivity = launchNext().also { r -> waitFor { fields(r).size == count } }

    /**
     * Taps send and then runs 250 ms of looper time. Callers still wait for the screen to finish
     * or for the controls to re-enable.
     */
    private fun send(a: GodActivity) { (a.fragment as ReplyFragment).sendButton!!.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }

    /**
     * The sheet is reached through the fragment's weakActionSheet reference once its dialog
     * exists, and its buttons are collected from the dialog window.
     */
    private fun sheet(f: GodFragment): List<Button> {
        waitFor { f.weakActionSheet?.get()?.dialog != null }
        return f.weakActionSheet!!.get()!!.dialog!!.window!!.decorView.allViews.filterIsInstance<Button>().toList()
    }

    private fun tap(f: GodFragment, title: String) = sheet(f).first { it.text == title }.performClick()
    /**
     * Page loads are GET requests, so only the POSTs sent by the form are counted here.
     */
    private fun posts() = server.requests().filter { it.startsWith("POST") }
    /**
     * The ago == 0 check keeps only items of age zero, such as the ones posted during a test.
     */
    private fun byAlice(parent: Int) = server.state().items.values.filter { it.by == "alice" && it.parent == parent && it.ago == 0 }

    @Test
    fun replyFromDiscussionPostsAndShowsComment() {
        logIn()
        val d = discussion(104)
        assertEquals(View.VISIBLE, d.fragment.fab!!.visibility)
        d.fragment.fab!!.performClick()
        val r = replyScreen()
        assertTrue(rows(r).any { it.contains("Ask HN: How do you keep notes across decades?") })
        // A reply form has a single field, hinted Reply.
        assertEquals(listOf("Reply"), hints(r))
        fields(r)[0].setText("Org mode, since 2009.")
        send(r)
        waitFor { r.isFinishing }
        assertEquals(listOf("Org mode, since 2009."), byAlice(104).map { it.text })
        // the form's hidden fields go back with the text
        val body = posts().single()
        // The body is also the assertion message, so a failure prints the whole request.
        assertTrue(body, body.startsWith("POST /comment ") && listOf("parent=104", "goto=item", "hmac=", "text=Org").all { body.contains(it) })
        // The discussion reloads and shows the new comment.
        waitFor { rows(d).any { it.contains("Org mode, since 2009.") } }
    }

    @Test
    fun emptyOrFailedReplyStaysOnScreen() {
        logIn()
        val d = discussion(104)
        d.fragment.fab!!.performClick()
        val r = replyScreen()
        val f = r.fragment as ReplyFragment
        // Sending with an empty field posts nothing.
        send(r)
        assertTrue(posts().isEmpty())
        fields(r)[0].setText("Lost?")
        // The next /comment request answers 500 with the body down. The screen then re-enables
        // input, shows send again, hides the spinner and keeps the typed text.
        StubServer.failNext("comment", 500, "down")
        send(r)
        waitFor { f.userInteractionEnabled && f.sendButton!!.visibility == View.VISIBLE }
        assertEquals(View.GONE, f.sendingSpinner!!.visibility)
        assertEquals("Lost?", fields(r)[0].text.toString())
        assertFalse(r.isFinishing)
        // HN's "Please slow down": the text is kept as a draft, the alert's button closes the screen
        StubServer.failNext("comment", 200, StubServer.SLOW_DOWN)
        send(r)
        // The alert message says the text was saved as a draft, and draft_text holds it.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.contains("saved as draft") } == true }
        assertTrue(f.userInteractionEnabled)
        assertEquals("Lost?", preferences.getString("draft_text", null))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { r.isFinishing }
        // Neither the failed send nor the slowed-down send created a comment.
        assertTrue(byAlice(104).isEmpty())
    }

    @Test
    fun submitLinkShowsInNewStories() {
        logIn()
        val m = launch()
        m.fragment.fab!!.performClick()
        // The floating button's sheet offers Link and Text. Other entries are ignored here.
        assertEquals(listOf("Link", "Text"), sheet(m.fragment).map { it.text.toString() }.filter { it == "Link" || it == "Text" })
        tap(m.fragment, "Link")
        val r = replyScreen(2)
        assertEquals(listOf("Title", "Link"), hints(r))
        // The prefix has 22 characters and is followed by 53 x characters, which makes 75, below
        // the limit found in titleLimitAndLinkCheckPostNothing.
        val title = "A 75-character title: " + "x".repeat(53)
        fields(r)[0].setText(title)
        fields(r)[1].setText("https://example.org/seventy-five")
        send(r)
        waitFor { r.isFinishing }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the submissions page it opens next
        assertTrue(server.state().items.values.any { it.title == title && it.url == "https://example.org/seventy-five" && it.by == "alice" })
        handleLink(hostName + "newest", m.fragment)
        val newest = launchNext()
        idleUntil { rows(newest).size > 1 }
        // The new submission appears on the newest page.
        assertTrue(rows(newest).joinToString().contains(title))
    }

    @Test
    fun titleLimitAndLinkCheckPostNothing() {
        logIn()
        val m = launch()
        // The serialized ReplyTypeLink acts as a link that opens the two-field link form.
        handleLink(ReplyType.ReplyTypeLink.gson(), m.fragment)
        val r = replyScreen(2)
        // The hint changes only past the limit. 71 characters leave it plain, while 83 gives -3,
        // which puts the limit at 80 (80 - 83 = -3).
        fields(r)[0].setText("y".repeat(71))
        assertEquals("Title", hints(r)[0])
        fields(r)[0].setText("y".repeat(83))
        assertEquals("Title (-3)", hints(r)[0])
        fields(r)[1].setText("https://example.org/")
        // A title that is too long, even with a valid link, blocks the send.
        send(r)
        fields(r)[0].setText("Fine title")
        fields(r)[1].setText("not a link")
        // A valid title with text that isn't a link is blocked too, so no POST is ever made.
        send(r)
        assertTrue(posts().isEmpty())
    }

    @Test
    fun editOwnComment() {
        logIn()
        val d = discussion(104)
        // menu:216 opens the action sheet of comment 216, which offers Edit and Reply.
        handleLink("menu:216", d.fragment)
        tap(d.fragment, "Edit")
        val r = replyScreen()
        assertEquals("Plain text files in git, one per topic.", fields(r)[0].text.toString())
        fields(r)[0].setText("Plain text files in git, one per year.")
        // Runs any delayed save before the draft check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNull(preferences.getString("draft_text", null)) // edits keep no draft
        send(r)
        waitFor { r.isFinishing }
        assertEquals("Plain text files in git, one per year.", server.state().item(216).text)
    }

    @Test
    fun replyDraftKeptRestoredAndRemoved() {
        logIn()
        val d = discussion(104)
        handleLink("menu:216", d.fragment)
        tap(d.fragment, "Reply")
        var r = replyScreen()
        fields(r)[0].setText("Which editor?")
        // waitFor advances the clock, so the delayed save stores the text. Emptying the field
        // removes the draft.
        waitFor { preferences.getString("draft_text", null) == "Which editor?" }
        fields(r)[0].setText("")
        waitFor { preferences.getString("draft_text", null) == null }
        fields(r)[0].setText("Which editor?")
        waitFor { preferences.getString("draft_text", null) != null }
        // Closing without sending keeps the draft, and the next reply to the same comment restores
        // it.
        r.finish()
        handleLink("menu:216", d.fragment)
        tap(d.fragment, "Reply")
        r = replyScreen()
        assertEquals("Which editor?", fields(r)[0].text.toString())
        send(r)
        waitFor { r.isFinishing }
        assertEquals(1, byAlice(216).size)
        // A successful send clears the draft.
        assertNull(preferences.getString("draft_text", null))
        waitFor { rows(d).any { it.contains("Which editor?") } }
        // The reply is placed directly under the comment it answers, one row below it.
        assertEquals(rows(d).indexOfFirst { it.contains("one per topic.") } + 1, rows(d).indexOfFirst { it.contains("Which editor?") })
    }

    @Test
    fun submissionDraftOfferedAndRemovedWhenSent() {
        logIn()
        val m = launch()
        handleLink(ReplyType.ReplyTypeText.gson(), m.fragment)
        var r = replyScreen(2)
        assertEquals(listOf("Title", "Text"), hints(r))
        fields(r)[0].setText("Ask HN: Tabs or spaces in 2025?")
        fields(r)[1].setText("Asking for a friend.")
        // Both fields are saved together in one preference string.
        waitFor { preferences.getString("draft_submission", null)?.contains("friend") == true }
        list(r).adapter!!.notifyDataSetChanged() // the rows rebind with what was typed
        waitFor { fields(r).map { it.text.toString() } == listOf("Ask HN: Tabs or spaces in 2025?", "Asking for a friend.") }
        r.finish()
        m.fragment.fab!!.performClick()
        // Once a submission draft exists, the floating button's sheet offers Draft: Text.
        tap(m.fragment, "Draft: Text")
        r = replyScreen(2)
        assertEquals(listOf("Ask HN: Tabs or spaces in 2025?", "Asking for a friend."), fields(r).map { it.text.toString() })
        send(r)
        waitFor { r.isFinishing }
        assertTrue(server.state().items.values.any { it.title == "Ask HN: Tabs or spaces in 2025?" && it.text == "Asking for a friend." })
        val body = posts().single() // the draft's keys are renamed to the form's fields
        assertTrue(body, body.startsWith("POST /r ") && listOf("fnid=", "title=Ask", "text=Asking").all { body.contains(it) } && !body.contains("submission_"))
        // Sending removes the submission draft.
        assertNull(preferences.getString("draft_submission", null))
    }
}
