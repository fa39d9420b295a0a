/*
 * Robolectric tests for reply notifications. A push message handed to PushNotificationsService
 * becomes a file under notificationsPath, a bell count that appears after a debounce, a system
 * notification and a row in the notifications list. Each test first sets notificationsCount to
 * zero. Most tests start from proAliceOn, which stores the developer and notificationsForReplies
 * preferences, logs in through the test server and launches the main screen. The main looper only
 * moves when later or idleUntil runs it, so every debounce fires at a time the test chooses.
 */
package com.zenletor.hack

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class NotificationsTest : Host() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Base push date in epoch milliseconds. Each file is named by its date, and push takes the
     * item id from date % 1000, so a push at day + 2 writes a file named by that number with id 2.
     */
    private val day = 1700000000000L

    /** The host delivering a reply to alice's comment 201 as a push message. */
    private fun push(date: Long, by: String, text: String) {
        // The JSON is built by string templating, so text and by must not contain quotes or
        // backslashes. The parent chain 201 and 101 is what later opens that comment and its
        // story.
        val item = """{"id":"${date % 1000}","parent":"201","parentparent":"101","date":"$date","parentText":"I tried this on an ESP32.","text":"$text","by":"$by"}"""
        // A fresh service is set up for each call and gets a RemoteMessage whose data bundle holds
        // the JSON under the key item.
        Robolectric.setupService(PushNotificationsService::class.java).onMessageReceived(RemoteMessage(Bundle().apply { putString("item", item) }))
    }

    /** alice logged in, with Pro (the stored flag as parsePurchase writes it) and the setting on. */
    private fun proAliceOn(): GodActivity {
        // bellAlerts shows the buy alert until developer holds the app's package name. commit
        // writes synchronously, so the screen launched next already sees both values.
        preferences.edit().putString("developer", app.packageName).putBoolean("notificationsForReplies", true).commit()
        // The bell needs both the server cookie and the username: bellAlerts shows the Log in
        // alert until both are set.
        hncookie = server.login("alice", "alice-pw"); hnusername = "alice"
        // Waiting for rows means later taps land on a screen that has been laid out.
        return launch().also { m -> idleUntil { rows(m).isNotEmpty() } }
    }

    /**
     * Runs every main-looper task that falls due within ms of clock time. The tests use it to step
     * across the 2 s debounce in measured parts.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * A hidden label reads as the empty string, so "" means no unread count is shown.
     */
    private fun label(a: GodActivity) = a.fragment.notificationCountLabel!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    /**
     * The bell is the first ImageButton that shares a parent with the count label.
     */
    private fun bell(a: GodActivity) = (a.fragment.notificationCountLabel!!.parent as ViewGroup).let { g -> (0 until g.childCount).map(g::getChildAt).first { it is ImageButton } }
    private fun more(a: GodActivity) = a.fragment.rightBarButtons.let { it.getChildAt(it.childCount - 1) }
    /**
     * Only EmptyCell children with an inflated view are kept, in on-screen order, so an index
     * refers to a visible row.
     */
    private fun cells(a: GodActivity) = list(a).let { l -> (0 until l.childCount).mapNotNull { (l.getChildAt(it) as? AsyncCellAdapter.EmptyCell)?.inflatedView } }
    /**
     * A selected cell is an unread notification. After Mark all as read, markReadAndRemove sees
     * every entry turn false.
     */
    private fun unread(a: GodActivity) = cells(a).map { it.isSelected }
    /**
     * All names have the same number of digits, so sorting them puts the oldest first. A read file
     * sorts just before the next date, for example "$day.read" before "${day + 1}". A missing
     * directory gives an empty list.
     */
    private fun files() = File(notificationsPath(app)).list()?.sorted() ?: listOf()
    private fun alertTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    /** The first row the pick takes, scrolling down until one shows. */
    private fun <T : Any> find(rv: RecyclerView, pick: (View) -> T?): T = (0 until 40).firstNotNullOf { i ->
        if (i > 0) { rv.scrollBy(0, 200); later(20) }
        (0 until rv.childCount).firstNotNullOfOrNull { pick(rv.getChildAt(it)) } }

    /** Taps the action with this title in the sheet the tap shows. */
    private fun sheetAction(a: GodActivity, title: String, tap: () -> Unit) {
        tap()
        // The sheet's view exists only after its fragment transaction has run on the looper, so
        // the test waits for it before searching.
        idleUntil { a.supportFragmentManager.findFragmentByTag("Action Sheet")?.view != null }
        val rv = a.supportFragmentManager.findFragmentByTag("Action Sheet")!!.requireView().findViewById<RecyclerView>(R.id.myRecyclerView)
        // The actions are Buttons inside the sheet's RecyclerView, so find may have to scroll to
        // reach the title.
        find(rv) { (it as? Button)?.takeIf { b -> b.text == title } }.performClick()
        later(250) // the sheet closes
    }

    /**
     * Runs before each test so that counts from one test don't carry into the next.
     */
    @Before
    fun freshProcess() {
        notificationsCount = 0 // as in a new process
    }

    @Test
    fun pushedMessageToList() {
        val master = proAliceOn()
        // Granted so that the service may post system notifications, which the test reads back
        // from NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push(day, "bob", "Which flash chip?")
        push(day + 60000, "carol", "Author here.")
        assertEquals(listOf("$day", "${day + 60000}"), files())
        // The broadcast updates the bell after its 2 s debounce
        later(1500)
        // At 1.5 s the debounce hasn't fired, so the label is still hidden. At 2.1 s in total it
        // counts both pushes.
        assertEquals("", label(master))
        later(600)
        assertEquals("2", label(master))
        // The notification text has the form "Reply by <by>:\n<text>", and its title quotes
        // parentText from the push.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.first { it.extras.getCharSequence("android.text").toString() == "Reply by carol:\nAuthor here." }
        assertEquals("On: I tried this on an ESP32.", shown.extras.getString("android.title"))
        // The content intent's saved Intent targets the click handler activity, and building that
        // activity starts the item screen picked up by launchNext.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(PushNotificationClickHandlerActivity::class.java.name, tap.component!!.className)
        Robolectric.buildActivity(PushNotificationClickHandlerActivity::class.java, tap).setup()
        val item = launchNext()
        assertTrue(idleUntil { rows(item).any { it.contains("I tried this on an ESP32. The write amplification") } })

        bell(master).performClick()
        val list = launchNext()
        idleUntil { rows(list).size == 2 }
        // Each row's second " · " field is the reply text, and the newer push comes first.
        assertEquals(listOf("Author here.", "Which flash chip?"), rows(list).map { it.split(" · ")[1] })
        assertEquals(listOf(true, true), unread(list))
    }

    @Test
    fun markReadAndRemove() {
        val master = proAliceOn()
        // The three pushes are 1 ms apart and the list shows them newest first, so cell 2 is the
        // push at day.
        listOf("bob", "carol", "erin").forEachIndexed { i, by -> push(day + i, by, "Reply $i") }
        later(2100)
        bell(master).performClick()
        val list = launchNext()
        assertTrue(idleUntil { rows(list).size == 3 })
        // Opening the oldest marks it read and opens the comment replied to; opening it again changes nothing
        repeat(2) { cells(list)[2].performClick() }
        // The endpoint extra is an Endpoint serialized with Gson, and its path links to comment
        // 201, the comment that was replied to, not to the reply.
        assertEquals("201".toPostLink(), Gson().fromJson(shadowOf(app).nextStartedActivity.getStringExtra("endpoint"), Endpoint::class.java).path)
        // Reading renames the file with a .read suffix. The second open leaves the files
        // unchanged, so the label stays at 2.
        assertEquals(listOf("$day.read", "${day + 1}", "${day + 2}"), files())
        assertEquals("2", label(list))
        // Removing a read one leaves the unread count; removing an unread one lowers it
        sheetAction(list, "Remove notification") { cells(list)[2].performLongClick() }
        assertTrue(idleUntil { rows(list).size == 2 })
        // The removed notification was already read, so both remaining rows are still unread.
        assertEquals("2", label(list))
        // Cell 1 is now the unread push at day + 1. Removing it deletes its file, and the count
        // drops to 1.
        sheetAction(list, "Remove notification") { cells(list)[1].performLongClick() }
        assertTrue(idleUntil { rows(list).size == 1 })
        assertEquals(listOf("${day + 2}") to "1", files() to label(list))
        sheetAction(list, "Mark all as read") { more(list).performClick() }
        // Marking all as read renames every remaining file and hides the label.
        assertTrue(idleUntil { unread(list) == listOf(false) })
        assertEquals(listOf("${day + 2}.read") to "", files() to label(list))
        sheetAction(list, "Remove all notifications") { more(list).performClick() }
        // Remove all asks for confirmation first, and only the positive button deletes the rows
        // and files.
        assertEquals("Remove all notifications?", alertTitle())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { rows(list).isEmpty() })
        assertEquals(listOf<String>(), files())
    }

    @Test
    fun enableDisableRequests() {
        val master = proAliceOn()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        sheetAction(master, "Settings") { more(master).performClick() }
        val settings = launchNext()
        // The enable branch (taken where Play services are present): permission, channel, token, "notify"
        checkIfNotificationPermissionCheckNeeded()
        // The server stores the token for the user with an android: prefix, and it matches the
        // notificationsToken preference.
        assertTrue(idleUntil { server.state().notifyTokens["alice"] != null })
        val token = preferences.getString("notificationsToken", null)
        assertEquals("android:$token", server.state().notifyTokens["alice"])
        // The switch: off sends "unnotify"; on again, with no Play services here, takes the disable branch too
        val switch = find(list(settings)) { v -> v.takeIf { texts(it).any { t -> t.startsWith("Notifications for replies") } } }.findViewById<CompoundButton>(R.id.mySwitch)
        assertTrue(switch.isChecked)
        // The switch is turned off and then on again. The 300 ms lets the click handler store the
        // setting before it is read.
        for (on in listOf(false, true)) {
            switch.performClick()
            later(300)
            assertEquals(on, setting("notificationsForReplies"))
        }
        // The same token is sent to unnotify twice, once when the switch is turned off and once by
        // the disable branch when it is turned on again.
        assertTrue(idleUntil { server.requests().count { it.startsWith("POST /unnotify repliesto=alice&notificationtoken=android%3A$token") } == 2 })
        assertFalse(server.state().notifyTokens.containsKey("alice"))
        // A new token reaches the server only while the setting is on
        preferences.edit().putBoolean("notificationsForReplies", false).commit()
        // With the setting off, the new token is never sent, and the check below finds no request
        // that contains it.
        Robolectric.setupService(PushNotificationsService::class.java).onNewToken("off-token")
        preferences.edit().putBoolean("notificationsForReplies", true).commit()
        // With the setting on, onNewToken registers the token, replacing the earlier one on the
        // server.
        Robolectric.setupService(PushNotificationsService::class.java).onNewToken("on-token")
        assertTrue(idleUntil { server.state().notifyTokens["alice"] == "android:on-token" })
        assertFalse(server.requests().any { it.contains("off-token") })

        // The item sheet of alice's own comment
        handleLink(hostName + "item?id=101", master.fragment)
        val item = launchNext()
        idleUntil { rows(item).size > 2 }
        // This is a lambda, so the row is looked up again after each sheet closes, because
        // RecyclerView may rebind its children.
        val own = { list(item).let { l -> (0 until l.childCount).map(l::getChildAt).first { texts(it).joinToString().contains("ESP32. The write") } } }
        for (on in listOf(true, false)) {
            // The sheet shows the action that matches the current state, so the loop enables
            // notifications first and then disables them.
            sheetAction(item, if (on) "Enable notifications" else "Disable notifications") { (own() as AsyncCellAdapter.EmptyCell).inflatedView!!.performLongClick() }
            assertTrue(idleUntil { server.state().itemNotifications["201"] == on })
        }
        assertTrue(server.requests().contains("POST /disablenotifications itemid=201"))
    }

    @Test
    fun bellAlerts() {
        // This test starts with no developer preference, no login and the setting off. Each tap of
        // the bell stops at the next gate: purchase, then login, then the setting.
        val master = launch().also { idleUntil { rows(it).isNotEmpty() } }
        shadowOf(app).clearNextStartedActivities()
        bell(master).performClick()
        assertEquals(buyMessagePrefix, alertTitle())
        preferences.edit().putString("developer", app.packageName).commit()
        bell(master).performClick()
        assertEquals("Log in", alertTitle())
        hncookie = server.login("alice", "alice-pw"); hnusername = "alice"
        bell(master).performClick()
        assertEquals("Notifications are turned off.", alertTitle())
        // None of the three alerts started an activity.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun filePruning() {
        proAliceOn()
        (0..100).forEach { push(day + it, "bob", "Reply $it") }
        // 101 pushes with distinct dates leave exactly 100 files. The oldest, at day, is dropped
        // and the newest is kept.
        assertEquals(100, files().size)
        assertFalse(files().contains("$day"))
        assertEquals("${day + 100}", files().last())
        later(2100)
        // After the debounce, the count matches the number of files kept.
        assertEquals(100, notificationsCount)
    }
}
