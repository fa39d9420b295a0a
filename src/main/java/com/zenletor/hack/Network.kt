package com.zenletor.hack

import android.net.Uri
import android.view.View
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ObjectInputStream
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import org.jsoup.Jsoup

// The outside hosts the app talks to: HN, its Algolia search, the notification server, favicons and avatars
private val outsideHosts by lazy {
    setOf(domain, "hn.algolia.com", Uri.parse(notificationServer).host, "favicon.service.example", "robohash.org")
}

/**
 * With the `hack.server` system property set (e.g. "http://127.0.0.1:8080/"), a URL for one of the
 * outside hosts goes to that server instead, keeping its path and query. Unset, URLs stay as they are.
 */
fun serverRewrite(url: String): String {
    val server = System.getProperty("hack.server") ?: return url
    val uri = Uri.parse(url)
    if (uri.host !in outsideHosts) return url
    return server.trimEnd('/') + (uri.encodedPath ?: "") + (uri.encodedQuery?.let { "?$it" } ?: "")
}

/**
 * Both queues rewrite through serverRewrite, so the property covers every Volley request of the
 * app.
 */
private fun newRequestQueue(): RequestQueue = Volley.newRequestQueue(MyApplication.appContext,
    HurlStack(object : HurlStack.UrlRewriter { override fun rewriteUrl(originalUrl: String) = serverRewrite(originalUrl) }))

// Votes, favorites, posts and the notification server
val actionRequestsQueue: RequestQueue by lazy { newRequestQueue() }
// Lists, discussions, user pages and forms
val fetchRequestsQueue: RequestQueue by lazy { newRequestQueue() }

/**
 * Every request goes out with the browser's user agent; HN requests also carry the session cookie.
 */
fun headerToSend(url: String?): HashMap<String, String> = hashMapOf("User-Agent" to useragent).apply {
    val cookie = hncookie
    // The cookie goes only to the exact HN host, never to Algolia or a subdomain.
    if (cookie != null && url != null && Uri.parse(url).host == domain) put("Cookie", cookie)
}

/**
 * Uri.encode keeps a name with '/' or '?' inside one path segment.
 */
fun roboUrl(username: String) = "https://robohash.org/${Uri.encode(username)}.png"

private fun pageRequest(url: String, onPage: (String) -> Unit, onError: Response.ErrorListener): StringRequest =
    object : StringRequest(Method.GET, url, Response.Listener { onPage(it) }, onError) {
        override fun getHeaders(): MutableMap<String, String> = headerToSend(url)
    }

// HN answers with its login page when the session is gone or missing
private fun isLoginPage(page: String) = page.contains("<b>Create Account</b>")

private fun errorText(error: VolleyError) =
    error.networkResponse?.let { "The server answered with status ${it.statusCode}." } ?: error.message ?: error.javaClass.simpleName

// One ref per list load, holding the page being fetched: a refresh empties the previous one, so answers
// still on their way from before it are dropped
private val listLoads = WeakHashMap<DetailFragment, Ref.ObjectRef<String?>>()
// The adapter a page's answers go into (a long discussion arrives in batches), by the page's allDataParsed
private val pageAdapters = WeakHashMap<Ref.BooleanRef, DetailAdapter>()

private fun algoliaSearchURL(text: String, page: Int): String {
    // "#story,author_pg" filters become Algolia tags, "@date" sorts by date, the rest is the query
    val tags = hashtagRegex.findAll(text).joinToString(",") { it.value.removePrefix("#") }
    val query = text.replace(hashtagRegex, "").replace("@date", "").replace(doubleSpaceRegex, " ").trim()
    // Algolia pages start at 0, so the first section asks for page 0 and prepares page 1 as the
    // next page.
    return Uri.parse("https://hn.algolia.com/api/v1/" + if (text.contains("@date")) "search_by_date" else "search").buildUpon()
        .appendQueryParameter("query", query)
        .apply { if (tags.isNotEmpty()) appendQueryParameter("tags", tags) }
        .appendQueryParameter("page", page.toString()).build().toString()
}

/**
 * The top stories of the week, month or year that holds the fragment's chronoDate, and that period's
 * title. PostsRequest moves chronoDate back one period per page.
 */
