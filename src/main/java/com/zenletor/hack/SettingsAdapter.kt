/*
 * Feeds a RecyclerView with one of two fixed settings tables, chosen by `section`: 0 gives
 * tappable rows that end in color-picker rows, and any other value gives on/off switches tied to
 * boolean preferences. getItemViewType returns a layout resource id, which onCreateViewHolder
 * inflates directly and styles. onBindViewHolder then fills in the title and wires up the tap or
 * toggle. Both row kinds share a pro gate: when checkIfPro is false, tapped rows past index 6 and
 * every switch change show buyProAlert instead of acting. A saved switch change then runs its
 * row's extra step, which may post a notification such as notify_theme so other screens restyle.
 */
package com.zenletor.hack

import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.buildSpannedString
import androidx.core.text.color
import androidx.core.text.inSpans
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

/**
 * `section` is fixed for the adapter's life, and 0 is the only value that selects the tappable
 * table. getItemCount, getItemViewType and onBindViewHolder all test it the same way, so a section
 * of 2 would also show the switch list.
 */
class SettingsAdapter(
    val section: Int,
    val myFragment: GodFragment
) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    /**
     * The same `preferenceKey` is read through setting() to show the switch state and written with
     * putBoolean on change. The extra-steps lambda runs only after that write succeeds.
     */
    data class SwitchSetting(
        val title: String,
        val preferenceKey: String,
        val afterChangeListenerExtraSteps: (GodFragment) -> Unit
    )

    /**
     * One holder class serves all three row layouts, so each view field is null when the inflated
     * layout lacks that id. The ?. calls in binding and styling depend on that to skip views a row
     * does not have.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textView: TextView? = null
        var detailArrow: ImageView? = null
        var mySwitch: CustomSwitch? = null
        var colorPicker: RecyclerView? = null

        init {
            textView = view.findViewById(R.id.textView)
            detailArrow = view.findViewById(R.id.detailArrow)
            mySwitch = view.findViewById(R.id.mySwitch)
            colorPicker = view.findViewById(R.id.colorPicker)
        }
    }

    /**
     * The three dark-mode switches share this step. It calls themeAboutToChange before setting
     * overriddenTheme to -1, and only then posts notify_theme, so the notification goes out after
     * both have run.
     */
    val themeChanger: (GodFragment) -> Unit =
        { fr ->
            themeAboutToChange(fr)
            overriddenTheme = -1
            postNotification("notify_theme")
        }

    /**
     * Indices in this array matter. The pro gate in onBindViewHolder lets only positions 0 to 6
     * through for free users, and whereColorPickerFrom is found by position. Inserting a row
     * before index 7 therefore moves a paid row into the free range.
     */
    private val settingsSection0 = arrayOf(
        ClickableSetting("Buy Pro / Restore Purchases: single one time only in app purchase to get reply notifications, unlock themes, fonts, settings customization and support future app update development. No subscriptions, No ads.", { fr -> buyIAP(fr) }),
        ClickableSetting("Send feedback v45.0_45:", { fr -> sendFeedback(fr) }),
        ClickableSetting("Review app", { fr -> launchRateLink(fr) }),
        ClickableSetting("Privacy policy", { fr -> handleLink("https://docs.example/privacy-policy", fr) }),
        ClickableSetting("Third party libraries", { fr -> handleLink("https://docs.example/third-party-libraries", fr) }),
        ClickableSetting("Clear favicon cache", {
            // This lambda ignores the fragment it is passed and only clears the cache and shows a
            // toast.
            clearCache()
            "Favicon cache cleared!".toast()
        }),
        ClickableSetting("Filters & block list", { fr -> fr.startActivity(fr.intentOfType("BlockFragment")) }),
        getFontClickableSetting("Title font"),
        getFontClickableSetting("Subtitle font"),
        getFontSizeClickableSetting(),
        ClickableSetting("Theme color"),
        ClickableSetting("Dark theme background color"),
        ClickableSetting("Light theme background color")
    )

    // rows from the first one without a click action onward are color pickers
    private val whereColorPickerFrom =
        settingsSection0.indexOfFirst { it.afterChangeListenerExtraSteps == null }

    /**
     * Keys and titles are matched as literal strings in onBindViewHolder:
     * "notificationsForReplies" needs a login and "Dark mode" is disabled by
     * "useSystemDarkModeSetting". Renaming either entry silently drops that special handling.
     */
    private val settingsSection1 = arrayOf(
        SwitchSetting("Use system dark mode setting", "useSystemDarkModeSetting", themeChanger),
        SwitchSetting("Dark mode", "darkMode", themeChanger),
        SwitchSetting("Long press top bar to switch dark mode (overrides above settings once changed)", "longPressToolbarToSwitchThemes", themeChanger),
        SwitchSetting("Low contrast text", "lowContrastText", { postNotification("notify_theme") }),
        SwitchSetting("Notification count color matches theme", "notificationCountColorMatchesTheme", { postNotification("notify_theme") }),
        SwitchSetting("Colored comment indentation line", "coloredCommentIndentation", { }),
        SwitchSetting("Comment indentation line color matches theme color", "commentIndentationColorMatchesThemeColor", { }),
        SwitchSetting("Colored indented domain & username", "coloredDomainAndUsername", { }),
        SwitchSetting("Highlight new user", "highlightNewUser", { }),
        SwitchSetting("Use thicker font for titles", "thickFontForTitles", { postNotification("notify_theme") }),
        SwitchSetting("Top bar matches background color", "toolbarMatchesBG", { postNotification("notify_theme") }),
        SwitchSetting("Opaque bottom navigation bar background", "makeBottomNavigationBarOpaqueForBetterVisibility", { postNotification("notify_theme") }),
        SwitchSetting("Notifications for replies", "notificationsForReplies", notificationSwitchHandler),
        SwitchSetting("Hide top bar separator", "hideToolbarSeparator", { postNotification("notify_theme") }),
        SwitchSetting("Hide top bar on scroll", "hideToolbarOnScroll", { }),
        SwitchSetting("Hide top bar on scroll in story", "hideToolbarOnScrollInStory", { }),
        SwitchSetting("Automatic reader mode in webview", "webViewAutoReaderMode", { }),
        SwitchSetting("Webview dark mode matches app theme", "webViewDarkModeMatchesAppTheme", { }),
        SwitchSetting("Show page number", "showPageNumber", { }),
        SwitchSetting("Show story number", "showStoryNumber", { }),
        SwitchSetting("Story number part of title", "storyNumberPartOfTitle", { }),
        SwitchSetting("Story number text color matches title", "storyNumberTextColorMatchesTitle", { }),
        SwitchSetting("Hide Show HN Prefix", "hideShowHNPrefix", { }),
        SwitchSetting("Hide Ask HN Prefix", "hideAskHNPrefix", { }),
        SwitchSetting("Hide Launch HN Prefix", "hideLaunchHNPrefix", { }),
        SwitchSetting("Hide Tell HN Prefix", "hideTellHNPrefix", { }),
        SwitchSetting("Haptic Feedback on in-app navigation", "hapticFeedbackOnInAppOptions", { }),
        SwitchSetting("Haptic Feedback on vote/favorite/HN actions", "hapticFeedbackOnActions", { }),
        SwitchSetting("Show info button in endpoint list", "showInfoButtonOnEndpointList", { postNotification("notify_MasterFragment") }),
        SwitchSetting("Hide scrollbar on story list", "hideScrollbarOnStoryList", { }),
        SwitchSetting("Hide scrollbar on story", "hideScrollbarOnStory", { }),
        SwitchSetting("Hide separator on story list", "hideSeparatorOnStoryList", { }),
        SwitchSetting("Hide separator on story", "hideSeparatorOnStory", { }),
        SwitchSetting("High contrast separators", "highContrastSeparator", { postNotification("notify_theme") }),
        SwitchSetting("Only show story title in story list (minimal view)", "minimalView", { }),
        SwitchSetting("Show time icon in story", "showTimeIconInStory", { }),
        SwitchSetting("Show time icon in comment", "showTimeIconInComment", { }),
        SwitchSetting("Use external browser app instead of in-app browser", "forceExternalBrowser", { }),
        SwitchSetting("Show favicons", "showFavicons", { }),
        SwitchSetting("Large favicons", "largeFavicons", { }),
        SwitchSetting("Show link in story list", "showLinkInStoryList", { }),
        SwitchSetting("Show link in story", "showLinkInCommentsPage", { }),
        SwitchSetting("Link on right side in story list", "linkOnRightSideInStoryList", { }),
        SwitchSetting("Link on right side in story", "linkOnRightSideInCommentsPage", { }),
        SwitchSetting("Mark stories as read", "markStoriesAsRead", { }),
        SwitchSetting("Mark story & link read independently", "markStoriesAndLinksIndependently", { }),
        SwitchSetting("Hide read posts permanently", "hideReadPostsPermanently", { }),
        SwitchSetting("Hide voted posts permanently", "hideVotedPostsPermanently", { }),
        SwitchSetting("Hide flagged/dead posts", "hideFlaggedDeadPosts", { }),
        SwitchSetting("Hide page title next to back button", "hidePageTitle", { postNotification("notify_theme") }),
        SwitchSetting("Swipe to go back", "swipeToGoBack", { }),
        SwitchSetting("Swipe to go back on typing reply page", "swipeToGoBackOnReplyPage", { }),
        SwitchSetting("Swipe to go back at left edge only", "swipeToGoBackLeftEdgeOnly", { }),
        SwitchSetting("Swipe left to collapse comments (disables swipe to vote/favorite actions)", "swipeLeftToCollapseComment", { }),
        SwitchSetting("Swipe left to vote / favorite", "swipeLeftActions", { }),
        SwitchSetting("Hide post on long left swipe", "hidePostOnLongSwipe", { }),
        SwitchSetting("Get more comments in advance (useful for searching in comments, will result in more data usage and slightly slower performance from fetching all comments on a story)", "getMoreCommentsInAdvance", { }),
        SwitchSetting("Use exact phrase comment search instead of any word match", "exactCommentSearch", { }),
        SwitchSetting("Use default user-agent for browser", "useDefaultUserAgentForBrowser", { }),
        SwitchSetting("Reduce attention for flagged content", "reduceAttentionForFlagged", { }),
        SwitchSetting("Block AI posts (tries to block post titles containing AI keywords)", "blockAIRelatedPostTitles", { }),
    )

    /**
     * The row count comes straight from whichever table `section` picks, so each adapter shows one
     * table, never both.
     */
    override fun getItemCount(): Int {
        return if (section == 0) settingsSection0.size else settingsSection1.size
    }

    /**
     * The returned value is a layout id, reused by onCreateViewHolder as the resource to inflate.
     * If all three rows before "Theme color" carry an action, whereColorPickerFrom is 10, so
     * positions 10 to 12 get the color-picker layout. If no row lacked an action, indexOfFirst
     * would give -1 and every section-0 row would be a color picker.
     */
    override fun getItemViewType(position: Int): Int {
        return if (section == 0) {
            if (position < whereColorPickerFrom) {
                R.layout.settings_row_detail
            } else {
                R.layout.settings_row_colorpicker
            }
        } else R.layout.settings_row_switch
    }

    /**
     * Each bind sets new listeners on the recycled views, so a holder never keeps the action of
     * the row it showed before. Afterwards the title text is rewritten by prefix.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (section) {
            0 /* clickable rows*/ -> {
                holder.textView?.text = settingsSection0[position].title
                // Kotlin skips both the assignment and the adapter construction when colorPicker
                // is null, so detail rows never build an adapter with a negative index. For picker
                // rows the index starts at 0: position 10 minus 10 gives the first picker.
                holder.colorPicker?.adapter = ColorPickerAdapter(position - whereColorPickerFrom, myFragment)
                holder.itemView.safeOnClickListener {
                    // Example: "Filters & block list" at 6 opens for everyone, while "Title font"
                    // at 7 shows buyProAlert for free users. Color-picker rows pass the gate but
                    // have no action, so ?.invoke does nothing.
                    if (!checkIfPro() && position > 6) {
                        buyProAlert(myFragment)
                        return@safeOnClickListener
                    }
                    settingsSection0[position].afterChangeListenerExtraSteps?.invoke(myFragment)
                }
            }
            1 /* switch rows*/ -> {
                holder.textView?.text = settingsSection1[position].title
                holder.mySwitch?.checkedSilent(
                    (settingsSection1[holder.bindingAdapterPosition].preferenceKey != "notificationsForReplies" || hnusername != null) && setting(settingsSection1[position].preferenceKey)
                )
                holder.mySwitch?.also { mySwitch ->
                    mySwitch.customEnabled((settingsSection1[position].title != "Dark mode" || !setting("useSystemDarkModeSetting")))
                    mySwitch.setOnCheckedChangeListener { _, isChecked ->
                        mySwitch.smoothVibrate()
                        // The pref write runs 250 ms after the toggle, so the switch animation can
                        // finish first; a rejected change is then undone with checkedSilent so the
                        // listener doesn't fire again. The row is the one bound with this listener,
                        // so a rebind or a lost position within the 250 ms doesn't change the key.
                        mySwitch.postDelayed({
                            // The checks run in order: pro first, then the reply-notification
                            // login. A free user is stopped before the login check, and neither
                            // failing case writes the preference.
                            if (!checkIfPro()) {
                                mySwitch.checkedSilent(!isChecked)
                                buyProAlert(myFragment)
                            } else if ((settingsSection1[position].preferenceKey == "notificationsForReplies") && (hnusername == null)) {
                                // This forces the switch off rather than undoing the toggle, since
                                // only turning it on can reach here without a login.
                                mySwitch.checkedSilent(false)
                                authAlert(myFragment)
                            } else {
                                val editor = preferences.edit()
                                editor.putBoolean(settingsSection1[position].preferenceKey, isChecked)
                                // The write is committed before the extra step runs, so steps such
                                // as themeChanger run after the new value is stored.
                                editor.commit()
                                settingsSection1[position].afterChangeListenerExtraSteps.invoke(myFragment)
                            }
                        }, 250)
                    }
                }
            }
        }
        holder.textView?.apply {
            // This runs for both sections and keys on the visible title, so the rewrites below
            // apply wherever a matching row appears.
            val t = this.text?.toString() ?: return@apply
            if (t.startsWith("Buy Pro / Restore Purchases", true) && checkIfPro()) {
                holder.textView?.text = "Restore purchases"
            } else if (t.startsWith("send feedback", true)) {
                // The tier is appended to the existing title, so the feedback row reads its label
                // followed by PRO or FREE.
                holder.textView?.text = "$t${if (checkIfPro()) "PRO" else "FREE"}"
            } else if (t.startsWith("notifications for replies", true)) {
                (lastFetchAt ?: return@apply).toLong().also { lf ->
                    val lfSec = ((System.currentTimeMillis() - lf) / 1000).toInt()
                    val good = lfSec < 120 // means less than 2 minutes as seconds

                    holder.textView?.text = buildSpannedString {
                        append("$t\n")
                        inSpans(AbsoluteSizeSpan(12.dp2px)) {
                            if (good) {
                                color(theme("middle")) {
                                    append("Server available as of $lfSec seconds ago")
                                }
                            } else {
                                color(red) {
                                    // A lastFetchAt of 0 always lands here, because the elapsed
                                    // time from 0 is far over 120 seconds. It gets the "can't get
                                    // status" text instead of a huge seconds count.
                                    append(if (lf == 0L) "Can't get server status" else "Server not available as of $lfSec seconds ago")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val vh = ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        when (viewType) {
            // Only detail rows get rowTheme. Switch and color-picker rows keep their inflated
            // background.
            R.layout.settings_row_detail -> vh.itemView.rowTheme()
        }
    // style
    vh.textView?.title()

    vh.detailArrow?.apply {
        setTintedImageDrawable(R.drawable.detailarrow, "arrow")
    }

    vh.mySwitch?.theme()

    vh.colorPicker?.apply {
        // Columns are the row's inner width divided by the picker item size, rounded down, and
        // never fewer than 1. Example: a width of 1080 with 48 padding on each side and a size of
        // 120 gives 984 / 120 = 8.2, so 8 columns. An unmeasured parent of width 0 gives a
        // negative value, which max raises to 1.
        val columns = (max(((parent.measuredWidth - vh.itemView.paddingStart - vh.itemView.paddingEnd) / myFragment.resources.getDimension(R.dimen.colorpickeritemsize)).toInt(), 1))
        layoutManager =
            GridLayoutManager(myFragment.context, columns)
    }

    return vh
}
}
