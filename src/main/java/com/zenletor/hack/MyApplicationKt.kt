/*
 * Holds the app-wide state and helpers of a reader for the site named by `domain`: top-level
 * variables (preferences, endpoint list, view history, speech engine) that other code reads
 * directly, plus the functions built on them. `loadEndpoints` must run before most of the rest,
 * because it assigns `preferences`, which theming, sizing, fonts and the history helpers read.
 * `viewHistory` must also be assigned before `addToViewHistory` or `removeAllHistory` runs. Theme
 * colors flow from stored palette indexes through `themeHEX` to `theme`, and the TextView styling
 * helpers combine those colors with `font` and `sizeStyle`. `handleLink` turns a tapped link into
 * an in-app screen, the internal browser or an external app.
 */
@file:JvmName("MyApplicationKt")

package com.zenletor.hack

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.URLSpan
import android.util.DisplayMetrics
import android.util.Patterns
import android.util.StateSet
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.EdgeEffect
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.LruCache

import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jsoup.nodes.Element

/**
 * -1 means no manual override; `isDarkMode` consults this only when
 * `longPressToolbarToSwitchThemes` is on and the value is 0 or more, with 1 meaning dark.
 */
var overriddenTheme: Int = -1
/**
 * Stays null until assigned elsewhere; `clearCache` does nothing while it is null.
 */
var picassoCache: LruCache? = null
/**
 * Assigned only by `loadEndpoints`; reading it earlier throws
 * UninitializedPropertyAccessException, and every preference-backed helper here goes through it.
 */
lateinit var preferences: SharedPreferences

const val cellShowDuration = 150L
const val delayFetchRequests: Long = 2000
const val devEmail = "support@newsreader.example"
/**
 * `handleLink` compares a parsed URL host to this value exactly, so a host with any extra
 * subdomain is treated as an outside site.
 */
const val domain = "news.ycombinator.com"
const val doubleClickPreventionDuration: Long = 200
const val draftMsg = "Your submission has been saved as draft in this app."
const val durationOfToolBarAnimation = 200L
/**
 * Milliseconds for the state-list fade when a row becomes selected, used by `rowTheme` and
 * `roundedRowTheme`.
 */
const val enterFadeDuration = 1000
const val errorFromHNString = "Sorry"
/**
 * Milliseconds for the state-list fade when a row leaves the selected state.
 */
const val exitFadeDuration = 200
const val fadedAlpha = 0.22f
/**
 * Ends with a slash, so `hnPath` and `handleLink` append a bare path such as "news" with no
 * separator of their own.
 */
val hostName = "https://$domain/"
const val maxLinesActionSheet = 4
const val privacyPolicyLink =
    "https://docs.newsreader.example/privacy-policy"
const val procrastinationString = "<b>Get back to work!</b>"
const val rowsToPresentBeforeParsingOthers = 20
const val softwareLicense =
    "https://docs.newsreader.example/software-license"
const val swipeToShowActivityAnimationDuration = 250L
/**
 * Also the wait before the circular reveal in `themeAboutToChange` starts.
 */
const val switchAnimationDuration = 250L
/**
 * Created on first use by `trySpeaking` and then reused; `trySpeakingSpeak` reads it with a safe
 * call.
 */
var tts: TextToSpeech? = null

const val useragent =
    "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Mobile Safari/537.36"
/**
 * Newest id first; `addToViewHistory` keeps at most 600 entries and saves the list as JSON under
 * "viewHistory".
 */
lateinit var viewHistory: ArrayList<String>
var webViewHideToolbarOnScroll = false
const val whenLastToPaginate = 10

lateinit var endpoints: Array<Endpoint>
lateinit var faviconTransformation: RoundedTransformation
lateinit var faviconTransformationWithTint: RoundedTransformation
lateinit var userProfileTransformation: RoundedTransformation
var frontMostFragmentWeak: WeakReference<GodFragment>? = null
var indentMargin = 0f
var themeChangingImageViewVisible = false

/**
 * Joined directly to `chronoSuffix` in `defaultEndlist`; the trailing space here is what separates
 * the two parts.
 */
val chronoPrefix =
    "Chronological view of the top "
val chronoSuffix =
    "stories from selected period. Use the options menu to change the period."

/**
 * Matches a '#' followed by one or more letters, digits, underscores or commas, so a run such as
 * "#a,b" counts as one match.
 */
val hashtagRegex by lazy {
    "#[A-Za-z0-9_,]+".toRegex(RegexOption.IGNORE_CASE)
}
/**
 * Matches any run of whitespace; `withoutLinks` replaces each run with a single space.
 */
val doubleSpaceRegex by lazy {
    "\\s+".toRegex()
}

/**
 * Matches every character that is not a digit or '-', so replacing matches with "" leaves only the
 * number, e.g. "123 points" becomes "123".
 */
val numberExtractorRegex by lazy {
    "[^\\d-]".toRegex()
}

/**
 * Taken from the system-level resources, so conversions use the device display's density rather
 * than any per-context configuration.
 */
private val displayMetrics: DisplayMetrics by lazy {
    Resources.getSystem().displayMetrics
}

/**
 * Each inner list is read by position in `themeHEX` as top [0], bottom [1] and middle [2], so
 * every palette entry needs at least three colors.
 */
fun colors(): List<List<String>> {
    return if (isDarkMode) MyApplication.darkThemeColors else MyApplication.lightThemeColors
}

/**
 * Each pair is (background, popup background); `thirdColor` adds a third shade used for arrows,
 * scrollbars and switch parts. The stored "darkThemeBGColor" index selects a row, so it must stay
 * below the 18 rows here.
 */
val darkThemeBGColor by lazy {
    listOf(
        listOf("#000000", "#141414"),
        listOf("#121212", "#1a1a1a"),
        listOf("#1b1a17", "#23211d"),
        listOf("#0d1117", "#171b23"),
        listOf("#0f141a", "#161d25"),
        listOf("#14171A", "#191d20"),
        listOf("#1c1c1e", "#222224"),
        listOf("#181c22", "#1b2028"),
        listOf("#1c1b22", "#23212c"),
        listOf("#202124", "#282b30"),
        listOf("#262622", "#32322d"),
        listOf("#001e2b", "#002a3c"),
        listOf("#172b35", "#1a323e"),
        listOf("#21272b", "#252b2f"),
        listOf("#2f3337", "#363a3e"),
        listOf("#333333", "#404040"),
        listOf("#444444", "#4a4a4a"),
        listOf("#4a4a4d", "#4f4f53"),
    ).thirdColor(true)
}

/**
 * `loadEndpoints` assigns this very array to `endpoints`, so its in-place sort and enabled changes
 * alter this array too. Paths ending in "=" are prefixes that expect a value appended before use.
 */
val defaultEndlist by lazy {
    arrayOf(
        Endpoint("Home", R.drawable.home, "news", true,
            "The HN home page also referred to as \"News\". Shows interesting results mostly in the last few hours."
        ),
        Endpoint("History", R.drawable.history, "history", true),
        Endpoint("Chronological", R.drawable.chronological, "chronological", true,
            chronoPrefix + chronoSuffix
        ),
        Endpoint("Trending", R.drawable.active, "active", true,
            "Stories with the most active current discussions. Basically stories from last couple days which have a lot of ongoing comments."

        ),
        Endpoint("Ask HN", R.drawable.ask, "ask", true,
            "Posts with interesting questions for the HN community."

        ),
        Endpoint("Ask HN Newest", R.drawable.ask, "asknew", true),
        Endpoint("Show HN", R.drawable.show, "show", true,
            "Posts sharing interesting projects from HN community."
        ),
        Endpoint("Show HN Newest", R.drawable.shownewest, "shownew", true),
        Endpoint("Best Stories",
            R.drawable.best,
            "best",
            true,
            "Highest voted and discussed stories from last couple days."
        ),
        Endpoint("Best Comments",
            R.drawable.bestcomments,
            "bestcomments",
            true,
            "Highest voted comments from last couple days."
        ),
        Endpoint("Invited", R.drawable.invited, "invited", true,
            "Stories deemed interesting whose author was invited to repost in order to give them a second chance because they didn't catch interest at the first submit."
        ),
        Endpoint("Second Chance", R.drawable.pool, "pool", true,
            "Second chance pool is a way to give links a second chance at the front page. Moderators and a small number of reviewers go through old submissions looking for articles that are in the spirit of the site—gratifying intellectual curiosity—and which seem like they might interest the community."
        ),
        Endpoint("New Stories",
            R.drawable.newstories,
            "newest",
            true
        ),
        Endpoint("New Comments",
            R.drawable.newcomments,
            "newcomments",
            true
        ),
        Endpoint("Noob Stories",
            R.drawable.noob,
            "noobstories",
            true,
            "Posts from new accounts."
        ),
        Endpoint("Noob Comments",
            R.drawable.noobcomments,
            "noobcomments",
            true,
            "Comments from new accounts."
        ),
        Endpoint("Launch HN",
            R.drawable.launch,
            "launches",
            true,
            "Startups launched from YC companies."
        ),
        Endpoint("Who Is Hiring", R.drawable.jobs, "submitted?id=whoishiring", true,
            "Monthly \"Who Is Hiring\" threads"
        ),
        Endpoint("Jobs",
            R.drawable.jobs,
            "jobs",
            true
        ),
        Endpoint("Classic", R.drawable.classic, "classic", true,
            "This uses the same ranking algorithm as the home page but it only uses votes from very early users. It seems to have been left in as a cross-check to make sure the community isn't deviating too far from the original premise."
        ),
        Endpoint("Leaders",
            R.drawable.leaders,
            "leaders",
            true,
            "User profiles with the most HN karma."
        ),
        Endpoint("Specific Link",
            R.drawable.specificlink,
            "item?id=",
            true
        ),
        Endpoint("Specific Date",
            R.drawable.specificdate,
            "front?day=",
            true
        ),
        Endpoint("Specific User",
            R.drawable.user,
            "user?id=",
            true
        ),
        Endpoint("Specific Site",
            R.drawable.specificsite,
            "from?site=",
            true
        ),
        Endpoint("Over 100 points",
            R.drawable.over,
            "over?points=100",
            true
        ),
        Endpoint("Over 200 points",
            R.drawable.over,
            "over?points=200",
            true
        ),
        Endpoint("Over 300 points",
            R.drawable.over,
            "over?points=300",
            true
        ),
        Endpoint("Over 400 points",
            R.drawable.over,
            "over?points=400",
            true
        ),
        Endpoint("Over 500 points",
            R.drawable.over,
            "over?points=500",
            true
        ),
        Endpoint("Over 1000 points",
            R.drawable.over,
            "over?points=1000",
            true
        ),
    )
}