private fun chronoAlgoliaURL(date: Calendar, period: String): Pair<String, String> {
    val field = when (period) { "weekly" -> Calendar.WEEK_OF_YEAR; "monthly" -> Calendar.MONTH; else -> Calendar.YEAR }
    val start = date.startOfDay().apply {
        when (period) { "weekly" -> set(Calendar.DAY_OF_WEEK, firstDayOfWeek); "monthly" -> set(Calendar.DAY_OF_MONTH, 1); else -> set(Calendar.DAY_OF_YEAR, 1) }
        // Reading timeInMillis makes the Calendar settle the fields just set, so clone() and add()
        // start from the period's first day.
        timeInMillis
    }
    // end is the next period's first day, excluded by the filter. The weekly title shows the day
    // before it.
    val end = (start.clone() as Calendar).apply { add(field, 1) }
    val title = when (period) {
        "weekly" -> weeklyFormatter.format(start.time) + " - " + weeklyFormatter.format((end.clone() as Calendar).apply { add(Calendar.DATE, -1) }.time)
        "monthly" -> monthlyFormatter.format(start.time)
        else -> start.get(Calendar.YEAR).toString()
    }
    return Pair("https://hn.algolia.com/api/v1/search?tags=story&numericFilters=" +
            Uri.encode("created_at_i>=${start.timeInMillis / 1000},created_at_i<${end.timeInMillis / 1000}"), title)
}

/**
 * Loads the fragment's list: the first page, or the next one when moreURL is set. HN pages go through
 * PostsRequest, searches and the weekly/monthly/yearly chronological lists through Algolia, history and
 * notifications are read from the device.
 */
fun fetchPosts(fragment: DetailFragment) {
    val paging = fragment.moreURL != null
    // One page at a time; a refresh (no moreURL) replaces whatever is on its way
    if (paging && fragment.isFetchingData) return
    // Paging with no recorded load has nothing to continue. On a refresh, nulling the old ref
    // drops its late answers, and cancelAll drops requests still queued.
    val load = if (paging) listLoads[fragment] ?: return else Ref.ObjectRef<String?>().also {
        listLoads.put(fragment, it)?.element = null
        fetchRequestsQueue.cancelAll(fragment)
    }
    val searching = fragment.searchContainer.visibility == View.VISIBLE && !fragment.shouldSearchInComments()
    // Sections count the adapters already shown. Titles number pages from 1.
    val section = fragment.itemAdapters().size
    // A fresh ref per load is also the page's key in pageAdapters, so each page gets its own
    // adapter.
    val allDataParsed = Ref.BooleanRef()
    val sectionTitle = Ref.ObjectRef<String?>().apply { if (setting("showPageNumber")) element = "Page ${section + 1}" }
    fragment.isFetchingData = true
    fragment.startRefreshing()
    val path = fragment.endpoint?.path
    if (!searching && path in listOf("history", "notifications")) {
        val items = if (path == "history") {
            preferences.getString("history", null)?.let {
                Gson().fromJson<ArrayList<HackerNewsItem>>(it, object : TypeToken<ArrayList<HackerNewsItem>>() {}.type)
            } ?: arrayListOf()
        } else {
            // Each file holds one pushed reply, written by PushNotificationsService as the item's JSON
            notificationFiles(MyApplication.appContext)?.mapNotNull { file ->
                try {
                    ObjectInputStream(file.inputStream()).use { Gson().fromJson(it.readObject() as String, HackerNewsItem::class.java) }
                        ?.apply { notificationFilePath = file.path }
                } catch (e: Exception) {
                    // An unreadable file is skipped; the other notifications still show.
                    println("Can't read notification ${file.name}: $e")
                    null
                }
            } ?: listOf()
        }
        val shown = arrayListOf<HackerNewsItem>()
        items.forEach { addItemIfNotBlocked(shown, it, fragment) }
        allDataParsed.element = true
        load.element = path
        fetchPostsDeliverResponseFromFetch(load, fragment, allDataParsed, Ref.BooleanRef(), false, Ref.ObjectRef(), shown)
        return
    }
    val chronological = !searching && path == "chronological"
    val period = if (chronological) fragment.chronoPeriod() else null
    val url = when {
        // Blank search text gives no URL, and the fetch ends at the null check below.
        searching -> fragment.searchBar.text?.toString()?.takeIf { it.isNotBlank() }?.let { text ->
            fragment.moreAlgoliaURL = algoliaSearchURL(text, section + 1)
            algoliaSearchURL(text, section)
        }
        // A chronological list with no period falls back to weekly.
        chronological && period != "daily" -> chronoAlgoliaURL(fragment.chronoDate, period ?: "weekly").also { sectionTitle.element = it.second }.first
        chronological -> {
            sectionTitle.element = weeklyFormatter.format(fragment.chronoDate.time)
            fragment.moreURL ?: (fragment.fetchFromAPIURL + fragment.chronoDateString())
        }
        else -> fragment.moreURL ?: fragment.fetchFromAPIURL
    }
    if (url == null) {
        fragment.isFetchingData = false
        fragment.stopRefreshing()
        return
    }
    load.element = url
    val request = PostsRequest(Ref.ObjectRef<String?>().apply { element = url }, fragment, period, Ref.BooleanRef(), sectionTitle,
        allDataParsed, arrayListOf(), load, searching, Response.ErrorListener { error ->
            if (load.element != null) retryWithMessage(fragment, "Couldn't load this page", errorText(error))
        })
    // The tag lets a later refresh's cancelAll find this request.
    request.tag = fragment
    fetchRequestsQueue.add(request)
}

