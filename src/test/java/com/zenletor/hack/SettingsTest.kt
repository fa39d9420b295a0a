/*
 * Robolectric tests that drive the settings screen and nearby features through real views and
 * check what lands in preferences and on screen. Each test launches the first activity, opens the
 * action sheet and then Settings, and clicks rows, switches, colour pickers and sheet buttons.
 * While unpaid, a pro setting raises the buy alert and stores nothing. pro() writes the preference
 * the paid state is read from, so the same click then goes through. keep/restore snapshot the
 * shared endpoint list and reset the global theme override, billing client and observers around
 * every test, so no test sees another's changes.
 */
package com.zenletor.hack

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Color.parseColor
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.*
import androidx.core.view.allViews
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.material.slider.Slider
import java.time.Duration
import nl.dionsegijn.konfetti.KonfettiView
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// A tall screen lays out every settings row at once (no scrolling).
@Config(qualifiers = "w360dp-h8000dp")
class SettingsTest : Host() {
    /**
     * Each endpoint paired with its enabled flag, in list order, taken before the test. restore
     * writes each pair back at its index, which undoes both the reorder in endpointListEdit and
     * any toggles. loadEndpointsOrderAndUnknownPaths also compares its size with the reloaded
     * list.
     */
    private lateinit var order: List<Pair<Endpoint, Boolean>>
    /**
     * The first launched activity, kept apart from the settings activity that settings() returns.
     * themeChange checks its background, and switchStoresItsKeyAndRunsItsStep reads its Home row.
     */
    private lateinit var master: GodActivity

    // endpoints, the theme override, the billing client and the observers outlive a test: put them back
    @Before fun keep() { order = endpoints.map { it to it.enabled }; clean() }
    @After fun restore() { order.forEachIndexed { i, (e, on) -> endpoints[i] = e; e.enabled = on }; clean() }
    private fun clean() {
        // -1 means no long-press override, the value themeChange expects once the override is
        // cleared.
        overriddenTheme = -1
        billingClient?.endConnection(); billingClient = null
        notificationCenterObjects.clear()
    }