/**
 * The doubled quote is a literal apostrophe in front of the two-digit year. One shared
 * SimpleDateFormat instance; that class is not thread-safe, so use it from one thread at a time.
 */
val dateFormatter by lazy {
    SimpleDateFormat("MMM d, ''yy h:mm aaa")
}

/**
 * Same (background, popup background) layout as the dark list; `thirdColor(false)` blends the
 * popup shade toward black. The stored "lightThemeBGColor" index must stay below these 7 rows.
 */
val lightThemeBGColor by lazy {
    listOf(
        listOf("#FFFFFF", "#f3f3f3"),
        listOf("#F5F8FA", "#e4e7e9"),
        listOf("#f1f5f9", "#e3ebf2"),
        listOf("#E1E8ED", "#d5dce1"),
        listOf("#f2f2f2", "#e4e2e2"),
        listOf("#f8f1e3", "#f4ead5"),
        listOf("#ebf2e6", "#d8e7cd")
    ).thirdColor(false)
}
/**
 * Full month name and four-digit year.
 */
val monthlyFormatter by lazy {
    SimpleDateFormat("MMMM, yyyy")
}

/**
 * The platform WEB_URL pattern as a Kotlin Regex, used by `withoutLinks` to strip URLs before
 * speech.
 */
val urlRegex by lazy {
    Patterns.WEB_URL.toRegex()
}
/**
 * Full month name and day of month, with no year.
 */
val weeklyFormatter by lazy {
    SimpleDateFormat("MMMM d")
}

/**
 * The anonymous TypeToken subclass keeps the reified generic arguments, so a call for
 * ArrayList<HackerNewsItem> yields real items instead of Gson's generic maps.
 */
inline fun <reified T> Gson.fromJson(json: String): T {
    return fromJson(json, object : TypeToken<T>() {}.type)
}

/**
 * Copies by serializing to JSON and parsing back, so the result shares no objects with the
 * receiver, but only fields Gson writes survive; transient fields come back with default values.
 */
inline fun <reified T> T.deepCopy(): T {
    return Gson().fromJson(Gson().toJson(this))
}

/**
 * Reads the stored "history" JSON, falling back to an empty list, moves the item to the front,
 * caps the list and writes it back synchronously.
 */
fun addToHistory(item: HackerNewsItem?) {
    if (item != null) {
        val stored = preferences.getString("history", Gson().toJson(ArrayList<HackerNewsItem>()))
        if (stored != null) {
            val items = Gson().fromJson<ArrayList<HackerNewsItem>>(stored)
            // Drops an entry equal to the item so re-adding moves it to the front rather than
            // storing it twice, as far as the item class's equality treats the two as the same.
            items.remove(item)
            items.add(0, item)
            // Keeps the first 250 entries, which are the newest because new items are inserted at
            // index 0.
            items.trimToMaxSize(250)
            // commit = true writes synchronously on the calling thread, so the next read of
            // "history" already sees this list.
            preferences.edit(commit = true) { putString("history", Gson().toJson(items)) }
        }
    }
}

/**
 * Returns the list size after trimming, or 0 when id is null. The list is saved before the
 * notification is posted, so listeners that reload from preferences see the new order.
 */
fun addToViewHistory(id: String?): Int {
    if (id != null) {
        viewHistory.remove(id)
        viewHistory.add(0, id)
        viewHistory.trimToMaxSize(600)
        val size = viewHistory.size
        preferences.edit(commit = true) { putString("viewHistory", Gson().toJson(viewHistory)) }
        postNotification("notify_update_history")
        return size
    }
    return 0
}

/**
 * The no-argument Handler binds to the calling thread's Looper, so the function runs later on that
 * same thread; calling this from a thread without a Looper throws.
 */
fun after(delay: Long, function: () -> Unit) {
    Handler().postDelayed({ function() }, delay)
}

/**
 * Only a GodActivity whose fragment says no can block the swipe; any other context, or a null
 * fragment, allows it.
 */
fun allowSwipeToGoBack(context: Context): Boolean {
    return (context as? GodActivity)?.fragment?.canSwipeToGoBack ?: true
}

/**
 * The start value is read when the posted block runs, not at call time, so an alpha change in
 * between is animated from. The fade lasts 200 ms and `delayed` adds 250 ms before it starts.
 */
fun animateViewAlpha(view: View?, alpha: Float, delayed: Boolean = false) {
    if (view != null) {
        view.postDelayed({
            val animator = ObjectAnimator.ofFloat(view, "alpha", view.alpha, alpha)
            animator.duration = 200
            animator.start()
        }, if (delayed) 250L else 0L)
    }
}

/**
 * For a color whose alpha byte is set, "%06X" yields eight hex digits and substring(2) drops the
 * alpha pair, e.g. 0xFF1A2B3C gives "FF1A2B3C" and then "#1A2B3C".
 */
fun Int.asHexString(): String {
    return "#" + "%06X".format(this).substring(2)
}

// Splits the text into pieces that fit the speech engine's input limit, breaking at spaces.
// A word longer than the limit is kept whole up to the next space.
fun String.broken(): List<String> {
    // The engine's maximum input length per utterance, held at 1 or more so the window arithmetic
    // below never works with zero.
    val wrapLength = TextToSpeech.getMaxSpeechInputLength().coerceAtLeast(1)
    val separator = "<<<break>>>"
    // Only a single ASCII space is a break point; tabs and line breaks stay inside the pieces.
    val pattern = Pattern.compile(" ")
    val inputLineLength = length
    var offset = 0
    var matcherSize = -1
    val wrappedLine = StringBuilder(inputLineLength + 32)
    while (offset < inputLineLength) {
        var spaceToWrapAt = -1
        // The window is wrapLength + 1 characters long, so a space that sits right after exactly
        // wrapLength characters can still be the break point, giving a piece of full length. The
        // Long arithmetic keeps offset + wrapLength from overflowing Int.
        var matcher = pattern.matcher(
            substring(offset, min(min(Int.MAX_VALUE.toLong(), offset + wrapLength + 1L).toInt(), inputLineLength))
        )
        if (matcher.find()) {
            // A space at the very start of the window is skipped by moving offset past it, so no
            // piece begins with a space.
            if (matcher.start() == 0) {
                matcherSize = matcher.end()
                if (matcherSize != 0) {
                    offset += matcher.end()
                    continue
                }
                offset += 1
            }
            spaceToWrapAt = matcher.start() + offset
        }
        // When the rest of the text fits in one piece, the loop stops and the remainder is
        // appended after it. Example with wrapLength 10 and "aaaa bbbb cccc dddd": the first pass
        // breaks at index 9, giving "aaaa bbbb"; the second starts at 10 with 9 characters left,
        // so "cccc dddd" is appended whole.
        if (inputLineLength - offset <= wrapLength) {
            break
        }
        // Continues the same matcher past the first hit, so the break lands on the last space in
        // the window and each piece is as long as allowed.
        while (matcher.find()) {
            spaceToWrapAt = matcher.start() + offset
        }
        // A space was found inside the window: emit the text up to it plus the marker, and resume
        // after the space, which is dropped.
        if (spaceToWrapAt >= offset) {
            wrappedLine.append(this, offset, spaceToWrapAt)
            wrappedLine.append(separator)
            offset = spaceToWrapAt + 1
        } else {
            // No space in the window means one word is longer than the limit; search past the
            // window for the next space and break there, so the word stays whole.
            matcher = pattern.matcher(substring(offset + wrapLength))
            if (matcher.find()) {
                matcherSize = matcher.end() - matcher.start()
                spaceToWrapAt = matcher.start() + offset + wrapLength
            }
            if (spaceToWrapAt >= 0) {
                if (matcherSize == 0 && offset != 0) {
                    offset--
                }
                wrappedLine.append(this, offset, spaceToWrapAt)
                wrappedLine.append(separator)
                offset = spaceToWrapAt + 1
            } else {
                if (matcherSize == 0 && offset != 0) {
                    offset--
                }
                wrappedLine.append(this, offset, length)
                offset = inputLineLength
                matcherSize = -1
            }
        }
    }
    if (matcherSize == 0 && offset < inputLineLength) {
        offset--
    }
    wrappedLine.append(this, offset, length)
    // The marker turns the built string into the list of pieces, so input that itself contains the
    // marker text is split at that point too.
    return wrappedLine.toString().split(separator)
}

fun checkmarkColorHEX(bgColor: Int): String {
    // Backgrounds at or below 0.45 on the luminance scale get a white checkmark, and lighter ones get a
    // near-black one.
    return if (ColorUtils.calculateLuminance(bgColor) <= 0.45) {
        "#FFFFFF"
    } else {
        "#121212"
    }
}

/**
 * Does nothing when no cache has been assigned.
 */
fun clearCache() {
    picassoCache?.let { it.clear() }
}

/**
 * ColorStateList takes the first state set that matches, so callers must list specific states
 * before the catch-all entry, as `SwitchCompat.theme` does.
 */
fun colorStateListOf(vararg mapping: Pair<IntArray, Int>): ColorStateList {
    val (states, colors) = mapping.unzip()
    return ColorStateList(states.toTypedArray(), colors.toIntArray())
}

/**
 * The toast is shown even when the clipboard service is unavailable and nothing was copied.
 */
fun copyToClipboard(text: String) {
    MyApplication.appContext.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("Copied text", text))
    "Copied to clipboard".toast()
}

/**
 * Index into `darkThemeBGColor`; defaults to the first row.
 */
fun currentDarkThemeBGColor(): Int {
    return preferences.getInt("darkThemeBGColor", 0)
}

/**
 * On API 26 and newer the pattern goes to DateTimeFormatter, otherwise to SimpleDateFormat; the
 * two read some pattern letters differently, so a pattern should use letters both treat alike.
 */
fun currentDateAsString(format: String): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val now = LocalDateTime.now()
        val df: DateTimeFormatter = DateTimeFormatter.ofPattern(format)
        now.format(df)
    } else {
        val df = SimpleDateFormat(format)
        df.format(Date())
    }
}

/**
 * Index into `lightThemeBGColor`; defaults to the first row.
 */
fun currentLightThemeBGColor(): Int {
    return preferences.getInt("lightThemeBGColor", 0)
}

/**
 * Index into the palette list returned by `colors()`; defaults to the first palette.
 */
fun currentTheme(): Int {
    return preferences.getInt("currentTheme", 0)
}

/**
 * A disabled view is dimmed to 0.3 alpha and loses its selected state, so a row cannot stay
 * highlighted while disabled; enabling does not restore selection.
 */
fun View.customEnabled(enabled: Boolean) = let { v ->
    v.alpha = if (enabled) 1f else 0.3f
    if (!enabled) v.isSelected = false
    v.isClickable = enabled
    v.isEnabled = enabled
}