/**
 * Shows a fetched page, or a batch of it: the first answer for a page adds its adapter (after a header
 * with the section title), later batches go into that adapter. The last one ends the fetch.
 */
fun fetchPostsDeliverResponseFromFetch(
    currentFetchRequestURL: Ref.ObjectRef<String?>,
    fragment: DetailFragment,
    allDataParsed: Ref.BooleanRef,
    didShowError: Ref.BooleanRef,
    algoliaSearch: Boolean,
    sectionTitle: Ref.ObjectRef<String?>,
    response: ArrayList<HackerNewsItem>
) {
    // Answers for an emptied load, or for a fragment no longer added, are dropped.
    if (currentFetchRequestURL.element == null || !fragment.isAdded) return
    if (!didShowError.element) {
        response.forEach { it.postProcess(fragment) }
        val pageAdapter = pageAdapters[allDataParsed]
        if (pageAdapter == null) {
            // An empty first batch gets no title; a later batch with items sets it below.
            val detailAdapter = DetailAdapter(fragment.itemAdapters().size, response, sectionTitle.element.takeIf { response.isNotEmpty() }, fragment)
            pageAdapters[allDataParsed] = detailAdapter
            fragment.whichAdapter().addAdapter(DetailHeaderAdapter(detailAdapter.section, WeakReference(detailAdapter), fragment))
            fragment.whichAdapter().addAdapter(detailAdapter)
        } else if (response.isNotEmpty()) {
            if (pageAdapter.items.isEmpty()) pageAdapter.sectionHeaderTitle = sectionTitle.element
            val start = pageAdapter.items.size
            pageAdapter.items.addAll(response)
            // Insertion starts at the old size: with 30 items, a batch of 20 fills positions 30 to
            // 49.
            pageAdapter.notifyItemRangeInserted(start, response.size)
        }
    }
    if (allDataParsed.element) {
        // Algolia answers don't say what comes next: another page is asked for while pages come back with hits
        if (algoliaSearch) fragment.moreURL = if (response.isEmpty() || didShowError.element) null else fragment.moreAlgoliaURL
        if (didShowError.element) fragment.moreURL = null
        fragment.isFetchingData = false
        fragment.stopRefreshing()
        fragment.addPageSpecificTopRightButtons()
    }
}

/**
 * Blocked titles (keywords), domains (suffixes) and authors never make it into a list.
 */
fun addItemIfNotBlocked(sectionData: ArrayList<HackerNewsItem>, item: HackerNewsItem, fragment: GodFragment) {
    // An empty block list makes an empty pattern, which would match everything
    val blocked = blockRegex.pattern.isNotEmpty() && (item.title?.let { blockRegex.containsMatchIn(it) } == true ||
            item.author?.let { blockRegex.matches(it) } == true ||
            generateSequence(item.postDomain) { it.substringAfter('.', "").ifEmpty { null } }.any { blockRegex.matches(it) })
    if (!blocked) sectionData.add(item)
}

private fun stopFetching(fragment: DetailFragment) {
    fragment.isFetchingData = false
    // No next page is asked for until a retry or refresh loads the list again
    fragment.moreURL = null
    fragment.stopRefreshing()
}

fun retryWithMessage(fragment: DetailFragment, title: String, message: String) {
    stopFetching(fragment)
    // Jsoup strips any markup or entities from the title.
    showRetryAlert(fragment, Jsoup.parse(title).text(), message)
}

/**
 * HN answers a bare "Sorry" when it refuses a request (mostly rate limiting).
 */
fun retryAfterSorry(fragment: DetailFragment) {
    stopFetching(fragment)
    showErrorAlert(fragment)
}

