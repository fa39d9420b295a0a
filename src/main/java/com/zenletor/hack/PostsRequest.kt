/*
 * Fetches Hacker News item lists for a DetailFragment as a Volley GET request and parses either an
 * Algolia JSON search result or a Hacker News HTML page into HackerNewsItem objects. The HTML path
 * walks ".athing, .subline" rows in document order and keeps one item under construction in a Ref.
 * Each time a row with a new id appears, addItemIfNeeded filters the finished item into
 * sectionData. The caller's Ref wrappers, sectionData and several fragment fields (paging URL,
 * chronoDate, comment-page flags) are written during parsing, and error pages launch a retry
 * instead of yielding items. Finished lists reach fetchPostsDeliverResponseFromFetch through
 * deliverResponse, and on comment pages also as earlier batches launched on the fragment's
 * lifecycle scope.
 */
package com.zenletor.hack

import android.net.Uri
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import kotlin.jvm.internal.Ref

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * The URL is read from url.element once, when the request is built. Later reads of url.element in
 * parseNetworkResponse and getHeaders use whatever value it holds at that time.
 */
class PostsRequest(
    private val url: Ref.ObjectRef<String?>,
    private val fragment: DetailFragment,
    private val currentPeriod: String?,
    private val didShowError: Ref.BooleanRef,
    private val sectionTitle: Ref.ObjectRef<String?>,
    private val allDataParsed: Ref.BooleanRef,
    private val sectionData: ArrayList<HackerNewsItem>,
    private val currentFetchRequestURL: Ref.ObjectRef<String?>,
    private val algoliaSearch: Boolean,
    errorListener: Response.ErrorListener
) : Request<ArrayList<HackerNewsItem>>(Request.Method.GET, url.element, errorListener) {

    /**
     * Finishes the pending item held in item.element: it filters the item, sets its voting fields
     * and may add it to sectionData. Both call sites pass this request's own fields, so the
     * parameters mirror the properties they shadow.
     */
    private fun addItemIfNeeded(
        item: Ref.ObjectRef<HackerNewsItem?>, shownItemIds: List<String?>,
        fragment: DetailFragment,
        doc: Document,
        topParentItemID: Ref.ObjectRef<String?>,
        sectionData: java.util.ArrayList<HackerNewsItem>,
        items: Elements,
        currentFetchRequestURL: Ref.ObjectRef<String?>,
        allDataParsed: Ref.BooleanRef,
        didShowError: Ref.BooleanRef,
        algoliaSearch: Boolean,
        sectionTitle: Ref.ObjectRef<String?>,
        index: Int
    ) {
        // A null pending item, as on the first row of a page, skips straight to the reset at the
        // end.
        item.element?.let { lastItem ->
            val isNew = !shownItemIds.contains(lastItem.hackerNewsItemId)
            // Comments, threads, every item on a comment page and untagged items always pass. A
            // tagged post is dropped only when the "hideFlaggedDeadPosts" setting is on.
            val passesFlagFilter = (fragment.topItemIsPostAndRestIsComments ||
                    arrayOf(
                        HackerNewsItemType.HackerNewsItemTypeComment,
                        HackerNewsItemType.HackerNewsItemTypeThread
                    ).contains(
                        lastItem.hackerNewsItemType
                    ) || lastItem.itemTag == null || !setting("hideFlaggedDeadPosts"))
            if (isNew && passesFlagFilter) {
                // voteStatus stays 0 unless parseMetadata found an unvote or undown link. In that
                // case the "#up_<id>" arrow decides canVote, and if that arrow is absent canVote
                // is left untouched.
                if (lastItem.voteStatus == 0) {
                    doc.selectFirst(
                        "#up_" + lastItem.hackerNewsItemId
                    )?.let { voteUpElement ->
                        if (voteUpElement.select(".nosee").isNotEmpty()) {
                            // A hidden (".nosee") up arrow means voting is unavailable. For links
                            // and self posts this is also recorded as an upvote.
                            lastItem.canVote = false
                            if (arrayOf(
                                    HackerNewsItemType.HackerNewsItemTypeLink,
                                    HackerNewsItemType.HackerNewsItemTypeSelfPost
                                ).contains(lastItem.hackerNewsItemType)) {
                                lastItem.voteStatus = 1
                            }
                        } else {
                            lastItem.canVote = true
                        }
                    }
                } else {
                    // An item already voted on can still have its vote taken back.
                    lastItem.canVote = true
                }
                // Downvoting is offered only when the page has a "#down_<id>" element.
                lastItem.allowedToDownvote =
                    doc.selectFirst("#down_" + lastItem.hackerNewsItemId) != null
                // This holds the id of the latest indent-0 comment seen when the item is flushed,
                // which for a top-level comment is its own id.
                lastItem.topParentItemId = topParentItemID.element
                var shouldAddItem = true
                // The read and voted filters apply only to link and self posts in plain listings,
                // not on comment pages or when a discussion item is open.
                if (!fragment.topItemIsPostAndRestIsComments && arrayOf(
                        HackerNewsItemType.HackerNewsItemTypeLink,
                        HackerNewsItemType.HackerNewsItemTypeSelfPost
                    ).contains(
                        lastItem.hackerNewsItemType
                    ) && fragment.discussionItemId == null) {
                    // With the read filter on, a post is kept only if its id is not in
                    // viewHistory. Its article link is also checked against viewHistory when the
                    // post is sponsored or when "markStoriesAndLinksIndependently" is off.
                    shouldAddItem = !fragment.checkIfRemoveReadWasEnabled || (!viewHistory.contains(
                        lastItem.hackerNewsItemId
                    ) && (!lastItem.checkIfSponseredPost() || !viewHistory.contains(
                        lastItem.articleLink
                    )) && (setting("markStoriesAndLinksIndependently") || !viewHistory.contains(
                        lastItem.articleLink
                    )))
                    // This also drops posts whose hidden arrow was marked as an upvote above.
                    if (fragment.checkIfRemoveVotedWasEnabled && (lastItem.voteStatus != 0 || !lastItem.canVote)) {
                        shouldAddItem = false
                    }
                }
                if (shouldAddItem) {
                    if (fragment.topItemIsPostAndRestIsComments) {
                        // The discussion's own item supplies the username the fragment treats as
                        // the original poster.
                        if (lastItem.hackerNewsItemId == fragment.discussionItemId) {
                            fragment.opUsername = lastItem.author
                        }
                    }
                    addItemIfNotBlocked(sectionData, lastItem, fragment)
                }
                // This runs even if the filters above rejected the item, so opening a discussion
                // still records it in history.
                if (fragment.topItemIsPostAndRestIsComments) {
                    if (lastItem.hackerNewsItemId == fragment.discussionItemId) {
                        // Opening a story also marks it read (view history), which refreshes an open History list
                        fragment.context?.let { addToHistory(lastItem); fragment.lifecycleScope.launch { addToViewHistory(lastItem.hackerNewsItemId) } }
                    }
                }
                if (fragment.topItemIsPostAndRestIsComments) {
                    // Early batches go out only after the threshold number of items has been
                    // collected and while more than that many rows remain after this index. The
                    // rest of the page is left for the final delivery.
                    if (sectionData.size >= rowsToPresentBeforeParsingOthers && (items.size - index - 1) > rowsToPresentBeforeParsingOthers) {
                        // Deliver what has been collected so far as its own batch
                        val tmpSectionData = arrayListOf<HackerNewsItem>()
                        // The copy is made before the list is cleared, so the launched coroutine
                        // keeps its own list while parsing keeps refilling sectionData.
                        tmpSectionData.addAll(sectionData)
                        sectionData.clear()
                        fragment.lifecycleScope.launch {
                            fetchPostsDeliverResponseFromFetch(
                                currentFetchRequestURL,
                                fragment,
                                allDataParsed,
                                didShowError,
                                algoliaSearch,
                                sectionTitle,
                                tmpSectionData
                            )
                        }
                    }
                }
            }
        }
        // Clearing the pending item prevents the same item from being flushed twice, for example
        // by the final flush after the row loop.
        item.element = null
    }

    /**
     * Only fills auth when it is still null. The first href containing "auth=" is resolved against
     * hostName, and its auth query parameter is read.
     */
    private fun getAuthFrom(item: Ref.ObjectRef<HackerNewsItem?>, itemEl: Element) {
        if (item.element?.auth == null) {
            try {
                val authStoryURLEl = itemEl.selectFirst("[href*='auth=']")
                authStoryURLEl?.attr("href")
                    ?.let { toStringOrNull(it) }
                    ?.let { href ->
                        item.element?.auth = Uri.parse("$hostName$href")
                            ?.getQueryParameter("auth")
                            ?.let { it1 -> toStringOrNull(it1) }
                    }
            } catch (e: Exception) {
                // Parse failures are only printed, so a malformed link cannot abort the page
                // parse.
                println("Exception parsing auth: $e")
            }
        }
    }

    /**
     * Applies one metadata block to the pending item: doc is the subline row or a comment's
     * .comhead, and itemEl is the row used for the auth link.
     */
    private fun parseMetadata(item: Ref.ObjectRef<HackerNewsItem?>, itemEl: Element, doc: Element) {
        println("parseFrom: $doc")
        getAuthFrom(item, itemEl)
        // Only direct text nodes are examined. The first one longer than two characters after
        // trimming becomes the item's tag.
        doc.textNodes().map {
            it.text()
        }.filter {
            it.trim().length > 2
        }.firstOrNull()?.let { tag ->
            item.element?.itemTag = tag
        }
        item.element?.let {
            // Each action link marks the item as favorited, flagged, vouched or hidden when its
            // HTML contains "un=t".
            it.hackerNewsItemId?.let { id ->
                doc.selectFirst("[href*='fave?id=$id']")?.let { fave ->
                    item.element?.checkIfFavorited = fave.outerHtml().contains("un=t")
                }
                doc.selectFirst("[href*='flag?id=$id']")?.let { flag ->
                    item.element?.checkIfFlagged = flag.outerHtml().contains("un=t")
                }
                doc.selectFirst("[href*='vouch?id=$id']")?.let { vouch ->
                    item.element?.checkIfVouched = vouch.outerHtml().contains("un=t")
                }
                doc.selectFirst("[href*='hide?id=$id']")?.let { el ->
                    item.element?.checkIfHiddenAtHN = el.outerHtml().contains("un=t")
                }
                val unvoteLink = doc.selectFirst("#un_$id")
                if (unvoteLink != null)
                {
                    // The unvote link's text maps to 1 for "unvote", -1 for "undown" and 0
                    // otherwise. Without that link, voteStatus keeps its previous value.
                    item.element?.voteStatus = when (unvoteLink.text()) {
                        "unvote" -> 1
                        "undown" -> -1
                        else -> 0
                    }
                }
            }
        }
        // The first user link gives the author, and a font element inside it sets checkIfNewUser.
        doc.selectFirst("[href*='user?id=']")?.let {
            item.element?.author = it.text()?.let { name -> toStringOrNull(name) }
            item.element?.checkIfNewUser = it.selectFirst("font") != null
        }
        // Children are matched on their exact class attribute, so an element with several classes
        // falls through to the else branch.
        doc.children().forEach {
            when (it.attr("class")) {
                "age" -> it.text()?.let { innerAge ->
                    val age = when {
                        // Ages beginning with "on " are kept as written, minus that prefix. Other
                        // ages are reduced to their digits plus a unit letter, so "3 hours ago"
                        // becomes "3h" and "2 months ago" becomes "2mo".
                        innerAge.startsWith("on ") -> innerAge.drop(3)
                        else -> toStringOrNull(innerAge.filter { c -> c.isDigit() })
                            ?.let { digits ->
                                when {
                                    innerAge.contains("sec") -> "${digits}s"
                                    innerAge.contains("min") -> "${digits}m"
                                    innerAge.contains("hour") -> "${digits}h"
                                    innerAge.contains("day") -> "${digits}d"
                                    innerAge.contains("week") -> "${digits}w"
                                    innerAge.contains("month") -> "${digits}mo"
                                    innerAge.contains("year") -> "${digits}y"
                                    else -> ""
                                }
                            }?: ""
                    }
                    toStringOrNull(age)?.let { ageText ->
                        item.element?.age = ageText
                    }
                }

                "score" -> it.text()?.let { innerScore ->
                    toStringOrNull(numberExtractorRegex.replace(innerScore, ""))?.let { digits ->
                        val points = digits.toInt()
                        // The points count comes from the score text after numberExtractorRegex
                        // matches are removed, then parsed as an Int.
                        item.element?.points = points
                    }
                }

                "navs" -> {
                    // The parent link may be "item?id=123" or "#123". Both prefixes are removed,
                    // leaving "123".
                    it.selectFirst("a:containsOwn(parent)")?.let { parentLink ->
                        parentLink.attr("href")?.let { href ->
                            toStringOrNull(
                                href.removePrefix("item?id=")
                                    .removePrefix("#")
                            )?.let { parentId ->
                                item.element?.parentId = parentId
                            }
                        }
                    }

                    // The "on:" story link gives the id of the post the comment belongs to.
                    it.selectFirst(".onstory a")?.let { postIdLink ->
                        postIdLink.attr("href")?.let { href ->
                            toStringOrNull(href.removePrefix("item?id="))?.let { parentPostId ->
                                item.element?.parentPostId = parentPostId
                            }
                        }
                    }
                }

                else -> if (it.text().contains(" comment")) {
                    // Any other child whose text contains " comment" supplies the comment count
                    // from its digits, so "12 comments" gives 12.
                    it.text()?.let { comments ->
                        toStringOrNull(comments.filter { c -> c.isDigit() })?.let { digits ->
                            val commentCount = digits.toInt()
                            item.element?.comments = commentCount
                        }
                    }
                }
            }
        }
    }

    /**
     * The body is decoded with the charset from the response headers. A null response decodes as
     * an empty body.
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<java.util.ArrayList<HackerNewsItem>> {
        val parsed = String(
            response?.data ?: byteArrayOf(),
            charset(HttpHeaderParser.parseCharset(response?.headers))
        )
        // Which parser runs depends on the URL text: Algolia responses are read as JSON,
        // everything else as Hacker News HTML.
        if (url.element?.contains("algolia.com") == true) {
            val jsonObject = JsonParser.parseString(parsed).asJsonObject
            val hits = jsonObject["hits"] as JsonArray
            hits.forEach { hitItem ->
                val hit = hitItem.asJsonObject
                // Hits lacking objectID or _tags are skipped.
                val item = hit.getNullable("objectID")?.asString?.let { HackerNewsItem(it) } ?: return@forEach
                // _tags is turned into its JSON text, which is why the checks below look for
                // quoted names such as "\"story\"".
                val hitTags = hit.getNullable("_tags")?.toString() ?: return@forEach
                item.author = hit.getNullable("author")?.asString
                item.points = hit.getNullable("points")?.asInt
                hit.getNullable("num_comments")?.let {
                    item.comments = it.asInt
                }
                hit.getNullable("created_at_i")?.let {
                    // created_at_i is in seconds and is multiplied by 1000 because Date expects
                    // milliseconds.
                    item.age =
                        dateFormatter.format(Date(it.asLong * 1000))
                }

                if (hitTags.contains("\"story\"")) {
                    item.title = hit.getNullable("title")?.asString
                    val urlString = hit.getNullable("url")?.asString
                    urlString?.let {
                        val urlHost = Uri.parse(it).host
                        item.postDomain = urlHost?.removePrefix("www.")
                        item.hackerNewsItemType =
                            HackerNewsItemType.HackerNewsItemTypeLink
                    }
                    item.articleLink = urlString
                    item.commentTextUnformatted = hit.getNullable("story_text")?.asString
                    item.hackerNewsItemType = if (item.articleLink == null) {
                        HackerNewsItemType.HackerNewsItemTypeSelfPost
                    } else {
                        HackerNewsItemType.HackerNewsItemTypeLink
                    }
                } else if (hitTags.contains("\"comment\"")) {
                    item.title = hit.getNullable("story_title")?.asString
                    item.parentId = hit.getNullable("parent_id")?.asString
                    item.commentTextUnformatted = hit.getNullable("comment_text")?.asString
                    item.parentPostId = hit.getNullable("story_id")?.asString
                    // A comment hit that carries a story_id is typed as a Thread, otherwise as a
                    // plain Comment.
                    item.hackerNewsItemType = if (item.parentPostId == null) {
                        HackerNewsItemType.HackerNewsItemTypeComment
                    } else {
                        HackerNewsItemType.HackerNewsItemTypeThread
                    }
                }

                // Algolia hits skip the history, vote and flag filters in addItemIfNeeded.
                addItemIfNotBlocked(sectionData, item, fragment)
            }
            // For weekly, monthly or yearly chronological views, paging continues with an Algolia
            // story search, and chronoDate steps back one period.
            if (fragment.endpoint?.path == "chronological" && currentPeriod in listOf(
                    "weekly",
                    "monthly",
                    "yearly"
                )) {
                fragment.setMoreURL("https://hn.algolia.com/api/v1/search?tags=story")
                when (currentPeriod) {
                    "weekly" -> fragment.chronoDate.add(Calendar.WEEK_OF_YEAR, -1)
                    "monthly" -> fragment.chronoDate.add(Calendar.MONTH, -1)
                    "yearly" -> fragment.chronoDate.add(Calendar.YEAR, -1)
                }
            }
        } else {
            val doc = Jsoup.parse(parsed, "")
            // An error page marks the error, clears the section title and shows its heading and
            // paragraphs, leaving out "retry" lines. sectionData comes back without new items.
            if (parsed.contains(procrastinationString)) {
                didShowError.element = true
                sectionTitle.element = null
                val title = doc.selectFirst("#hnmain td b")?.text()
                val message = doc.select("#hnmain td p")?.map {
                    it.text()
                }?.filter {
                    it.trim() != "retry"
                }?.joinToString("\n\n") ?: procrastinationString
                fragment.lifecycleScope.launch {
                    retryWithMessage(fragment, title ?: procrastinationString, message)
                }
            } else if (parsed.length < 15 && parsed.contains(errorFromHNString)) {
                didShowError.element = true
                sectionTitle.element = null
                fragment.lifecycleScope.launch {
                    retryAfterSorry(fragment)
                }
            } else {
                // Ids already shown by any adapter are collected so that items repeated on a later
                // page are skipped.
                val shownItemIds = arrayListOf<String?>()
                fragment.itemAdapters().forEach {
                    shownItemIds.addAll(it.items.map { item ->
                        item.hackerNewsItemId
                    })
                }
                // Refs let addItemIfNeeded read and reset the loop's pending item and top-level
                // comment id.
                val topParentItemID = Ref.ObjectRef<String?>()
                val item = Ref.ObjectRef<HackerNewsItem?>()
                // Rows come in document order. A row with an id starts a new item, and a row
                // without one adds to the current item.
                val items = doc.select(".athing, .subline")
                for (index in items.indices) {
                    val itemEl = items[index]
                    val itemId = toStringOrNull(itemEl.id())
                    if (itemId != null) {
                        // A different id finishes the previous item before the new one is created.
                        if (item.element?.hackerNewsItemId != itemId) {
                            addItemIfNeeded(item, shownItemIds, fragment, doc, topParentItemID,
                                sectionData, items, currentFetchRequestURL, allDataParsed,
                                didShowError, algoliaSearch, sectionTitle, index)
                            item.element =
                            HackerNewsItem(itemId)

                            // An item whose grandparent table is .fatitem is the page's main item.
                            // A titleline anywhere in the document then marks the page as a post
                            // followed by comments.
                            itemEl.parent()?.parent()?.let { table ->
                                item.element?.let { itemElement ->
                                    itemElement.isFatItem = table.`is`(".fatitem")
                                    if (itemElement.isFatItem) {
                                        fragment.topItemIsPostAndRestIsComments =
                                            doc.selectFirst("span.titleline") != null
                                        // The main item can be replied to when an input carries
                                        // its id. Other items need a reply link for their id.
                                        itemElement.canReply = doc.selectFirst(
                                            "input[value='${itemElement.hackerNewsItemId}']"
                                        ) != null
                                        fragment.topItemIsPostAndCanBeRepliedTo =
                                            fragment.topItemIsPostAndRestIsComments &&
                                                    itemElement.canReply
                                    } else {
                                        itemElement.canReply = doc.selectFirst(
                                            "[href*='reply?id=${itemElement.hackerNewsItemId}']"
                                        ) != null
                                    }
                                    // The form is removed from .toptext before its HTML is taken
                                    // as the body text.
                                    val textToParse = table.selectFirst(".toptext")
                                    textToParse?.let { tt ->
                                        tt.selectFirst("form")?.remove()
                                        itemElement.commentTextUnformatted =
                                            tt.html()?.let { text -> toStringOrNull(text) }
                                    }
                                }
                            }

                            item.element?.let { it1 ->
                                it1.canEdit =
                                itemEl.selectFirst("[href*='edit?id=${it1.hackerNewsItemId}']") != null
                            }

                            getAuthFrom(item, itemEl)
                        }
                    }
                    // Comment rows are told apart by a "comtr" class or a ".comment" element
                    // inside them.
                    val classes = itemEl.attr("class").split(" ")
                    if (!classes.contains("comtr") && itemEl.selectFirst(".comment") == null) {
                        if (classes.contains("athing")) {
                            // Text just before the title link becomes the tag when longer than two
                            // characters. An "item?id=" href makes a self post, and any other href
                            // becomes the article link.
                            itemEl.selectFirst(".titleline a:first-of-type")?.let { titleLink ->
                                titleLink.previousSibling()?.let { sibling ->
                                    val tag = sibling.toString().trim()
                                    if (tag.length > 2) {
                                        item.element?.itemTag = tag
                                    }
                                }
                                toStringOrNull(titleLink.attr("href"))?.let { href ->
                                    if (href.startsWith("item?id=")) {
                                        item.element?.hackerNewsItemType =
                                            HackerNewsItemType.HackerNewsItemTypeSelfPost
                                    } else {
                                        item.element?.articleLink = toStringOrNull(titleLink.attr("href"))
                                        item.element?.hackerNewsItemType =
                                            HackerNewsItemType.HackerNewsItemTypeLink
                                    }
                                }
                                item.element?.title =
                                    toStringOrNull(titleLink.text().sanitizeTitlePrefixRemover())
                            }
                            item.element?.postDomain =
                                itemEl.selectFirst(".sitestr")?.text()?.let { toStringOrNull(it) }
                        } else if (classes.contains("subline")) {
                            // Subline rows carry the score, author, age and comment count for the
                            // preceding .athing row.
                            parseMetadata(item, itemEl, itemEl)
                        }
                    } else {
                        // Indent level is the spacer width divided by 40: width 80 gives 2, and
                        // 100 also gives 2 because of integer division.
                        itemEl.selectFirst(".ind img")?.attr("width")?.let { indentWidth ->
                            val indentValue = indentWidth.toInt()
                            item.element?.indent = indentValue / 40
                        }
                        itemEl.readCommentFrom(item.element)
                        // An indent-0 comment becomes the top parent for the comments that follow
                        // it.
                        if (item.element?.indent == 0) {
                            topParentItemID.element = item.element?.hackerNewsItemId
                        }
                        val storyTitle = itemEl.selectFirst(".onstory a")?.text()?.let { toStringOrNull(it) }
                        // A comment showing an "on:" story title is typed as a Thread, otherwise
                        // as a Comment.
                        if (storyTitle != null) {
                            item.element?.title = storyTitle
                            item.element?.hackerNewsItemType =
                                HackerNewsItemType.HackerNewsItemTypeThread
                        } else {
                            item.element?.hackerNewsItemType =
                                HackerNewsItemType.HackerNewsItemTypeComment
                        }
                        fragment.containsComments = true
                        itemEl.selectFirst(".comhead")?.let {
                            parseMetadata(item, itemEl, it)
                        }
                    }
                }
                // This final flush handles the last pending item. Its index is the last row, so no
                // rows remain and no early batch can start.
                addItemIfNeeded(item, shownItemIds, fragment, doc, topParentItemID, sectionData, items,
                    currentFetchRequestURL, allDataParsed, didShowError, algoliaSearch,
                    sectionTitle, items.size - 1)
                // Chronological pages step chronoDate back one day and build the next page's URL
                // from fetchFromAPIURL and the new date string.
                if (fragment.endpoint?.path == "chronological") {
                    fragment.chronoDate.add(Calendar.DATE, -1)
                    fragment.setMoreURL(fragment.fetchFromAPIURL + fragment.chronoDateString())
                } else {
                    // The more link's href is prefixed with hostName. When the link is missing or
                    // yields no usable href, the more URL is cleared, ending paging.
                    val moreTag = doc.selectFirst(".morelink")
                    if (moreTag != null) {
                        moreTag.attr("href")?.let { href ->
                            toStringOrNull(href)?.let {
                                fragment.setMoreURL(hostName + it)
                            }
                        } ?: fragment.setMoreURL(null)
                    } else {
                        fragment.setMoreURL(null)
                    }
                }
            }
        }
        // This flag is set on every path, including error pages. The returned list holds only
        // items not already sent in early batches.
        allDataParsed.element = true
        return Response.success(sectionData, null)
    }

    /**
     * The final list goes to the same delivery function that the early batches use.
     */
    override fun deliverResponse(response: ArrayList<HackerNewsItem>) {
        fetchPostsDeliverResponseFromFetch(
            currentFetchRequestURL,
            fragment,
            allDataParsed,
            didShowError,
            algoliaSearch,
            sectionTitle,
            response
        )
    }

    /**
     * Headers are computed from the current url.element at the time Volley asks for them.
     */
    override fun getHeaders(): HashMap<String, String> {
        return headerToSend(url.element)
    }
}