/**
 * Fallback values for the user-adjustable sizes read in `sizeStyle`; matching ignores case and any
 * other name gets 10f.
 */
fun default_size(name: String): Float {
    return when (name.lowercase()) {
        "paragraphspace" -> 8f
        "linespace" -> 0f
        "metadatafontsize" -> 12.5f
        "subtitlefontsize" -> 14f
        "titlefontsize" -> 16f
        else -> 10f
    }
}

/**
 * Local screens (history, notifications, chronological) get only their description; the others get
 * the description, a blank line, and the full address from `hnPath`, e.g. "Home" ends with
 * `hostName` + "news". An endpoint with no description yields just the address for non-local
 * paths.
 */
fun detailedDescription(endpoint: Endpoint): String? {
    val isLocal = listOf("history", "notifications", "chronological").contains(endpoint.path)
    val description = if (endpoint.description != null) {
        endpoint.description + (if (!isLocal) "\n\n" else "")
    } else {
        ""
    }
    return (description + (if (!isLocal) hnPath(endpoint) else "")).toStringOrNull()
}

/**
 * Returns false as soon as the callback returns BREAK and true after visiting every element; any
 * other Control value moves on, and an empty list returns true.
 */
fun <T> List<T>.each(function: (T) -> Control): Boolean {
    for (element in this) {
        when (function(element)) {
            Control.BREAK -> return false
            else -> continue
        }
    }

    return true
}

/**
 * Works on a clone, so the receiver is untouched; the result is the last millisecond of the same
 * day in the calendar's own time zone.
 */
fun Calendar.endOfDay(): Calendar {
    val calendar = ((clone()) as Calendar)
    calendar[Calendar.HOUR_OF_DAY] = 23 // set hour to last hour
    calendar[Calendar.MINUTE] = 59 // set minutes to last minute
    calendar[Calendar.SECOND] = 59 // set seconds to last second
    calendar[Calendar.MILLISECOND] = 999
    return calendar
}

/**
 * Without a linear or grid layout manager nothing happens, and `fastSmoothScrollToPosition` then
 * falls back to a plain smooth scroll.
 */
fun RecyclerView.fastScrollCloseToSmoothScrollPosition(position: Int) {
    val first: Int
    val last: Int
    when (val manager = layoutManager) {
        is LinearLayoutManager -> {
            first = manager.findFirstVisibleItemPosition()
            last = manager.findLastVisibleItemPosition()
        }
        is GridLayoutManager -> {
            first = manager.findFirstVisibleItemPosition()
            last = manager.findLastVisibleItemPosition()
        }
        else -> return
    }
    // jump near the target first so the smooth scroll only covers a short distance
    val distance = ((last - first) * 4.5).roundToInt()
    val middle = (last + first) / 2
    val before = position - distance
    if (middle < before) {
        (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(before, 0)
    } else {
        val after = position + distance
        // Same check scrolling upward: with rows 195 to 205 visible and target 0, distance is 45,
        // after is 45 and middle 200 is past it, so the list jumps to row 45 first. A target
        // within the span needs no jump.
        if (middle > after) {
            (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(after, 0)
        }
    }
}

/**
 * Coordinates relative to the whole screen.
 */
fun View.getLocationInScreen(): Point {
    val locations = intArrayOf(0, 0)
    getLocationOnScreen(locations)
    return Point(locations[0], locations[1])
}

/**
 * Coordinates relative to the view's window, which differs from screen coordinates when the window
 * is offset, such as in split screen or dialogs.
 */
fun View.getLocationInWindow(): Point {
    val locations = intArrayOf(0, 0)
    getLocationInWindow(locations)
    return Point(locations[0], locations[1])
}

/**
 * The jump must come first, so the smooth scroll starts close to the target and its duration stays
 * short.
 */
fun RecyclerView.fastSmoothScrollToPosition(position: Int) {
    fastScrollCloseToSmoothScrollPosition(position)
    smoothScrollToPosition(position)
}

/**
 * Maps a style name and the stored font family names to a Typeface. With "thickFontForTitles" on,
 * title-like names get heavier weights; subtitle and h3 names resolve the same in both branches.
 * An unknown family falls back to the system typeface, or "sans-serif-medium" for title names.
 * ResourcesCompat.getFont can return null, hence the nullable result.
 */
fun font(name: String): Typeface? {
    if (setting("thickFontForTitles")) {
        return when (name.lowercase()) {
            "mastertitlefont", "titlefont", "popupitemfont", "popuptitlefont" -> when (titleFontName()) {
                "montserrat" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.montserrat_semibold)
                "merriweather" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.merriweather_bold)
                "nunito" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.nunito_bold)
                "ubuntu" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.ubuntu_medium)
                "opensans" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.opensans_semibold)
                "lora" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.lora_semibold)
                "glacialindifference" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.glacialindifference_bold)
                "sourcesanspro" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.sourcesanspro_semibold)
                "manrope" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.manrope_bold)
                else -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
            "backbuttonfont" -> when (titleFontName()) {
                "montserrat" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.montserrat_semibold)
                "merriweather" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.merriweather_bold)
                "nunito" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.nunito_bold)
                "ubuntu" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.ubuntu_medium)
                "opensans" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.opensans_bold)
                "lora" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.lora_semibold)
                "glacialindifference" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.glacialindifference_bold)
                "sourcesanspro" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.sourcesanspro_semibold)
                "manrope" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.manrope_bold)
                else -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
            "popupsubtitlefont" -> when (subtitleFontName()) {
                "montserrat" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.montserrat_regular)
                "merriweather" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.merriweather_light)
                "nunito" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.nunito_medium)
                "ubuntu" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.ubuntu_light)
                "opensans" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.opensans_regular)
                "lora" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.lora_regular)
                "glacialindifference" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.glacialindifference_regular)
                "sourcesanspro" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.sourcesanspro_regular)
                "manrope" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.manrope_regular)
                else -> Typeface.DEFAULT
            }
            "subtitlefont" -> when (subtitleFontName()) {
                "montserrat" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.montserrat_regular)
                "merriweather" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.merriweather_light)
                "nunito" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.nunito_regular)
                "ubuntu" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.ubuntu_light)
                "opensans" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.opensans_regular)
                "lora" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.lora_regular)
                "glacialindifference" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.glacialindifference_regular)
                "sourcesanspro" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.sourcesanspro_regular)
                "manrope" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.manrope_regular)
                else -> Typeface.DEFAULT
            }
            "h3font" -> when (subtitleFontName()) {
                "montserrat" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.montserrat_medium)
                "merriweather" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.merriweather_regular)
                "nunito" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.nunito_medium)
                "ubuntu" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.ubuntu_regular)
                "opensans" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.opensans_regular)
                "lora" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.lora_regular)
                "glacialindifference" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.glacialindifference_regular)
                "sourcesanspro" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.sourcesanspro_regular)
                "manrope" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.manrope_medium)
                else -> Typeface.DEFAULT
            }
            else -> Typeface.DEFAULT
        }
    }
    // Regular-weight branch: titles use medium or regular cuts instead of semibold or bold ones;
    // any style name not listed gets Typeface.DEFAULT.
    return when (name.lowercase()) {
        "mastertitlefont", "titlefont", "popupitemfont", "popuptitlefont" -> when (titleFontName()) {
            "montserrat" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.montserrat_medium)
            "merriweather" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.merriweather_regular)
            "nunito" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.nunito_medium)
            "ubuntu" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.ubuntu_regular)
            "opensans" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.opensans_regular)
            "lora" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.lora_regular)
            "glacialindifference" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.glacialindifference_regular)
            "sourcesanspro" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.sourcesanspro_regular)
            "manrope" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.manrope_medium)
            else -> Typeface.DEFAULT
        }
        "popupsubtitlefont" -> when (subtitleFontName()) {
            "montserrat" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.montserrat_regular)
            "merriweather" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.merriweather_light)
            "nunito" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.nunito_medium)
            "ubuntu" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.ubuntu_light)
            "opensans" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.opensans_regular)
            "lora" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.lora_regular)
            "glacialindifference" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.glacialindifference_regular)
            "sourcesanspro" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.sourcesanspro_regular)
            "manrope" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.manrope_regular)
            else -> Typeface.DEFAULT
        }
        "subtitlefont" -> when (subtitleFontName()) {
            "montserrat" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.montserrat_regular)
            "merriweather" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.merriweather_light)
            "nunito" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.nunito_regular)
            "ubuntu" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.ubuntu_light)
            "opensans" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.opensans_regular)
            "lora" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.lora_regular)
            "glacialindifference" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.glacialindifference_regular)
            "sourcesanspro" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.sourcesanspro_regular)
            "manrope" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.manrope_regular)
            else -> Typeface.DEFAULT
        }
        "h3font" -> when (subtitleFontName()) {
            "montserrat" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.montserrat_medium)
            "merriweather" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.merriweather_regular)
            "nunito" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.nunito_medium)
            "ubuntu" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.ubuntu_regular)
            "opensans" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.opensans_regular)
            "lora" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.lora_regular)
            "glacialindifference" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.glacialindifference_regular)
            "sourcesanspro" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.sourcesanspro_regular)
            "manrope" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.manrope_medium)
            else -> Typeface.DEFAULT
        }
        "backbuttonfont" -> when (titleFontName()) {
            "montserrat" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.montserrat_medium)
            "merriweather" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.merriweather_regular)
            "nunito" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.nunito_medium)
            "ubuntu" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.ubuntu_regular)
            "opensans" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.opensans_regular)
            "lora" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.lora_regular)
            "glacialindifference" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.glacialindifference_regular)
            "sourcesanspro" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.sourcesanspro_regular)
            "manrope" -> ResourcesCompat.getFont(MyApplication.appContext, R.font.manrope_medium)
            else -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        else -> Typeface.DEFAULT
    }
}

/**
 * Gives the same family choices as `font` but as font resource names in text, covering only h3,
 * subtitle and title styles; any other style name returns "sans-serif-medium".
 */