fun fetchUser(fragment: UserFragment, id: String) {
    fragment.startRefreshing()
    fetchRequestsQueue.add(pageRequest(hostName + "user?id=" + Uri.encode(id), { page ->
        fragment.stopRefreshing()
        val doc = Jsoup.parse(page)
        // The profile table: rows of "user:", "created:", "karma:", "about:" and the links to the user's lists
        val profile = doc.selectFirst("tr.athing")?.parent()
        if (profile == null) {
            presentAlert(fragment, null, "Couldn't load user", doc.text(), "OK")
            return@pageRequest
        }
        // Keys are first cells without their colon. With repeated keys the last row wins.
        val cells = profile.children().associate { row -> row.children().firstOrNull()?.text()?.removeSuffix(":") to row.children().getOrNull(1) }
        val header = hashMapOf("username" to (cells["user"]?.text()?.toStringOrNull() ?: id),
            "points" to (cells["karma"]?.text() ?: ""), "createdAt" to (cells["created"]?.text() ?: ""))
        // A textarea gives its raw text with line breaks; otherwise the cell's HTML is taken.
        cells["about"]?.let { it.selectFirst("textarea")?.wholeText() ?: it.html() }?.toStringOrNull()?.let { header["about"] = it }
        // Only the five kinds of list link become rows, each keeping its relative path and query.
        val rows = ArrayList(profile.select("a[href]").mapNotNull { link ->
            val href = link.attr("href")
            val comments = href.contains("comments=t")
            when (href.substringBefore("?")) {
                "submitted" -> Endpoint("Submissions", R.drawable.newstories, href, true)
                "threads" -> Endpoint("Comments", R.drawable.newcomments, href, true)
                "hidden" -> Endpoint("Hidden", R.drawable.hide, href, true)
                "upvoted" -> Endpoint(if (comments) "Upvoted Comments" else "Upvoted Submissions", R.drawable.upvote, href, true)
                "favorites" -> Endpoint(if (comments) "Favorite Comments" else "Favorite Submissions", R.drawable.favorite, href, true)
                else -> null
            }
        })
        // Not offered on the logged-in user's own page; while logged out it is always offered.
        if (header["username"] != hnusername) rows.add(Endpoint("Block user", R.drawable.block, "block:${header["username"]}", true))
        fragment.whichAdapter().addAdapter(UserHeaderAdapter(fragment, header))
        fragment.whichAdapter().addAdapter(UserAdapter(fragment, rows))
        fragment.addPageSpecificTopRightButtons()
    }, { onFetchUserError(id, fragment, it) }))
}

fun onFetchUserError(id: String, fragment: UserFragment, error: VolleyError) {
    fragment.stopRefreshing()
    presentAlert(fragment, { fragment.refreshStuff() }, "Couldn't load user $id", errorText(error), "Retry")
}

fun fetchLeaders(fragment: LeaderFragment) {
    val url = fragment.fetchFromAPIURL ?: (hostName + "leaders")
    fragment.startRefreshing()
    fetchRequestsQueue.add(pageRequest(url, { page ->
        fragment.stopRefreshing()
        // One row per user: rank, name and (where HN shows it) karma, which the row shows as its points
        val rows = ArrayList(Jsoup.parse(page).select("tr:not(:has(tr)):has(.hnuser)").mapNotNull { row ->
            row.selectFirst(".hnuser")?.text()?.toStringOrNull()?.let { name ->
                Endpoint(name, R.drawable.user, "user?id=$name", true,
                    row.children().last()?.text()?.toStringOrNull()?.takeIf { karma -> karma.all { it.isDigit() } })
            }
        })
        fragment.whichAdapter().addAdapter(UserAdapter(fragment, rows))
        fragment.addPageSpecificTopRightButtons()
    }, { onFetchLeadersError(url, fragment, it) }))
}

fun onFetchLeadersError(url: String, fragment: LeaderFragment, error: VolleyError) {
    fragment.stopRefreshing()
    presentAlert(fragment, { fragment.refreshStuff() }, "Couldn't load the leaders", errorText(error), "Retry")
}

/**
 * Loads HN's form for a reply, an edit or a submission. Its fields (hidden ones, an edit's text) and
 * its action go into the FieldsAdapter's dict, which posts them back; the item replied to or edited is
 * shown above it.
 */