    /**
     * Uses commit rather than apply, so the write is done before the test reads or relies on it.
     * Booleans and Ints keep their types; anything else is stored as its string form, such as the
     * endpoints JSON in the last test.
     */
    private fun put(vararg kv: Pair<String, Any>) = preferences.edit().apply {
        kv.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else if (v is Int) putInt(k, v) else putString(k, "$v") } }.commit()
    private fun pro() = put("developer" to MyApplication.appContext.packageName) // as parsePurchase stores it
    /**
     * Advances the main looper's clock by ms, running every task that falls due. The switch
     * transitions in themeChange need 600.
     */
    private fun tick(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun alertTitle() = shadowOf(alert()).title.toString()
    /**
     * Assumes the latest toast has a TextView as its view; any other view fails the cast.
     */
    private fun toast() = (ShadowToast.getLatestToast().view as TextView).text
    /**
     * Returns the first shown TextView, Buttons included, whose text starts with the prefix, or
     * null if there is none. So "Send feedback" matches "Send feedback v45.0_45:FREE". The cast is
     * unchecked, so a wrong T only fails where the result is used.
     */
    private fun <T : View> find(root: View, text: String): T? =
        root.allViews.firstOrNull { it is TextView && it.isShown && it.text.toString().startsWith(text) } as T?
    private fun text(a: GodActivity, text: String) = find<TextView>(list(a), text)!!

    /**
     * The sheet is looked up by tag on every poll because it may not be attached or laid out yet.
     * It waits until the button is present, then returns it.
     */
    private fun sheetButton(a: GodActivity, text: String): Button {
        val sheet = { (a.supportFragmentManager.findFragmentByTag("Action Sheet") as? ActionSheetDialogFragment)?.dialog?.window?.decorView }
        idleUntil { sheet()?.let { find<Button>(it, text) } != null }
        return find(sheet()!!, text)!!
    }

    /**
     * Climbs from the matched text up to the list's direct child, that is the whole row. Clicks
     * then hit the row, and findViewById reaches its switch or picker. It only ends if the text
     * lies inside the list.
     */
    private fun rowView(a: GodActivity, title: String): View {
        idleUntil { find<View>(list(a), title) != null }
        var v: View = find(list(a), title)!!
        while (v.parent != list(a)) v = v.parent as View
        return v
    }

    private fun switchOf(a: GodActivity, title: String) = rowView(a, title).findViewById<CustomSwitch>(R.id.mySwitch)
    /**
     * Assumes the root background is a plain ColorDrawable; any other drawable fails the cast.
     */
    private fun bg(a: GodActivity) = (a.fragment.rootLayout.background as ColorDrawable).color
    /**
     * The last ImageButton among the right bar buttons is the one these tests click to open the
     * action sheet.
     */
    private fun more(a: GodActivity) = a.fragment.rightBarButtons.allViews.filterIsInstance<ImageButton>().last().performClick()

    private fun first(): GodActivity {
        master = launch()
        idleUntil { rows(master).isNotEmpty() }
        // Takes the start request made at launch off the queue, so later reads of
        // nextStartedActivity, as in feedbackReviewAndCache, see only the intents their own clicks
        // produce.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity // the endpoint that opens first
        return master
    }

    private fun settings(): GodActivity {
        more(first())
        sheetButton(master, "Settings").performClick()
        // Waits for more than 70 bound rows. The 8000dp tall screen lets every row be laid out at
        // once.
        return launchNext().also { s -> idleUntil { rows(s).size > 70 } }
    }

    @Test
    fun switchStoresItsKeyAndRunsItsStep() {
        val s = settings()
        val help = { (rowView(master, "Home") as MasterCell).helpButton!!.visibility }
        assertEquals(View.VISIBLE, help())
        val sw = switchOf(s, "Show info button in endpoint list")
        sw.performClick(); tick()
        // While unpaid, the click is undone: the switch stays checked, the buy alert opens, and
        // the key is never written.
        assertTrue("unpaid: flipped back", sw.isChecked)
        assertEquals(buyMessagePrefix, alertTitle())
        assertFalse(preferences.contains("showInfoButtonOnEndpointList"))

        pro()
        sw.performClick(); list(s).adapter!!.notifyDataSetChanged(); tick() // the rows rebind before the write
        assertFalse(setting("showInfoButtonOnEndpointList"))
        // The master list's Home row hides its help button, which shows that the setting reaches
        // the other activity.
        assertTrue(idleUntil { help() == View.GONE })
    }

    @Test
    fun themeChange() {
        val s = settings()
        val picker = { title: String -> rowView(s, title).findViewById<RecyclerView>(R.id.colorPicker) }
        // Child 3 of the dark background picker. Once paid, the same click stores index 3, which
        // gives the background #0d1117.
        picker("Dark theme background color").getChildAt(3).performClick()
        assertEquals(buyMessagePrefix, alertTitle())
        assertFalse(preferences.contains("darkThemeBGColor"))
        alert().dismiss()

        pro()
        // Counted before any theme switch, so the last assert can check that the views added
        // during each switch are gone again.
        val layers = s.fragment.rootLayout.childCount
        assertEquals(parseColor("#FFFFFF"), bg(s))
        // Dark mode stays disabled while the system setting decides. Turning that off enables it.
        assertFalse(switchOf(s, "Dark mode").isEnabled)
        switchOf(s, "Use system dark mode setting").performClick(); tick(600)
        assertFalse(setting("useSystemDarkModeSetting"))
        idleUntil { switchOf(s, "Dark mode").isEnabled }
        switchOf(s, "Dark mode").performClick(); tick(600)
        assertTrue(isDarkMode)
        assertEquals(parseColor("#000000"), bg(s))
        assertEquals(parseColor("#000000"), bg(master))

        picker("Dark theme background color").getChildAt(3).performClick(); tick()
        assertEquals(3, currentDarkThemeBGColor())
        assertEquals(parseColor("#0d1117"), bg(s))
        picker("Theme color").getChildAt(2).performClick(); tick()
        assertEquals(2, currentTheme())
        assertEquals(parseColor(MyApplication.darkThemeColors[2][2]), s.fragment.backButtonText.currentTextColor)

        // The long press sets the override to 0 and the background turns white, though dark mode
        // is still on. Flipping Dark mode then clears the override back to -1 and leaves light
        // mode.
        s.fragment.toolbar.performLongClick(); tick(600)
        assertEquals(0, overriddenTheme)
        assertEquals(parseColor("#FFFFFF"), bg(s))
        switchOf(s, "Dark mode").performClick(); tick(600)
        assertEquals(-1, overriddenTheme)
        assertFalse(isDarkMode)
        // Lets the last switch's transition finish before the layers are counted.
        tick(600)
        assertEquals("each switch's snapshot is gone", layers, s.fragment.rootLayout.childCount)
    }

    @Test
    fun fontChoice() {
        pro()
        val s = settings()
        assertEquals(Typeface.DEFAULT, text(s, "Send feedback").typeface)
        rowView(s, "Title font").performClick()
        sheetButton(s, "Open Sans").performClick(); tick()
        assertEquals("opensans", titleFontName())
        assertTrue(sheetButton(s, "Open Sans").isSelected)
        assertTrue(idleUntil { text(s, "Send feedback").typeface != Typeface.DEFAULT })

        rowView(s, "Subtitle font").performClick()
        sheetButton(s, "Lora").performClick(); tick()
        // Choosing a subtitle font leaves the title font as it was.
        assertEquals("lora", subtitleFontName())
        assertEquals("opensans", titleFontName())
    }

    @Test
    fun sizeSlider() {
        pro()
        val s = settings()
        rowView(s, "Font sizing & spacing").performClick()
        // The Reset button's grandparent is the row holding the "Story title" label and its
        // slider.
        val row = sheetButton(s, "Reset").parent.parent as View
        assertEquals("Story title", row.findViewById<TextView>(R.id.textView).text)
        val slider = row.findViewById<Slider>(R.id.slider)
        assertEquals(16f, slider.value)
        val (t, w) = SystemClock.uptimeMillis() to slider.width.toFloat()
        // Actions 0, 2 and 1 are ACTION_DOWN, ACTION_MOVE and ACTION_UP. Releasing at width - 1
        // takes the slider from its default 16 to its top value, 30.
        for ((action, x) in listOf(0 to w / 2, 2 to w - 1, 1 to w - 1)) // down, move, up: a drag to the end
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, slider.height / 2f, 0))
        tick()
        assertEquals(30f, preferences.getFloat("titlefontsize", 0f))
        assertTrue(idleUntil { text(s, "Send feedback").textSize == 30f })
        // Reset puts the title size back to 16.
        sheetButton(s, "Reset").performClick(); tick()
        assertEquals(16f, sizeStyle("titlefontsize"))
    }

    @Test
    fun endpointListEdit() {
        more(first())
        sheetButton(master, "Edit this endpoint list").performClick(); tick()
        val f = master.fragment
        assertTrue(f.isEditing)
        val rv = list(master)
        val history = rowView(master, "History") as MasterCell
        idleUntil { history.mySwitch?.visibility == View.VISIBLE }
        // Turns History off, so it is gone from the list once editing ends.
        history.mySwitch!!.performClick()
        // a drag is ItemTouchHelper's gesture: run its callback as the drag would
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(f.itemTouchHelper) as ItemTouchHelper.Callback
        val trending = rv.getChildViewHolder(rowView(master, "Trending"))
        // Moves Trending onto Chronological's place. clearView then ends the drag as a release
        // would, and the final check expects Trending just before Chronological.
        callback.onMove(rv, trending, rv.getChildViewHolder(rowView(master, "Chronological")))
        callback.clearView(rv, trending)
        // The first hidden right bar button ends edit mode, as the next assert shows.
        f.hiddenRightBarButtons.allViews.filterIsInstance<ImageButton>().first().performClick(); tick()
        assertFalse(f.isEditing)
        assertTrue(idleUntil { rows(master).let { "History" !in it && it.indexOf("Trending") + 1 == it.indexOf("Chronological") } })
        // The stored endpoints string equals the current list's storage JSON, so the new order and
        // the hidden History were saved.
        assertEquals(endpoints.storageGson(), preferences.getString("endpoints", null))
    }

    @Test
    fun blockListFilters() {
        val s = settings()
        rowView(s, "Filters & block list").performClick()
        val b = launchNext()
        // Each entry goes in through the "Block from feed" alert. The list then shows them newest
        // first: microcontroller, then erin.
        for (entry in listOf("erin", "microcontroller")) {
            b.fragment.rightBarButtons.allViews.filterIsInstance<ImageButton>().first().performClick()
            assertEquals("Block from feed", alertTitle())
            (alert().findViewById<LinearLayout>(R.id.alertTextViewContainers).getChildAt(0) as EditText).setText(entry)
            alert().getButton(BUTTON_POSITIVE).performClick()
        }
        assertTrue(idleUntil { rows(b) == listOf("microcontroller", "erin") })
        (list(b).getChildAt(0) as BlockCell).deleteButton!!.run { performClick(); performClick() } // again while it goes
        assertTrue(idleUntil { rows(b) == listOf("erin") })
        assertEquals(listOf("erin"), blockList())

        // With microcontroller unblocked, its story shows again, while the story named below and
        // any row containing erin stay out of the first list.
        val titles = rows(launchFirstList()).joinToString("\n")
        assertTrue(titles.contains("A 2 KB database that fits on a microcontroller"))
        assertFalse(titles.contains("Breaking a smart lock"))
        assertFalse(titles.contains("erin"))
    }

    @Test
    fun termsAlertUntilAgreed() {
        val list = launchFirstList()
        assertEquals("User content policy", alertTitle())
        // Cancelling stores no agreement, so the next launch asks again. After the positive
        // button, a further launch opens no new dialog.
        alert().cancel()
        assertFalse(preferences.contains("agreedToTermsOfService"))
        launch(list.intent)
        assertEquals("User content policy", alertTitle())
        alert().getButton(BUTTON_POSITIVE).performClick(); tick()
        assertTrue(preferences.getBoolean("agreedToTermsOfService", false))
        val shown = ShadowDialog.getShownDialogs().size
        launch(list.intent)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun feedbackReviewAndCache() {
        val s = settings()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The row title carries the version and FREE; acknowledgedPurchaseGrantsPro sees it end in
        // PRO.
        rowView(s, "Send feedback v45.0_45:FREE").performClick()
        // The click starts a chooser. Its EXTRA_INTENT holds the send intent, whose mailto:
        // selector limits it to email apps.
        val mail = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf(devEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("mailto:", mail.selector!!.data.toString())
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("hack_pro: false"))

        rowView(s, "Review app").performClick()
        assertEquals("market://details?id=com.zenletor.hack", app.nextStartedActivity.data.toString())
        // Puts one bitmap in the cache first, so the clear has something to remove.
        picassoCache?.set("k", android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888))
        rowView(s, "Clear favicon cache").performClick()
        assertEquals(0, picassoCache?.size())
        assertEquals("Favicon cache cleared!", toast())
    }

    @Test
    fun buyProRunsToNoStoreAndStaysUnpaid() {
        val s = settings()
        rowView(s, "Buy Pro / Restore Purchases").performClick()
        val first = billingClient!!
        // With no store to reach, the first client ends up DISCONNECTED.
        assertTrue(idleUntil(5) { first.connectionState == BillingClient.ConnectionState.DISCONNECTED })

        rowView(s, "Title font").performClick()
        assertEquals(buyMessagePrefix, alertTitle())
        assertEquals("CHECK PRICE", alert().getButton(BUTTON_POSITIVE).text.toString())
        alert().getButton(BUTTON_POSITIVE).performClick(); tick()
        // CHECK PRICE builds a new billing client instead of reusing the first one, and the new
        // one is not ready either.
        assertNotSame(first, billingClient)
        assertFalse(billingClient!!.isReady)
        assertFalse(checkIfPro())
        assertNotNull(find<View>(list(s), "Buy Pro / Restore Purchases"))
        assertNull(reviewInfo) // the review request made at start found no store: nothing cached
    }

    @Test
    fun acknowledgedPurchaseGrantsPro() {
        val s = settings()
        // A purchase built locally from its JSON and signature, so no store is involved. The
        // asserts check that it grants pro, relabels the rows, adds the confetti view under the
        // content view and shows the given toast.
        Purchase("""{"productId":"hack_pro","purchaseState":0,"purchaseToken":"t","acknowledged":true}""", "sig")
            .acknowledgePurchaseIfNeeded(s.fragment, "Purchase Restored!")
        tick()
        assertTrue(checkIfPro())
        assertTrue(idleUntil { find<View>(list(s), "Restore purchases") != null }) // notify_SettingsFragment
        assertNotNull(find<View>(list(s), "Send feedback v45.0_45:PRO"))
        assertTrue(s.fragment.confettiView is KonfettiView)
        assertEquals(s.fragment.contentView, s.fragment.confettiView?.parent)
        assertEquals("Purchase Restored!", toast())
    }

    @Test
    fun darkModePrecedence() {
        assertFalse(isDarkMode)
        // darkMode is ignored while the system setting is followed. Under +night the app is dark
        // even with darkMode false. Turning the system setting off falls back to darkMode (false).
        // Override 1 forces dark, and disabling the long press makes the override count for
        // nothing.
        put("darkMode" to true)
        assertFalse("the system setting decides", isDarkMode)
        RuntimeEnvironment.setQualifiers("+night")
        put("darkMode" to false)
        assertTrue(isDarkMode)
        put("useSystemDarkModeSetting" to false)
        assertFalse(isDarkMode)
        overriddenTheme = 1
        assertTrue("the long-press override wins", isDarkMode)
        put("longPressToolbarToSwitchThemes" to false)
        assertFalse(isDarkMode)
    }

    @Test
    fun themeHexNames() {
        val middle = MyApplication.lightThemeColors[0][2]
        // Names ignore case, and the second argument picks light (0) or dark (1). highlight is the
        // middle colour with 30 put in front as its alpha, and an unknown name gives #FF0000.
        assertEquals("#FFFFFF", themeHEX("background", 0))
        assertEquals("#000000", themeHEX("BACKGROUND", 1))
        assertEquals(middle, themeHEX("middle"))
        assertEquals("#30" + middle.substring(1), themeHEX("highlight"))
        assertEquals("#FFFFFF", themeHEX("status"))
        assertEquals("#FF0000", themeHEX("nosuchname"))
        put("toolbarMatchesBG" to false, "lowContrastText" to true, "lightThemeBGColor" to 1)
        // With the toolbar no longer matching the background, status takes its own colour. Low
        // contrast softens the title colour in both themes.
        assertEquals("#e4e7e9", themeHEX("status"))
        assertEquals("#b0b0b0", themeHEX("title", 1))
        assertEquals("#272727", themeHEX("title", 0))
    }

    @Test
    fun loadEndpointsOrderAndUnknownPaths() {
        // ask is saved as disabled, gone matches no endpoint, and news is saved as enabled. The
        // reload drops gone, keeps the count, puts unsaved endpoints (history, chronological)
        // first and saved ones last in saved order. best, not saved, stays enabled.
        put("endpoints" to """[{"first":"ask","second":false},{"first":"gone","second":true},{"first":"news","second":true}]""")
        loadEndpoints()
        assertEquals(order.size, endpoints.size)
        assertEquals(listOf("history", "chronological"), endpoints.take(2).map { it.path }) // unsaved first
        assertEquals(listOf("ask", "news"), endpoints.takeLast(2).map { it.path })
        assertFalse(endpoints.first { it.path == "ask" }.enabled)
        assertTrue(endpoints.first { it.path == "best" }.enabled)
    }
}