fun fontTTF(name: String): String {
    if (setting("thickFontForTitles")) {
        return when (name.lowercase()) {
            "h3font" -> when (subtitleFontName()) {
                "montserrat" -> "montserrat_medium"
                "merriweather" -> "merriweather_regular"
                "nunito" -> "nunito_medium"
                "ubuntu" -> "ubuntu_regular"
                "opensans" -> "opensans_regular"
                "lora" -> "lora_regular"
                "glacialindifference" -> "glacialindifference_regular"
                "sourcesanspro" -> "sourcesanspro_regular"
                "manrope" -> "manrope_medium"
                else -> "sans-serif"
            }
            "subtitlefont" -> when (subtitleFontName()) {
                "montserrat" -> "montserrat_regular"
                "merriweather" -> "merriweather_light"
                "nunito" -> "nunito_regular"
                "ubuntu" -> "ubuntu_light"
                "opensans" -> "opensans_regular"
                "lora" -> "lora_regular"
                "glacialindifference" -> "glacialindifference_regular"
                "sourcesanspro" -> "sourcesanspro_regular"
                "manrope" -> "manrope_regular"
                else -> "sans-serif"
            }
            "titlefont" -> when (titleFontName()) {
                "montserrat" -> "montserrat_semibold"
                "merriweather" -> "merriweather_bold"
                "nunito" -> "nunito_bold"
                "ubuntu" -> "ubuntu_medium"
                "opensans" -> "opensans_semibold"
                "lora" -> "lora_semibold"
                "glacialindifference" -> "glacialindifference_bold"
                "sourcesanspro" -> "sourcesanspro_semibold"
                "manrope" -> "manrope_bold"
                else -> "sans-serif-medium"
            }
            else -> "sans-serif-medium"
        }
    }
    // Regular-weight branch, matching the non-thick choices made in `font` for the same names.
    return when (name.lowercase()) {
        "h3font" -> when (subtitleFontName()) {
            "montserrat" -> "montserrat_medium"
            "merriweather" -> "merriweather_regular"
            "nunito" -> "nunito_medium"
            "ubuntu" -> "ubuntu_regular"
            "opensans" -> "opensans_regular"
            "lora" -> "lora_regular"
            "glacialindifference" -> "glacialindifference_regular"
            "sourcesanspro" -> "sourcesanspro_regular"
            "manrope" -> "manrope_medium"
            else -> "sans-serif"
        }
        "subtitlefont" -> when (subtitleFontName()) {
            "montserrat" -> "montserrat_regular"
            "merriweather" -> "merriweather_light"
            "nunito" -> "nunito_regular"
            "ubuntu" -> "ubuntu_light"
            "opensans" -> "opensans_regular"
            "lora" -> "lora_regular"
            "glacialindifference" -> "glacialindifference_regular"
            "sourcesanspro" -> "sourcesanspro_regular"
            "manrope" -> "manrope_regular"
            else -> "sans-serif"
        }
        "titlefont" -> when (titleFontName()) {
            "montserrat" -> "montserrat_medium"
            "merriweather" -> "merriweather_regular"
            "nunito" -> "nunito_medium"
            "ubuntu" -> "ubuntu_regular"
            "opensans" -> "opensans_regular"
            "lora" -> "lora_regular"
            "glacialindifference" -> "glacialindifference_regular"
            "sourcesanspro" -> "sourcesanspro_regular"
            "manrope" -> "manrope_medium"
            else -> "sans-serif"
        }
        else -> "sans-serif-medium"
    }
}

/**
 * The view must already be measured: Bitmap.createBitmap throws for a zero width or height.
 * Drawing into the bitmap captures the view as currently rendered.
 */
fun View.getBitmapFromView(): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    return bitmap
}

fun View.getBottomPadding(): Int {
    return paddingBottom
}

/**
 * Rounds to whole pixels, e.g. 8 dp at density 2.625 is 21 px.
 */
val Number.dp2px: Int
    get() = (toFloat() * displayMetrics.density).roundToInt()

/**
 * No rounding, so fractional dp values are kept.
 */
val Number.px2dp: Float
    get() = toFloat() / displayMetrics.density

fun JsonObject.getNullable(key: String): JsonElement? {
    // A key that maps to JsonNull is treated the same as a missing key, so both return null.
    val element = get(key) ?: return null
    if (element is JsonNull) {
        return null
    }
    return element
}

/**
 * Same size as `physicalScreenRectPx`, converted to dp with the system density.
 */
val Context.physicalScreenRectDp: RectF
    get() {
        val rect = physicalScreenRectPx
        return RectF(0f, 0f, rect.right.px2dp, rect.bottom.px2dp)
    }

/**
 * getRealMetrics reports the full display size, including any area covered by system bars.
 */
val Context.physicalScreenRectPx: Rect
    get() {
        val windowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
    }

/**
 * The dp form of `screenRectPx`.
 */
val screenRectDp: RectF
    get() {
        val rect = screenRectPx
        return RectF(0f, 0f, rect.right.px2dp, rect.bottom.px2dp)
    }

/**
 * Built from the system display metrics, which can be smaller than the real size given by
 * `physicalScreenRectPx`.
 */
val screenRectPx: Rect
    get() = Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)

/**
 * The receiver must be a BitmapDrawable; any other drawable type throws ClassCastException at the
 * cast. The default colors are read from the current theme at each call.
 */
fun Drawable.gradient(top: Int = theme("top"), bottom: Int = theme("bottom")): Drawable {
    val bitmap = (this as BitmapDrawable).bitmap
    val width = bitmap.width
    val height = bitmap.height
    val gradientBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(gradientBitmap)
    canvas.drawBitmap(bitmap, null, Rect(0, 0, width, height), null)
    val paint = Paint()
    paint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), top, bottom, Shader.TileMode.CLAMP)
    // SRC_IN keeps the gradient only where the icon has pixels, so the icon's shape is filled top
    // to bottom with the gradient while its transparent areas stay clear.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    return BitmapDrawable(MyApplication.appContext.resources, gradientBitmap)
}

/**
 * Small metadata style: placeholder color, metadata size and 1.2 line spacing; font padding stays
 * on, unlike the other text styles here.
 */
fun TextView.h3() = let { tv ->
    tv.typeface = font("h3font")
    tv.setTextColor(theme("placeholder"))
    tv.textSize = sizeStyle("metadatafontsize")
    tv.setLineSpacing(0f, 1.2f)
    tv.includeFontPadding = true
    tv.selectionStuff()
}

/**
 * Only the key-up of Back is consumed, after clearing focus and hiding the keyboard; the key-down
 * and all other keys return false for normal handling.
 */
fun handleDismission(view: View, event: KeyEvent?): Boolean {
    val keyEvent = event ?: return false
    return if (keyEvent.keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
        view.removeFocusAndHideKeyboard()
        true
    } else {
        false
    }
}

/**
 * Tries each meaning of `link` in order: the feedback address, a saved reply draft, a compose
 * command, an item action, a site URL that maps to an in-app screen, any other URL, and an
 * Endpoint object. The first match starts its screen and returns; anything unhandled goes to an
 * external app.
 */
fun handleLink(
    link: Any?,
    fragment: GodFragment,
    forceInternal: Boolean = false,
    view: View? = null
) {
    // Checked before the null check; comparing null to a string is simply false, so this order is
    // harmless.
    if (link == "mailto:$devEmail") {
        sendFeedback(fragment)
        return
    }
    if (link == null) return
    val linkString = link as? String
    if (linkString != null) {
        // Blank links and links that end in "=" with no value are ignored when they point at the
        // site, so an empty "item?id=" style prefix never opens a screen.
        if (linkString.isBlank() || linkString.endsWith("=") && (linkString.isHNItem || linkString.startsWith(
                hostName
            ))
        ) return
        // A link holding a JSON triple is a saved draft; its third value is the reply type. Any
        // parse failure falls through to the next interpretation.
        try { // compose reply link
            val draft = Gson().fromJson<Triple<String, String, ReplyType>?>(linkString)
            if (draft != null) {
                val intent = fragment.intentOfType("ReplyFragment")
                intent.putExtra("replyType", draft.third)
                intent.putExtra("draft_dict", draft)
                val itemGoToNotification = fragment.uniqueUUID + "_itemGoToNotification"
                intent.putExtra("itemGoToNotification", itemGoToNotification)
                fragment.startActivity(intent)
                return
            }
        } catch (e: Exception) {
        }
        // The text before the first ':' is parsed as a ReplyType. For reply and edit types, the
        // rest of the link after "type:" is the id of the item being answered or edited.
        try { // compose link
            val str = linkString.split(":")[0]
            val replyType: ReplyType? = Gson().fromJson<ReplyType?>(str)
            if (replyType != null) {
                val intent = fragment.intentOfType("ReplyFragment")
                intent.putExtra("replyType", replyType)
                val list = listOf(ReplyType.ReplyTypeReply, ReplyType.ReplyTypeEdit)
                if (replyType in list) {
                    val replyID = linkString.removePrefix("$str:")
                    val itemAddNotification =
                        fragment.uniqueUUID + "_reply_added"
                    intent.putExtra("item", replyID)
                    intent.putExtra("itemAddNotification", itemAddNotification)
                }
                fragment.startActivity(intent)
                return
            }
        } catch (e: Exception) {
        }

        // Command links have the form "action:id"; a missing id ends handling with no effect.
        for (opt in listOf("menu:", "vote:", "fav:", "hide:", "block:")) {
            if (linkString.startsWith(opt)) {
                val action = linkString.substringBefore(":")
                val id = linkString.substringAfter("$action:").toStringOrNull() ?: return
                if (action == "block") {
                    blockAlert(id, fragment)
                    return
                }
                // The item must be one the fragment currently holds; an unknown id is ignored.
                val item = fragment.itemWithId(id) ?: return
                when (action) {
                    "vote" -> {
                        if (item.canVote) {
                            fragment.handleVote(item)
                            // Read after `handleVote`, so the vibration reflects the new vote
                            // state. An item that cannot be voted shakes the tapped view instead,
                            // when one was passed.
                            vibrate(item.voteStatus != 1)
                        } else {
                            if (view != null) {
                                view.shake()
                            }
                        }
                    }
                    "fav" -> {
                        fragment.handleFav(item)
                        vibrate(!item.checkIfFavorited)
                    }
                    "hide" -> {
                        fragment.handleHide(item)
                        vibrate()
                    }
                    "menu" -> {
                        fragment.showOptionsForItem(item)
                    }
                }
                return
            }
        }
    }
    // Site-relative item paths get `hostName` in front so they pass the URL check below; any other
    // value, including an Endpoint, is kept as is.
    val string: Any = if (linkString != null && linkString.isHNItem) {
        "$hostName$linkString"
    } else {
        link
    }
    var fragmentName = "DetailFragment"
    var queryOrIdOrSite: String? = null
    var didOpen = false
    if (string is String && Patterns.WEB_URL.matcher(string).matches()) {
        var urlString: String = string
        // The bare site address maps to the "news" page so it can match the Home endpoint.
        if (urlString == hostName)
            urlString = "${urlString}news"
        val uri: Uri = Uri.parse(urlString)
        val host = uri.host
        // Only links whose host equals `domain` are routed to in-app screens; `forceInternal`
        // skips this routing and sends the URL straight to the browser step below.
        if (!forceInternal && host == domain) {
            // Strips the leading slash, e.g. "/item" becomes "item", which is the form endpoint
            // paths use.
            val controller = uri.path?.drop(1)
            val query = uri.query
            val querySuffix: String = if (query.isNullOrEmpty()) "" else
                "?$query"
            val pathAndQuery = controller + querySuffix
            var initialPathComponent: String? = null
            val equalsIndex = pathAndQuery.indexOf("=")
            if (equalsIndex >= 0) {
                initialPathComponent = pathAndQuery.substring(0, equalsIndex + 1)
            }
            // A known endpoint is copied through JSON before its path is replaced with the full
            // URL, so the shared `endpoints` entry keeps its short path.
            val knownEndpoint: Endpoint? = endpoints.find { endp -> endp.path == controller }
            if (knownEndpoint != null) {
                val endpointCopy = Gson().fromJson<Endpoint>(Gson().toJson(knownEndpoint))
                if (controller == "leaders") fragmentName = "LeaderFragment"
                endpointCopy.path = urlString
                queryOrIdOrSite = Gson().toJson(endpointCopy)
            } else if (controller != "user") {
                // Only these list pages get a generated endpoint; any other path on the site
                // leaves `queryOrIdOrSite` null and opens in the browser.
                for (con in listOf(
                    "from",
                    "submitted",
                    "threads",
                    "front",
                    "item",
                    "hidden",
                    "upvoted",
                    "favorites"
                )) {
                    if (con == controller) {
                        val newSecondaryTitle: String = when (controller) {
                            "threads" -> {
                                "Comment Threads"
                            }
                            "submitted" -> {
                                "Submissions"
                            }
                            "upvoted" -> {
                                if (urlString.contains("comments=t"))
                                    "Upvoted Comments"
                                else
                                    "Upvoted Stories"
                            }

                            "favorites" -> {
                                if (urlString.contains("comments=t"))
                                    "Favorite Comments"
                                else
                                    "Favorites Stories"
                            }
                            "hidden" -> {
                                "Hidden"
                            }
                            else -> {
                                con
                            }
                        }

                        // The title comes from the page type plus the first of the id, site or day
                        // query values. Example: "submitted" with id=abc gives "Submissions: abc",
                        // while "front" with a day value uses just that value as the title.
                        var newTitle = newSecondaryTitle.capitalize()
                        val queryValue =
                            uri.getQueryParameter("id")
                                ?: uri.getQueryParameter("site") ?: uri.getQueryParameter(
                                    "day"
                                )
                        if (queryValue != null && !queryValue.isEmpty()) {
                            newTitle = "$newTitle: $queryValue"

                            if (controller == "front") {
                                newTitle = queryValue
                            }
                        }
                        val endpoint = Endpoint(
                            newTitle,
                            R.drawable.specificlink,
                            urlString,
                            true,
                            null
                        )
                        queryOrIdOrSite = Gson().toJson(endpoint)
                    }
                }
            } else {
                // A user page without an id query leaves `queryOrIdOrSite` null, so it opens in
                // the browser.
                val userId = uri.getQueryParameter("id")
                if (userId != null) {
                    val endpoint = Endpoint(userId, R.drawable.user, urlString, true, null)
                    queryOrIdOrSite = Gson().toJson(endpoint)
                    fragmentName = "UserFragment"
                }
            }
        }
        // Nothing matched an in-app screen: PDF links, or any link when "forceExternalBrowser" is
        // on, go to an external app; everything else opens in the internal browser.
        if (queryOrIdOrSite == null) {
            if (!urlString.contains(".pdf", true) && !setting("forceExternalBrowser")) {
                openLinkInInternalBrowser(urlString, fragment, false)
            } else {
                urlString.openExternalLink(fragment)
            }
            didOpen = true
        }
    } else if (string is Endpoint) {
        // An Endpoint object is passed through as JSON to the default detail screen.
        queryOrIdOrSite = Gson().toJson(string)
    }
    // Last resort for a link that is neither a URL nor an Endpoint: a string is handed to an
    // external app, and the fragment's selection is cleared in every case.
    if (!didOpen) {
        val qs = queryOrIdOrSite
        if (qs != null) {
            val intent = fragment.intentOfType(fragmentName)
            intent.putExtra("endpoint", qs)
            fragment.startActivity(intent)
        } else {
            linkString?.openExternalLink(fragment)
            fragment.deselect()
        }
    }
}