fun fetchPost(fragment: ReplyFragment) {
    val item = fragment.item
    val path = when (fragment.replyType) {
        ReplyType.ReplyTypeReply -> "reply?id=" + item?.hackerNewsItemId
        ReplyType.ReplyTypeEdit -> "edit?id=" + item?.hackerNewsItemId
        else -> "submit"
    }
    fetchRequestsQueue.add(pageRequest(hostName + path, { page ->
        if (isLoginPage(page)) authAlert(fragment)
        val form = Jsoup.parse(page).selectFirst("form:has(textarea)")
        val fields = FieldsAdapter(fragment)
        form?.let {
            // Submit buttons are left out, so their values aren't posted back.
            it.select("input[name]").filter { input -> input.attr("type") != "submit" }.forEach { input -> fields.dict[input.attr("name")] = input.`val`() }
            // The action is kept without its leading slash, to be joined to hostName.
            fields.dict["action"] = it.attr("action").removePrefix("/")
        }
        when (fragment.replyType) {
            // The edit's current text goes in under the textarea's own name.
            ReplyType.ReplyTypeEdit -> form?.selectFirst("textarea")?.let { fields.dict[it.attr("name")] = it.wholeText() }
            ReplyType.ReplyTypeReply -> preferences.getString("draft_text", null)?.let { fields.dict["text"] = it }
            // A submission draft picked from the submit menu comes in the intent as (title, link or text, type)
            else -> (fragment.parentActivity?.intent?.getSerializableExtra("draft_dict") as? Triple<*, *, *>)?.let {
                // Only title and link or text are filled; the type is not used here.
                fields.dict["submission_0"] = it.first.toString()
                fields.dict["submission_1"] = it.second.toString()
            }
        }
        item?.let { fragment.whichAdapter().addAdapter(DetailAdapter(0, arrayListOf(it), null, fragment)) }
        fragment.whichAdapter().addAdapter(fields)
        fragment.addPageSpecificTopRightButtons()
    }, { presentAlert(fragment, { fragment.refreshStuff() }, "Couldn't load the form", errorText(it), "Retry") }))
}

/**
 * Follows one of HN's action links for the item (vote, fave, hide, flag, vouch) with the item's auth
 * token. Items that came without one (search results, history) get it from their page first.
 */
private fun sendAction(action: String, item: HackerNewsItem, fragment: GodFragment) {
    val id = item.hackerNewsItemId
    val auth = item.auth
    val onError = Response.ErrorListener { println("That didn't work: $it") }
    if (auth == null) {
        actionRequestsQueue.add(pageRequest(hostName + "item?id=$id", { page ->
            val link = Jsoup.parse(page).selectFirst("[href*='id=$id&'][href*='auth=']")?.attr("href")
            item.auth = link?.let { Uri.parse(hostName + it).getQueryParameter("auth") }
            // With auth now set, the second call sends the action. If neither a token nor a login
            // page turns up, nothing more happens.
            if (item.auth != null) sendAction(action, item, fragment) else if (isLoginPage(page)) authAlert(fragment)
        }, onError))
        return
    }
    // goto is encoded so its own '?' and '=' stay inside its value.
    actionRequestsQueue.add(pageRequest("$hostName$action&auth=$auth&goto=" + Uri.encode("item?id=$id"), { page ->
        if (isLoginPage(page)) authAlert(fragment)
    }, onError))
}

fun sendVote(item: HackerNewsItem, fragment: GodFragment) =
    sendAction("vote?id=${item.hackerNewsItemId}&how=" + when (item.voteStatus) { 1 -> "up"; -1 -> "down"; else -> "un" }, item, fragment)

// The item's flag already holds the state asked for, so "un=t" undoes it
fun sendFavorite(item: HackerNewsItem, fragment: GodFragment) =
    sendAction("fave?id=${item.hackerNewsItemId}" + if (item.checkIfFavorited) "" else "&un=t", item, fragment)

/**
 * Hide, flag and vouch follow the same rule as favorites.
 */
fun sendHide(item: HackerNewsItem, fragment: GodFragment) =
    sendAction("hide?id=${item.hackerNewsItemId}" + if (item.checkIfHiddenAtHN) "" else "&un=t", item, fragment)

fun sendFlag(item: HackerNewsItem, fragment: GodFragment) =
    sendAction("flag?id=${item.hackerNewsItemId}" + if (item.checkIfFlagged) "" else "&un=t", item, fragment)

fun sendVouch(item: HackerNewsItem, fragment: GodFragment) =
    sendAction("vouch?id=${item.hackerNewsItemId}" + if (item.checkIfVouched) "" else "&un=t", item, fragment)