/**
 * A full URL is returned as is; a path such as "news" gets `hostName` in front.
 */
fun hnPath(endpoint: Endpoint): String {
    if (Patterns.WEB_URL.matcher(endpoint.path).matches()) {
        return endpoint.path
    }
    return hostName + endpoint.path
}

/**
 * Precedence: a manual override wins when allowed, then the system night mode when following the
 * system, and otherwise the app's own "darkMode" setting.
 */
val isDarkMode: Boolean
    get() {
        return if (setting("longPressToolbarToSwitchThemes") && overriddenTheme >= 0) {
            overriddenTheme == 1
        } else if (setting("useSystemDarkModeSetting")) {
            val nightModeFlags =
                MyApplication.appContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            nightModeFlags == Configuration.UI_MODE_NIGHT_YES
        } else {
            setting("darkMode")
        }
    }

/**
 * Uses the store's market scheme; when no app handles it, `openExternalLink` catches the exception
 * and only logs it.
 */
fun launchRateLink(fragment: GodFragment) {
    val uri = "market://details?id=" + fragment.context?.packageName
    uri.openExternalLink(fragment)
}

/**
 * Must run before anything that reads `preferences`. The stored JSON is a list of (path, enabled)
 * pairs written by `saveEndpoints`; when nothing is stored, the defaults' own pairs are used, so
 * the order and flags stay as declared.
 */
fun loadEndpoints() {
    preferences = MyApplication.appContext.getSharedPreferences(
        "${MyApplication.appContext.packageName}_preferences",
        Context.MODE_PRIVATE
    )
    endpoints = defaultEndlist
    val str = preferences.getString("endpoints", defaultEndlist.storageGson())
    if (str != null) {
        val cache = Gson().fromJson<Array<Pair<String, Boolean>>>(str)
        for (arr in cache) {
            // Stored paths with no matching endpoint are skipped, and endpoints missing from
            // storage keep their default enabled flag.
            val endpoint: Endpoint? = endpoints.find { endp -> endp.path == arr.first }
            endpoint?.enabled = arr.second // leave unchanged when doesn't exist
        }
        // Sorts by each endpoint's position in storage. An endpoint absent from storage gets
        // indexOf(null), which is -1, so it moves ahead of the stored ones; sortBy is stable, so
        // several such endpoints keep their declared order.
        endpoints.sortBy { endp ->
            val fst = cache.find { pair -> pair.first == endp.path }
            cache.indexOf(fst)
        }
    }
}

/**
 * Uses the title font and the title size, since "mastertitlefontsize" resolves to "titlefontsize".
 */
fun TextView.masterTitle() = let { tv ->
    tv.typeface = font("mastertitlefont")
    tv.setTextColor(theme("title"))
    tv.textSize = sizeStyle("mastertitlefontsize")
    tv.setLineSpacing(0f, 1f)
    tv.includeFontPadding = false
    tv.selectionStuff()
}

/**
 * Removes only trailing '\n' characters; spaces and '\r' at the end remain, and text made only of
 * line breaks becomes empty.
 */
fun CharSequence.noTrailingWhiteLines(): CharSequence {
    var string: CharSequence = this
    while (string.isNotEmpty() && string[string.length - 1] == '\n') {
        string = subSequence(0, string.length - 1)
    }
    return string
}

/**
 * Replaces the clipboard with a plain-text copy so styled spans are dropped. Each loop step
 * replaces the whole clip, so with several items only the last item's text remains.
 */
fun onInterceptClipDataToPlainText() {
    val clipboard =
        (MyApplication.appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
    val clip = clipboard.primaryClip

    if (clip != null) {
        for (i in 0 until clip.itemCount) {
            val coercedText = clip.getItemAt(i).coerceToText(MyApplication.appContext)
            val oldContent = (coercedText as? Spanned)?.toString() ?: coercedText
            clipboard.setPrimaryClip(ClipData.newPlainText("rebase_copy", oldContent))
        }
    }
}

/**
 * Any failure, such as no app for the URI, is printed and swallowed, so callers get no signal that
 * nothing opened.
 */
fun String.openExternalLink(fragment: GodFragment) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(this))
        fragment.startActivity(intent)
    } catch (e: Exception) {
        println("Exception handling link: $e")
    }
}

/**
 * The URL and the flag travel as the "url" and "shouldTryToCatchCK" extras to the screen that
 * `intentOfType` builds.
 */
fun openLinkInInternalBrowser(
    link: String,
    fragment: GodFragment,
    shouldTryToCatchCK: Boolean = false
) {
    val intent = fragment.intentOfType("WebFragment")
    intent.putExtra("url", link)
    intent.putExtra("shouldTryToCatchCK", shouldTryToCatchCK)
    fragment.startActivity(intent)
}


fun SpannableString.paragraphSpacingStuff(): SpannableString {
    // start @ +1 so only the second line break of each pair gets the absolute size
    val pattern = "\n\n"
    val matcher = Pattern.compile(pattern).matcher(this)
    while (matcher.find()) {
        // The size comes from the "paragraphspace" setting and the true argument makes it dp, so
        // the gap between paragraphs scales with density; e.g. "a\n\nb" gets the span on index 2
        // only.
        setSpan(AbsoluteSizeSpan(sizeStyle("paragraphspace").toInt(), true),
            matcher.start() + 1, matcher.end(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return this
}

/**
 * Ends any rotation started by `shake`, which stores its animator in the view's tag, so the pop
 * animation does not run on a tilted view; the tag is cleared either way.
 */
fun View.pop() {
    (tag as? ObjectAnimator)?.end()
    tag = null
    vibrate()
    startAnimation(AnimationUtils.loadAnimation(context, R.anim.pop))
}

fun TextView.popupItem() = let { tv ->
    tv.typeface = font("popupitemfont")
    tv.setTextColor(theme("popupitemtext"))
    tv.textSize = sizeStyle("popupitemfontsize")
    tv.setLineSpacing(0f, 1.2f)
    tv.includeFontPadding = false
    tv.selectionStuff()
}

fun TextView.popupSubtitle() = let { tv ->
    tv.typeface = font("popupsubtitlefont")
    tv.setTextColor(theme("popupsubtitle"))
    tv.textSize = sizeStyle("popupsubtitlefontsize")
    tv.setLineSpacing(0f, 1.2f)
    tv.includeFontPadding = false
    tv.selectionStuff()
}

fun TextView.popupTitle() = let { tv ->
    tv.typeface = font("popuptitlefont")
    tv.setTextColor(theme("middle"))
    tv.textSize = sizeStyle("popuptitlefontsize")
    tv.setLineSpacing(0f, 1f)
    tv.includeFontPadding = false
    tv.selectionStuff()
}

/**
 * Prefers the ".commtext" node, removing its reply link and storing its HTML. Without one, the
 * text of ".comment" is stored, and text that contains both '[' and ']' also becomes the item tag.
 * With a null item only the reply link removal takes effect.
 */
fun Element.readCommentFrom(item: HackerNewsItem?) {
    val comm = selectFirst(".commtext")
    if (comm != null) {
        comm.selectFirst(".reply")?.remove()
        if (item != null) {
            item.commentTextUnformatted = comm.html()?.toStringOrNull()
            return
        }
    } else {
        val comm2 = selectFirst(".comment")
        if (comm2 != null) {
            if (item != null) {
                item.commentTextUnformatted = comm2.text()?.toStringOrNull()
            }
            if (item != null) {
                val um = item.commentTextUnformatted
                if (um != null && um.contains("[") && um.contains("]")) {
                    item.itemTag = um.trim().toString()
                }
            }
        }
    }
}

@Throws(IOException::class)
fun readFile(path: String): String {
    // Reads the whole asset as text and closes the stream; a missing asset throws IOException.
    return MyApplication.appContext.assets.open(path).bufferedReader().use { it.readText() }
}

/**
 * Marks every row as changed so visible rows rebind; the item count and positions are unchanged.
 */
fun RecyclerView.reload() {
    adapter?.let { it.notifyItemRangeChanged(0, it.itemCount) }
}

fun ConcatAdapter.removeAllAdapters() {
    // reversed() builds a separate list, so removing adapters from the ConcatAdapter does not
    // disturb the iteration.
    for (adapter in adapters.reversed()) {
        // removes one adapter from the concatenated list and detaches it
        removeAdapter(adapter)
    }
}

fun removeAllHistory() {
    // Both keys get an empty JSON list rather than being removed, so later reads parse an empty
    // list instead of falling back to a default.
    preferences.edit(commit = true) { putString("history", Gson().toJson(ArrayList<HackerNewsItem>())) }
    // The list in memory too, or the next addToViewHistory would store the old ids again
    viewHistory.clear()
    preferences.edit(commit = true) { putString("viewHistory", Gson().toJson(ArrayList<String>())) }
}

/**
 * Removes only the first entry with that id and posts the removal notification only when something
 * was removed; an unknown id changes nothing.
 */
fun removeFromHistory(itemId: String) {
    val stored = preferences.getString("history", Gson().toJson(ArrayList<HackerNewsItem>()))
    if (stored != null) {
        val items = Gson().fromJson<ArrayList<HackerNewsItem>>(stored)
        val firstIndex = items.indexOfFirst { item -> item.hackerNewsItemId == itemId }
        if (firstIndex >= 0) {
            items.removeAt(firstIndex)
            preferences.edit(commit = true) { putString("history", Gson().toJson(items)) }
            postNotification("notify_remove_item_with_id", itemId)
        }
    }
}

fun RecyclerView.removeItemDecorations() {
    // Walks from the last index down, because removing an entry shifts the later indexes; only
    // DividerItemDecorator instances are removed.
    for (i in itemDecorationCount - 1 downTo 0) {
        val decorator = getItemDecorationAt(i)
        if (decorator is DividerItemDecorator) {
            removeItemDecorationAt(i)
        }
    }
}

/**
 * Adds over each link's range a URLSpan with the same URL whose draw state turns underline off.
 * The receiver is not changed; a new SpannedString is returned.
 */
fun SpannedString.removeLinksUnderline(): SpannedString {
    val s = SpannableString(this)
    val spans = s.getSpans(0, s.length, URLSpan::class.java)

    for (span in spans) {
        val url = span.url
        s.setSpan(object : URLSpan(url) {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, s.getSpanStart(span), s.getSpanEnd(span), 0)
    }

    return SpannedString(s)
}

/**
 * Does nothing when the view has no parent or its parent is not a ViewGroup.
 */
fun View.removeSelf() {
    (parent as? ViewGroup)?.removeView(this)
}

fun View.rippleTheme(setRipple: Int = 21.dp2px, useRipple: Boolean = false) {
    if (useRipple) {
        foreground
    } else {
        // With no content or mask the ripple is unbounded, so the radius in pixels (21 dp by
        // default) sets how far it spreads.
        background = RippleDrawable(themeColor("highlightripple"), null, null).apply {
            radius = setRipple
        }
    }
}

/**
 * The eight values are the x and y radius for each of the four corners, all set to the same value.
 */
fun roundedBackgroundColor(
    color: Int,
    radius: Float = MyApplication.appContext.resources.getDimension(R.dimen.cornerradius),
): Drawable {
    val radii = floatArrayOf(radius, radius, radius, radius,
        radius, radius, radius, radius)
    val c = ShapeDrawable(RoundRectShape(radii, null, null))
    c.paint.color = color
    c.paint.style = Paint.Style.FILL
    c.paint.isAntiAlias = true
    c.paint.flags = Paint.ANTI_ALIAS_FLAG
    return c
}

/**
 * Accepts an array or list of color strings, one color string, or an IntArray; any other type
 * returns null. A bad color string makes Color.parseColor throw, and non-string elements throw at
 * the cast.
 */
fun <T : Any> roundedGradient(
    source: T,
    hasBorder: Boolean = false,
    radius: Float = MyApplication.appContext.resources.getDimension(R.dimen.cornerradius),
): Drawable? {
    var colors = when (source) {
        is Array<*> -> source.map { Color.parseColor(it as String) }.toIntArray()
        is List<*> -> source.map { Color.parseColor(it as String) }.toIntArray()
        is String -> intArrayOf(Color.parseColor(source))
        is IntArray -> source
        else -> return null
    }
    if (colors.count() == 1) {
        // A single color is doubled so the gradient draws as a flat fill.
        colors = intArrayOf(colors.first(), colors.first())
    }
    if (colors.count() < 2) {
        return null
    }
    // Only the first two colors are used; an empty source returns null at the check above.
    colors = colors.take(2).toIntArray()
    val c = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
    if (hasBorder)
        c.setStroke(1.dp2px, theme("separator"))
    c.cornerRadius = radius
    return c
}

/**
 * With `focus`, a state list shows the highlight color while selected and the popup background
 * otherwise, and the ripple goes on the foreground so it draws over that; without it the ripple
 * becomes the background.
 */
fun View.roundedRowTheme(
    focus: Boolean = false,
) {
    isFocusable = true
    isClickable = true
    if (focus) {
        val listDrawable = StateListDrawable()
        listDrawable.setExitFadeDuration(exitFadeDuration)
        listDrawable.alpha = 255
        listDrawable.addState(intArrayOf(android.R.attr.state_selected),
            roundedBackgroundColor(theme("highlight")))
        listDrawable.addState(StateSet.WILD_CARD, roundedBackgroundColor(theme("popupbg")))
        listDrawable.setEnterFadeDuration(enterFadeDuration)
        background = listDrawable
    }
    // The white rounded mask limits the ripple to the rounded shape, and the transparent content
    // leaves the view itself uncolored.
    val backDrawable = RippleDrawable(
        themeColor("highlight"),
        ColorDrawable(Color.TRANSPARENT),
        roundedBackgroundColor(Color.WHITE)
    )
    if (focus) {
        foreground = backDrawable
    } else {
        background = backDrawable
    }
}

/**
 * Same scheme as `roundedRowTheme` with square corners and the plain background color for the
 * unselected state.
 */
fun View.rowTheme(focus: Boolean = false) {
    isFocusable = true
    isClickable = true
    if (focus) {
        val listDrawable = StateListDrawable()
        listDrawable.setExitFadeDuration(exitFadeDuration)
        listDrawable.alpha = 255
        listDrawable.addState(intArrayOf(android.R.attr.state_selected),
            ColorDrawable(theme("highlight")))
        listDrawable.addState(StateSet.WILD_CARD, ColorDrawable(theme("background")))
        listDrawable.setEnterFadeDuration(enterFadeDuration)
        background = listDrawable
    }
    val backDrawable = RippleDrawable(
        themeColor("highlight"),
        ColorDrawable(Color.TRANSPARENT),
        ColorDrawable(Color.WHITE)
    )
    if (focus) {
        foreground = backDrawable
    } else {
        background = backDrawable
    }
}

/**
 * Detaches the view from any earlier parent first, because addView throws when the child already
 * has one.
 */
fun ViewGroup.safeAddView(v: View?) {
    v?.removeSelf()
    addView(v)
}

/**
 * A null callback still marks the view focusable and clickable, but clicks then do nothing.
 */
fun View.safeOnClickListener(onSafeClick: ((View) -> Unit)?) {
    isFocusable = true
    isClickable = true
    // Connect a click listener
    setOnClickListener(SafeClickListener { onSafeClick?.invoke(it) })
}

/**
 * Writes only paths and enabled flags in the current order, which `loadEndpoints` reads back.
 */
fun saveEndpoints() {
    preferences.edit(commit = true) { putString("endpoints", endpoints.storageGson()) }
}

/**
 * Sends a message to the feedback address with diagnostics about the build and device; a non-blank
 * `body` is placed above the diagnostics.
 */
fun sendFeedback(fragment: GodFragment, body: String = "") {
    val intent = Intent(Intent.ACTION_SENDTO)
    intent.data = Uri.parse("mailto:") // "only email apps should handle this"
    val email = Intent(Intent.ACTION_SEND)
    email.putExtra(Intent.EXTRA_EMAIL, arrayOf(devEmail))
    email.putExtra(Intent.EXTRA_SUBJECT,
        fragment.resources.getString(R.string.app_name) + " (Android) Feedback")
    // Uses the shared `dateFormatter`.
    val formattedDate: String = dateFormatter.format(Calendar.getInstance().getTime())
    val optionalMessage = if (!body.isBlank())
        "\n$body\n\n" else ""
    val osVersion = System.getProperty("os.version") ?: "NOT AVAILABLE"
    email.putExtra(Intent.EXTRA_TEXT,
        """Hello Sam:


${optionalMessage}Diagnostics info:

App Version: 45.0
OS Version: $osVersion
App Name: ${fragment.resources.getString(R.string.app_name)}
Bundle Identifier: ${MyApplication.appContext.packageName}
VERSION_CODE: 45
SDK Version: API ${Build.VERSION.SDK_INT} (Android ${Build.VERSION.RELEASE})
Device: ${Build.DEVICE}
Model: ${Build.MODEL}
Product: ${Build.PRODUCT}
Manufacture: ${Build.MANUFACTURER}
Epoch: ${Build.TIME}
Time: $formattedDate
hack_pro: ${checkIfPro()}""")
    // The SENDTO selector with a mailto URI limits the chooser to email apps, while the
    // ACTION_SEND intent carries the address, subject and body.
    email.selector = intent
    try {
        fragment.startActivity(Intent.createChooser(email, "Send email..."))
    } catch (ex: ActivityNotFoundException) {
        "Email client not found".toast()
    }
}

fun View.setBottomPadding(bottomPadding: Int) {
    setPadding(
        paddingLeft,
        paddingTop,
        paddingRight,
        bottomPadding
    )
}

fun ImageView.setGradientImageDrawable(icon: Int?) {
    when (icon) {
        null -> {
            setImageDrawable(null)
        }
        R.drawable.block,
        R.drawable.delete,
        -> {
            val blockIcon = resources.getDrawable(icon)
            blockIcon.tinted(red)
                .let { setImageDrawable(it) }
        }
        else -> {
            val tDrawable = resources.getDrawable(icon)
            tDrawable.gradient().let { setImageDrawable(it) }
        }
    }
}

fun RecyclerView.setOverflowColor() {
    setEdgeEffectFactory(object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(
            view: RecyclerView,
            direction: Int,
        ): EdgeEffect {
            val edgeEffectView = EdgeEffect(view.context)
            edgeEffectView.color = theme("highlight")
            return edgeEffectView
        }
    })
}

fun ImageView.setTintedImageDrawable(icon: Int?, tint: Any) { // Int | String
    when (icon) {
        null -> {
            setImageDrawable(null)
        }
        else -> {
            val tDrawable = resources.getDrawable(icon)
            tDrawable.tinted(tint).let { setImageDrawable(it) }
        }
    }
}

fun View.shake() {
    vibrate(true)
    val animator = ObjectAnimator.ofFloat(this, "rotation", 0f, 22f, 0f, -22f, 0f).apply {
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                this@shake.tag = null
            }
        })
        repeatCount = 4
        duration = 100
    }
    this.tag = animator
    animator.start()
}

fun shareLink(
    link: String,
    fragment: GodFragment,
) {
    // Returns without sharing when the fragment has no parent activity.
    val activity: Context = fragment.parentActivity ?: return
    val intent = Intent().setAction(Intent.ACTION_SEND)

    intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", activity.packageName)
    intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", activity.packageName)

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

    var context: Context? = activity
    var launchingActivity: Activity? = null
    // Unwraps context wrappers until an Activity is found, so the calling-activity extras name the
    // real activity.
    while (context is ContextWrapper) {
        if (context is Activity) {
            launchingActivity = context
            break
        }
        context = context.baseContext
    }
    if (launchingActivity != null) {
        val name = launchingActivity.componentName
        intent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", name)
        intent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", name)
    }
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, link as CharSequence)
    intent.action = Intent.ACTION_SEND
    // Stream, clip data and the read-permission grant are cleared, so only the text link is shared
    // and no URI access is granted.
    intent.removeExtra(Intent.EXTRA_STREAM)
    intent.clipData = null
    // Clears just the read-permission bit and keeps the other flags, including
    // FLAG_ACTIVITY_NEW_DOCUMENT.
    intent.flags = intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION.inv()

    val chooser = Intent.createChooser(intent, "Share link", null)
    activity.startActivity(chooser)
}

/**
 * User-adjustable sizes come from preferences with `default_size` as the fallback; some names
 * reuse another size and others are fixed. The popup button and item sizes come from the defaults,
 * not the user's choice, e.g. "popupitemfontsize" is 16 - 2 = 14 whatever the title size is set
 * to. Unknown names get 17f.
 */
fun sizeStyle(name: String): Float {
    return when (name.lowercase()) {
        "backbuttonfontsize" -> {
            22f
        }
        "linespace" -> {
            preferences.getFloat("linespace", default_size(name))
        }
        "paragraphspace" -> {
            preferences.getFloat("paragraphspace", default_size(name))
        }
        "mastertitlefontsize" -> {
            sizeStyle("titlefontsize")
        }
        "titlefontsize" -> {
            preferences.getFloat("titlefontsize", default_size(name))
        }
        "popuptitlefontsize" -> {
            sizeStyle("titlefontsize")
        }
        "notificationfontsize" -> {
            15f
        }
        "subtitlefontsize" -> {
            preferences.getFloat("subtitlefontsize", default_size(name))
        }
        "metadatafontsize" -> {
            preferences.getFloat("metadatafontsize", default_size(name))
        }
        "popupbuttonfontsize" -> {
            default_size("subtitlefontsize") - 2
        }
        "popupitemfontsize" -> {
            default_size("titlefontsize") - 2
        }
        "popupsubtitlefontsize" -> {
            sizeStyle("subtitlefontsize")
        }
        "searchbarsize" -> {
            16f
        }
        "titlesmallfontsize" -> {
            sizeStyle("subtitlefontsize")
        }
        else -> 17f
    }
}

/**
 * FLAG_IGNORE_GLOBAL_SETTING makes the feedback fire regardless of the system haptics setting, so
 * only the app's own setting can turn it off.
 */
fun View.smoothVibrate() {
    if (setting("hapticFeedbackOnInAppOptions")) {
        performHapticFeedback(
            HapticFeedbackConstants.VIRTUAL_KEY,
            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
        )
    }
}

/**
 * Haptic feedback runs before the listener.
 */
fun View.smoothVibrateOnClickListener(listener: View.OnClickListener) {
    this.safeOnClickListener {
        smoothVibrate()
        listener.onClick(it)
    }
}

/**
 * Works on a clone; the result is midnight at the start of the same day in the calendar's own time
 * zone.
 */
fun Calendar.startOfDay(): Calendar {
    val calendar = ((clone()) as Calendar)
    calendar[Calendar.HOUR_OF_DAY] = 0 // set hour to midnight
    calendar[Calendar.MINUTE] = 0 // set minutes to zero
    calendar[Calendar.SECOND] = 0 // set seconds to zero
    calendar[Calendar.MILLISECOND] = 0
    return calendar
}

/**
 * Only path and enabled flag are stored, so titles, icons and descriptions always come from
 * `defaultEndlist`.
 */
fun Array<Endpoint>.storageGson(): String {
    val cache = map { Pair(it.path, it.enabled) } // reference path which is fixed/hard-coded/small/non-derived
    return Gson().toJson(cache)
}

/**
 * Subtitle color, font and size with 1.2 line spacing.
 */
fun TextView.subtitle() = let { tv ->
    tv.typeface = font("subtitlefont")
    tv.setTextColor(theme("subtitle"))
    tv.textSize = sizeStyle("subtitlefontsize")
    tv.setLineSpacing(0f, 1.2f)
    tv.includeFontPadding = false
    tv.selectionStuff()
}

/**
 * The default "androiddefault" matches no family in `font` or `fontTTF`, so the system fallback is
 * used.
 */
fun subtitleFontName(): String? {
    return preferences.getString("subtitlefont", "androiddefault")
}

/**
 * 1 means a dark background; dark text is the same color with or without "lowContrastText", so
 * that setting only affects dark mode.
 */
fun textColorHEX(bgColor: Int): String {
    return if (bgColor == 1) {
        if (setting("lowContrastText")) {
            "#b0b0b0"
        } else {
            "#FFFFFF"
        }
    } else {
        if (setting("lowContrastText")) {
            "#272727"
        } else {
            "#272727" // same as above
        }
    }
}

fun SwitchCompat.theme() {
    // Entries are checked in order, so a disabled switch uses the disabled colors even when
    // checked; the last entry is the fallback for an enabled, unchecked switch.
    thumbTintList = colorStateListOf(
        intArrayOf(-android.R.attr.state_enabled) to theme("switchdisabledthumb"),
        intArrayOf(android.R.attr.state_checked) to theme("middle"),
        intArrayOf(android.R.attr.state_pressed) to theme("middle"),
        intArrayOf(0) to theme("switchoffthumb")
    )
    trackTintList = colorStateListOf(
        intArrayOf(-android.R.attr.state_enabled) to theme("switchdisabledtrack"),
        intArrayOf(android.R.attr.state_checked) to theme("highlightripple"),
        intArrayOf(android.R.attr.state_pressed) to theme("highlightripple"),
        intArrayOf(0) to theme("switchofftrack")
    )
}

/**
 * Covers the screen with a snapshot of the old layout, then shrinks it away with a circular reveal
 * so the restyled layout shows through. The flag stops a second call from stacking overlays while
 * one is running.
 */
fun themeAboutToChange(fragment: GodFragment) = fragment.run {
    if (!themeChangingImageViewVisible) {
        themeChangingImageViewVisible = true
        val bitmap = rootLayout.getBitmapFromView()
        val iv = ImageView(requireContext())
        // The highest elevation draws the snapshot above every sibling in the root layout.
        iv.elevation = Float.MAX_VALUE
        iv.setImageBitmap(bitmap)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        iv.layoutParams = layoutParams
        rootLayout.addView(iv)
        CoroutineScope(Dispatchers.Main).launch {
            // Waits `switchAnimationDuration` so the new theme can be applied beneath the snapshot
            // before the reveal starts.
            delay(
                switchAnimationDuration)
            iv.run {
                val cx = width / 2
                val cy = height / 2
                // Half the diagonal, so the circle first covers the whole view, e.g. a 1080 by
                // 1920 view gives sqrt(540² + 960²) ≈ 1101.4.
                val finalRadius = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()
                val anim = ViewAnimationUtils.createCircularReveal(this, cx, cy, finalRadius, 0f)
                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The snapshot is taken out of the layout, so its bitmap is not kept.
                        (iv.parent as? ViewGroup)?.removeView(iv)
                        themeChangingImageViewVisible = false
                    }
                })
                anim.start()
            }
        }
    }
}

/**
 * One color for every state, built from the named theme color.
 */
fun themeColor(name: String): ColorStateList {
    return ColorStateList.valueOf(theme(name))
}

/**
 * The default "androiddefault" matches no family in `font`, so the system fallback is used.
 */
fun titleFontName(): String? {
    return preferences.getString("titlefont", "androiddefault")
}

/**
 * Title font at the small title size, which follows the subtitle size.
 */
fun TextView.titleSmall() = let { tv ->
    tv.typeface = font("titlefont")
    tv.setTextColor(theme("subtitle"))
    tv.textSize = sizeStyle("titlesmallfontsize")
    tv.setLineSpacing(0f, 1f)
    tv.includeFontPadding = false
    tv.selectionStuff()
}

/**
 * Builds a custom toast view: a rounded chip in the middle theme color with padding of 15 dp at
 * the sides and 10 dp above and below.
 */
fun String.toast() {
    val t = Toast(MyApplication.appContext)
    t.duration = Toast.LENGTH_SHORT
    val toastView = TextView(MyApplication.appContext)
    toastView.background = roundedBackgroundColor(theme("middle"))
    val sidePadding = 15.dp2px
    val topPadding = 10.dp2px
    toastView.setPadding(
        sidePadding,
        topPadding,
        sidePadding,
        topPadding
    )
    toastView.titleSmall()
    // Set after `titleSmall`, which applies its own color; the checkmark color is picked to
    // contrast with the middle color used as the chip background.
    toastView.setTextColor(theme("checkmark"))
    toastView.text = this
    t.view = toastView
    t.show()
}

/**
 * Keeps the first `maxSetSize` elements, e.g. size 252 with max 250 clears indexes 250 and 251; at
 * exactly the maximum the cleared range is empty.
 */
fun <T> ArrayList<T>.trimToMaxSize(maxSetSize: Int) {
    if (size >= maxSetSize) {
        subList(maxSetSize, size).clear()
    }
}

/**
 * Strips links, splits the text into engine-sized pieces and speaks them. An existing engine is
 * stopped and reused; otherwise a new one is created and speaks from its init callback.
 */
fun trySpeaking(string: String?) {
    if (string == null) return
    val br = string.withoutLinks()?.broken() ?: return
    if (tts != null) {
        tts!!.stop()
        trySpeakingSpeak(br)
    } else {
        tts = TextToSpeech(MyApplication.appContext) { trySpeakingOnInit(br, it) }
    }
}

private fun trySpeakingOnInit(br: List<String>, status: Int) {
    // Speaks only when the engine reports a successful start; otherwise the text is dropped
    // silently.
    if (status == TextToSpeech.SUCCESS) trySpeakingSpeak(br)
}

/**
 * The first piece flushes the queue so earlier speech ends, and the rest are queued after it, so
 * the pieces play in order.
 */
private fun trySpeakingSpeak(br: List<String>) {
    br.forEachIndexed { index, value ->
        tts?.speak(value, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD,
            null, null)
    }
}

/**
 * Runs only with the app's "hapticFeedbackOnActions" setting on. The positive form is a two-pulse
 * waveform, the other a single 200 ms buzz; -1 means no repeat.
 */
fun vibrate(isPositive: Boolean = false) {
    if (setting("hapticFeedbackOnActions")) {
        val vibrator = MyApplication.appContext.getSystemService(Vibrator::class.java)
        if (vibrator != null) {
            val pattern = longArrayOf(0, 100, 50, 100)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect = if (isPositive) {
                    // Paired with the timings above: 0 ms at 0, 100 ms at 10, 50 ms off, then 100
                    // ms at full strength.
                    val amplitudes = intArrayOf(0, 10, 0, 255)
                    VibrationEffect.createWaveform(pattern, amplitudes, -1)
                } else {
                    VibrationEffect.createOneShot(200L,
                        VibrationEffect.DEFAULT_AMPLITUDE)
                }
                vibrator.vibrate(effect)
            } else {
                if (isPositive) {
                    vibrator.vibrate(pattern, -1)
                } else {
                    vibrator.vibrate(200L)
                }
            }
        }
    }
}

/**
 * URLs and "> " markers become spaces, then whitespace runs collapse to one space and the ends are
 * trimmed, so a URL between two words leaves them one space apart.
 */
fun String.withoutLinks(): String? {
    val withoutUrls = urlRegex.replace(this, " ").replace("> ", " ")
    return doubleSpaceRegex.replace(withoutUrls, " ").trim()
}

/**
 * Color.parseColor accepts "#RRGGBB" and "#AARRGGBB"; any other form throws.
 */
fun theme(name: String, bgColor: Int): Int {
    return Color.parseColor(themeHEX(name, bgColor))
}

/**
 * Hint and box stroke use the middle theme color, and the stroke width is set to 0.
 */
fun TextInputLayout.theme() = let { layout ->
    layout.defaultHintTextColor = themeColor("middle")
    layout.hintTextColor = layout.defaultHintTextColor
    layout.setBoxStrokeColor(theme("middle"))
    layout.setBoxStrokeWidth(0)
    layout.setBoxBackgroundColor(theme("background"))
    layout.typeface = font("titlefont")
}

/**
 * Plain EditText fields become single-line text inputs with a tinted underline; TextInputEditText
 * keeps its own settings. The hint color is set after `popupSubtitle`, which sets only the text
 * color.
 */
fun EditText.theme() = let { text ->
    if (text !is TextInputEditText) {
        text.maxLines = 1
        text.inputType = InputType.TYPE_CLASS_TEXT
        text.backgroundTintList = themeColor("middle")
    }
    text.selectionStuff()
    text.popupSubtitle()
    text.setHintTextColor(theme("placeholder"))
    // setTextCursorDrawable exists only from API 29, so older versions keep the default cursor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val cursorDrawable = ShapeDrawable()
        cursorDrawable.intrinsicWidth = 2.dp2px
        cursorDrawable.paint.color = theme("middle")
        cursorDrawable.paint.style = Paint.Style.FILL
        cursorDrawable.paint.isAntiAlias = true
        cursorDrawable.paint.flags = Paint.ANTI_ALIAS_FLAG
        text.textCursorDrawable = cursorDrawable
    }
}

/**
 * bgColor 1 selects the dark tables and any other value the light ones. Names built from other
 * names call `theme(...)` or `themeHEX(name)`, which use the current `isDarkMode` rather than the
 * given bgColor.
 */
fun themeHEX(name: String, bgColor: Int): String {
    when (name.lowercase()) {
        "background" -> {
            return if (bgColor == 1) {
                darkThemeBGColor[currentDarkThemeBGColor()].first
            } else {
                lightThemeBGColor[currentLightThemeBGColor()].first
            }
        }
        "status" -> {
            return themeHEX(if (setting("toolbarMatchesBG")) "background" else "popupbg")
        }
        "top" -> {
            // The stored theme index must be valid for the palette list of the current mode.
            return colors()[currentTheme()][0]
        }
        "bottom" -> {
            return colors()[currentTheme()][1]
        }
        "popupbg" -> {
            return if (bgColor == 1) {
                darkThemeBGColor[currentDarkThemeBGColor()].second
            } else {
                lightThemeBGColor[currentLightThemeBGColor()].second
            }
        }
        "middle" -> {
            return colors()[currentTheme()][2]
        }
        "title" -> {
            return textColorHEX(bgColor)
        }
        "subtitle" -> {
            return textColorHEX(bgColor)
        }
        "checkmark" -> {
            return checkmarkColorHEX(theme("middle"))
        }
        "highlight" -> {
            val themeColor = colors()[currentTheme()][2]
            // alpha prefix in front of the theme color
            return "#30" + themeColor.substring(1)
        }
        "highlightripple" -> {
            val themeColor = colors()[currentTheme()][2]
            // Same approach as "highlight" with a larger alpha prefix; both expect the middle
            // color as "#RRGGBB".
            return "#45" + themeColor.substring(1)
        }
        "highlightsolid" -> {
            // An opaque mix, 30% of the way from the background toward the middle color.
            return ColorUtils.blendARGB(theme("background"), theme("middle"), 0.3f).asHexString()
        }
        "highlightsearch" -> {
            return "#AA" + colors()[currentTheme()][2].substring(1)
        }
        "placeholder" -> {
            // 40% of the way from the arrow shade toward the title text color.
            return ColorUtils.blendARGB(theme("arrow"), theme("title"), 0.4f).asHexString()
        }
        "popuptitle" -> {
            return textColorHEX(bgColor)
        }
        "popupitemtext" -> {
            return textColorHEX(bgColor)
        }
        "popupsubtitle" -> {
            return textColorHEX(bgColor)
        }
        "refreshview" -> {
            // Shares the scrollbar color.
            return themeHEX("scrollbar")
        }
        "arrow" -> {
            return if (bgColor == 1) {
                darkThemeBGColor[currentDarkThemeBGColor()].third
            } else {
                lightThemeBGColor[currentLightThemeBGColor()].third
            }
        }
        "scrollbar" -> {
            return if (bgColor == 1) {
                darkThemeBGColor[currentDarkThemeBGColor()].third
            } else {
                lightThemeBGColor[currentLightThemeBGColor()].third
            }
        }
        "separator" -> {
            // The "highContrastSeparator" setting raises the blend toward the text color from 19%
            // to 40%.
            val percent: Float = if (setting("highContrastSeparator")) 0.4f else 0.19f
            return ColorUtils.blendARGB(theme("background"), theme("title"), percent).asHexString()
        }
        "indentation" -> {
            return ColorUtils.blendARGB(theme("background"), theme("title"), 0.30f).asHexString()
        }
        "newuser" -> {
            // new users' username are pinker
            return "#ff6dde"
        }
        "switchoffthumb" -> {
            // An opaque mix halfway between background and middle color.
            return ColorUtils.blendARGB(theme("background"), theme("middle"), 0.5f).asHexString()
        }
        "switchofftrack" -> {
            return themeHEX("arrow")
        }
        "switchdisabledthumb" -> {
            return themeHEX("arrow")
        }
        "switchdisabledtrack" -> {
            return themeHEX("arrow")
        }
        else -> {
            return "#FF0000" // for debugging missed themes
        }
    }
}

/**
 * Resolves with the current dark-mode state.
 */
fun themeHEX(name: String): String {
    return themeHEX(name, if (isDarkMode) 1 else 0)
}

/**
 * The usual entry point for colors: resolves the name for the current mode and parses it to an
 * int.
 */
fun theme(name: String): Int = theme(name, if (isDarkMode) 1 else 0)

/**
 * Lets a theme name be resolved with "name".theme().
 */
@JvmName("themeOf") fun String.theme(): Int = theme(this)

/**
 * Adds a third shade to each (background, popup) pair by blending the popup color toward white in
 * dark mode or black in light mode. Example: "#141414" at 2% toward white gives 20·0.98 + 255·0.02
 * = 24.7 per channel, truncated to 24, so "#181818".
 */
fun List<List<String>>.thirdColor(darkMode: Boolean): List<Triple<String, String, String>> {

    return map {
        val blendTarget = if (darkMode) Color.WHITE else Color.BLACK
        val percent: Float =
            if (darkMode) 0.02f else 0.08f // steep for light, subtle in dark themes
        val blendVal = ColorUtils.blendARGB(Color.parseColor(it[1]), blendTarget, percent).asHexString()
        Triple(it[0], it[1], blendVal)
    }
}

fun Drawable.tinted(tint: Any = "middle"): Drawable {
    // An Int is used as the color itself; anything else is cast to String and resolved as a theme
    // name, so other types throw. The drawable is tinted in place and returned.
    setTint(if (tint is Int) tint else theme(tint as String))
    return this
}

/**
 * Title color, font and size with single line spacing.
 */
fun TextView.title() = let { tV ->
    tV.typeface = font("titlefont")
    tV.setTextColor(theme("title"))
    tV.textSize = sizeStyle("titlefontsize")
    tV.setLineSpacing(0f, 1f)
    tV.includeFontPadding = false
    tV.selectionStuff()
}
