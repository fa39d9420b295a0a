/*
 * Models one Hacker News entry (link, self post, comment or thread) and turns its raw fields into
 * spans ready for display. gson() serializes the plain fields, while the @Transient fields hold
 * view state that postProcess rebuilds. postProcess must be called with the hosting fragment
 * before the item is rendered. It sets vote state, builds the metadata line, links the domain and
 * author, formats and search-highlights the comment text, picks both view types and chooses the
 * indent and name colors. The top-level helpers supply the indent palette, background-span
 * stripping, title prefix removal and link building.
 */
package com.zenletor.hack

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.Base64
import android.view.View

import com.google.gson.Gson
import org.jsoup.Jsoup

/**
 * Identity rests on hackerNewsItemId alone: two instances with the same id are equal and hash
 * alike even when every other field differs.
 */
class HackerNewsItem(val hackerNewsItemId: String) {

    var age: String = "now"
    var allowedToDownvote: Boolean = false
    var articleLink: String? = null
    @Transient var auth: String? = null
    var author: String? = null
    var canEdit: Boolean = false
    var canReply: Boolean = false
    var canVote: Boolean = true
    @Transient var checkIfFavorited: Boolean = false
    @Transient var checkIfFlagged: Boolean = false
    @Transient var checkIfHiddenAtHN: Boolean = false
    var checkIfNewUser: Boolean = false
    @Transient var checkIfVouched: Boolean = false
    // Code blocks are kept Base64-encoded inside <prancode> tags
    var commentTextUnformatted: String? = null
        set(incoming) {
            // Rewriting happens only when both code markers are present, but then every pre
            // element is replaced. Its text goes into a prancode element as Base64 of the UTF-8
            // bytes, and a trailing newline is added.
            field =
                    if (
                            (incoming != null)
                            &&
                            incoming.contains("<pre><code>")
                            &&
                            incoming.contains("</code></pre>")
                    ) {
                        val node = Jsoup.parse(incoming, "")
                        for (preNode in node.select("pre")) {
                            val html = preNode.wholeText()
                            // Each run of four spaces becomes one space, so eight leading spaces
                            // turn into two.
                            val code = html.replace("    ".toRegex(), " ").plus("\n")
                            // The new tag is inserted after the pre element before that element is
                            // removed, so the code keeps its place in the text.
                            preNode.after("<prancode>".plus(Base64.encodeToString(code.toByteArray(Charsets.UTF_8), Base64.DEFAULT)).plus("</prancode>")).remove()
                        }
                        node.html()
                    } else incoming
        }
    var comments: Int = 0
    @Transient var commentText: SpannedString? = null
    @Transient var domainAndAuthorColor: Int = 0
    @Transient var domainAndAuthorSpan: SpannedString? = null
    var hackerNewsItemType: HackerNewsItemType = HackerNewsItemType.HackerNewsItemTypeLink
    var indent: Int = 0
    @Transient var indentColor: Int = 0
    @Transient var isCollapsed: Boolean = false
    var isFatItem: Boolean = false
    @Transient var isHidden: Boolean = false
    var itemTag: String? = null
    @Transient var metadataSpan: SpannedString? = null
    @Transient var notificationFilePath: String? = null
    var numberOfChildren: Int = 1
    var parentId: String? = null
    var parentPostId: String? = null
    var points: Int? = null
    var postDomain: String? = null
    var title: String? = null
    var titleSanitized: String? = null
    @Transient var topParentItemId: String? = null
    /**
     * 1 means upvoted, which is also set for the user's own items, and -1 means downvoted. Either
     * value colors the points with the theme's middle color, and -1 picks the downvote icon.
     */
    @Transient var voteStatus = 0
    /**
     * An item with no author is treated as sponsored.
     */
    fun checkIfSponseredPost(): Boolean = this.author == null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return hackerNewsItemId == (other as? HackerNewsItem)?.hackerNewsItemId
    }

    override fun hashCode(): Int = hackerNewsItemId.hashCode()

    fun gson(): String {
        return Gson().toJson(this)
    }

    /**
     * Only non-sponsored links and self posts can be hidden.
     */
    fun isHideable() =
            !this.checkIfSponseredPost()
            &&
            listOf(HackerNewsItemType.HackerNewsItemTypeLink, HackerNewsItemType.HackerNewsItemTypeSelfPost).contains(
                    this.hackerNewsItemType
            )

    fun postLink(): String {
        return hackerNewsItemId.toPostLink()
    }

    /**
     * Fills every derived display field from the raw fields, the fragment's search state and the
     * user's settings.
     */
    fun postProcess(fragment: GodFragment) {
        // Stories map to Minimal when the minimal view is on, then SelfPost. A link becomes
        // VerySimple if it lacks a link or domain, or if links are switched off for this page.
        // Otherwise it is Detail, or DetailWithSubtitle when it has comment text. Threads and
        // comments get their own types, and anything else is Hidden.
        fun calculateViewTypeRenderer(
                item: HackerNewsItem,
                fragment: GodFragment,
                minimalView: Boolean
        ): ViewType {
            return if (listOf(
                            HackerNewsItemType.HackerNewsItemTypeSelfPost,
                            HackerNewsItemType.HackerNewsItemTypeLink
                    ).contains(item.hackerNewsItemType)
            ) {
                if (minimalView) {
                    ViewType.Minimal
                } else if (item.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeSelfPost) {
                    ViewType.SelfPost
                } else if (
                        item.articleLink.isNullOrEmpty() || item.postDomain.isNullOrEmpty()
                        ||
                        ((fragment.discussionItemId != null && !"showLinkInCommentsPage".setting())
                                || (fragment.discussionItemId == null && !preferences.getBoolean(
                                        "showLinkInStoryList", true
                                )))
                ) {
                    ViewType.VerySimple
                } else if (item.commentText.isNullOrEmpty()) {
                    ViewType.Detail
                } else {
                    ViewType.DetailWithSubtitle
                }
            } else {
                when (item.hackerNewsItemType) {
                    HackerNewsItemType.HackerNewsItemTypeThread -> ViewType.CommentWithParent
                    HackerNewsItemType.HackerNewsItemTypeComment -> ViewType.Comment
                    else -> ViewType.Hidden
                }
            }
        }

        // The user's own items cannot be voted on and show as upvoted.
        if (author == hnusername) {
            canVote = false
            voteStatus = 1
        }

        // This must run after the vote state above, because the metadata reads voteStatus for the
        // points color and icon.
        postProcessMetadata()

        titleSanitized = title?.sanitizeTitlePrefixRemover()

        // An item with neither domain nor author gets a domain only when its link is a relative
        // item?id= link.
        if (postDomain == null && author == null) {
            articleLink?.let {
                if (it.isHNItem) {
                    postDomain = domain
                }
            }
        }

        // With domain "example.com" and author "pg", this builds "example.com • pg". Each part
        // links to hostName plus from?site=example.com or user?id=pg.
        if (!(postDomain == null && author == null)) {
            val spannable = SpannableStringBuilder()
            postDomain?.also {
                val start = spannable.length
                spannable.append(it)
                val linkStr = hostName + "from?site=" + it
                spannable.setSpan(URLSpan(linkStr), start, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                if (author != null) {
                    spannable.append(" • ")
                }
            }
            author?.also {
                val start = spannable.length
                spannable.append(it)
                val linkStr = hostName + "user?id=" + it
                spannable.setSpan(URLSpan(linkStr), start, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            domainAndAuthorSpan = SpannedString(spannable).removeLinksUnderline()
        }

        this.commentTextUnformatted?.also {
            commentText = htmlToFormattedSpannable(it)
            // Highlighting applies only while the search bar is visible and searching in comments
            // is enabled.
            if (fragment.searchContainer.visibility == View.VISIBLE && fragment.shouldSearchInComments()) {
                fragment.searchBar.text?.also { editable ->
                    if (!editable.isBlank()) {
                        commentText = commentText?.let { cs ->
                            val finalSpan = SpannableString(cs)
                            // In exact mode the trimmed query is matched as a single literal
                            // phrase. Otherwise each whitespace-separated word, with one leading
                            // and one trailing comma or period stripped, becomes its own
                            // alternative. For example, "foo, bar." becomes foo|bar. A word left empty
                            // is dropped, and if none is left the whole query is matched literally.
                            var finalTerms = Regex.escape(editable.toString().trim())
                            if (!"exactCommentSearch".setting()) {
                                finalTerms = editable.toString().trim().split("\\s+".toRegex()).map { m ->
                                    m.replace("^[,.]|[,.]$".toRegex(), "")
                                }.filter { it.isNotEmpty() }.joinToString(separator = "|") { Regex.escape(it) }.ifEmpty { finalTerms }
                            }
                            val regex = finalTerms.toRegex(RegexOption.IGNORE_CASE)
                            val matches = regex.findAll(finalSpan)
                            // count() and forEach each walk the lazy match sequence, so the regex
                            // runs twice. The id is added to searchMatchedIds at most once.
                            if (matches.count() > 0 && !fragment.searchMatchedIds.contains(hackerNewsItemId)) {
                                fragment.searchMatchedIds.add(hackerNewsItemId)
                            }
                            matches.forEach { m ->
                                finalSpan.setSpan(
                                        BackgroundColorSpan(theme("highlightsearch")),
                                        m.range.first, m.range.last + 1,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                            SpannedString(finalSpan)
                        }
                    }
                }
            }
        }

        // viewTypeRenderer follows the minimal-view setting, while realViewTypeRenderer ignores
        // it. viewTypeRendererToUse chooses between them.
        viewTypeRenderer = calculateViewTypeRenderer(
                this, fragment, "minimalView".setting()
        )
        realViewTypeRenderer = calculateViewTypeRenderer(
                this, fragment, false
        )

        indentColor = if ("coloredCommentIndentation".setting()) {
            if ("commentIndentationColorMatchesThemeColor".setting()) {
                theme("middle")
            } else {
                // The palette index is (indent - 1) modulo 10, raised to 0 if negative. Indent 0
                // gives -1 and so index 0, and indent 12 gives index 1.
                indentColors[maxOf((indent - 1) % indentColors.size, 0)]
            }
        } else {
            theme("indentation")
        }

        // Comments by the original poster or by the user get the middle color. The "-1" fallback
        // keeps a null author from matching a missing username.
        domainAndAuthorColor = if (
                HackerNewsItemType.HackerNewsItemTypeComment == hackerNewsItemType
                &&
                author in listOf<String?>(
                        (fragment as? DetailFragment)?.opUsername ?: "-1",
                        hnusername ?: "-1"
                )
        ) {
            theme("middle")
        } else {
            if (indent > 0 && "coloredDomainAndUsername".setting()) {
                indentColors[maxOf((indent - 1) % indentColors.size, 0)]
            } else {
                theme(
                        if (this.checkIfNewUser && "highlightNewUser".setting()) {
                            "newuser"
                        } else {
                            "placeholder"
                        }
                )
            }
        }
    }

    /**
     * Builds the age, comment and points line for this item. Given tag null, time icon on, age "3
     * hours ago", 5 comments and 42 points, it first produces " < 3 hours ago  > 5 ?42" and then
     * swaps the placeholders for icons.
     */
    fun postProcessMetadata() {
        val spanIconSize = sizeStyle("metadatafontsize").toInt().dp2px

        val topSpan = SpannableStringBuilder()

        // Comments and threads that cannot be voted and have no points are treated as limited and
        // show no vote icon or points.
        val isSponsoredOrLimited = (this.checkIfSponseredPost()
                || ((!canVote) && (this.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeComment || this.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeThread) && this.points == null))

        val pointsColor = theme(if ((voteStatus == 1 || voteStatus == -1)) "middle" else "placeholder")

        val timeIconSetting =
                if (listOf(HackerNewsItemType.HackerNewsItemTypeSelfPost, HackerNewsItemType.HackerNewsItemTypeLink)
                                .contains(this.hackerNewsItemType)
                ) {
                    "showTimeIconInStory"
                } else {
                    "showTimeIconInComment"
                }
        val timeIcon =
                if (timeIconSetting.setting()) {
                    "< "
                } else {
                    ""
                }

        val itemTagStuffAdded = this.itemTag?.let { "$it " } ?: ""

        val commentsCount =
                if (this.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeSelfPost
                        || this.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeLink
                ) {
                    if (this.age.contains("AM")) {
                        this.comments
                    } else if (this.age.contains("PM")) {
                        this.comments
                    } else this.comments
                } else this.comments

        // "<", ">" and "?" are placeholders that get replaced by icons below
        topSpan.append(itemTagStuffAdded + " $timeIcon${this.age}" + (if (commentsCount > 0) "  > $commentsCount" else "") + (if (isSponsoredOrLimited) "" else " ?"))

        if (!isSponsoredOrLimited) {
            points?.also {
                val start = topSpan.length
                topSpan.append(it.toString())
                topSpan.setSpan(ForegroundColorSpan(pointsColor), start, topSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }

        // Only the first occurrence of each placeholder gets an icon. The "?" icon is tinted with
        // the points color and the others with the placeholder color.
        listOf("<", ">", "?").forEach { symbol ->
            val ix = topSpan.indexOf(symbol, 0, false)
            if (ix >= 0) {
                val symbolIcon =
                        if (symbol == "<") {
                            R.drawable.age
                        } else if (symbol == ">") {
                            R.drawable.comment
                        } else if (voteStatus == -1) {
                            R.drawable.downvote
                        } else {
                            R.drawable.upvote
                        }

                MyApplication.appContext.resources.getDrawable(symbolIcon).let { d ->
                    d.tinted(if (symbol == "?") pointsColor else theme("placeholder"))?.also {
                        // Icons are square, sized from the metadata font size converted from dp to
                        // pixels.
                        it.setBounds(0, 0, spanIconSize, spanIconSize)
                        topSpan.setSpan(VerticalImageSpan(it), ix, ix + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }

        metadataSpan = SpannedString(topSpan).removeLinksUnderline()
    }

    @Transient
    private var viewTypeRenderer: ViewType = ViewType.Minimal

    @Transient
    private var realViewTypeRenderer: ViewType = ViewType.Minimal

    /**
     * The full view types are used when the fragment shows a post followed by its comments.
     */
    fun viewTypeRendererToUse(fragment: GodFragment): ViewType {
        return if (fragment.topItemIsPostAndRestIsComments) {
            realViewTypeRenderer
        } else {
            viewTypeRenderer
        }
    }
}

/**
 * Ten colors are parsed once, on first use, and are indexed by indent depth.
 */
val indentColors: List<Int> by lazy {
    listOf("#ff6600", "#fbb829", "#98bc37", "#61b2fe", "#ef2f27",
            "#0aaeb3", "#f070e2", "#9e28e9", "#9d9d9d", "#df2c6d").map {
        Color.parseColor(it)
    }
}

/**
 * A String carries no spans, so it is returned unchanged. Any other text is copied and the copy
 * loses its background spans, such as search highlights.
 */
fun CharSequence.clearBG(): CharSequence {
    if (this is String) return this
    val string = SpannableString(this)
    string.getSpans(0, this.length, BackgroundColorSpan::class.java).forEach {
        string.removeSpan(it)
    }
    return string
}

/**
 * Matches relative item links, for example "item?id=123".
 */
val String.isHNItem: Boolean get() {
    return this.startsWith("item?id=")
}

/**
 * Each enabled prefix is removed case-insensitively wherever it appears, so "Show HN: Foo" becomes
 * "Foo" when hideShowHNPrefix is on.
 */
fun String.sanitizeTitlePrefixRemover(): String {
    var string = this
    if (setting("hideShowHNPrefix")) {
        string = string.replace("Show HN: ", "", true)
    }
    if (setting("hideAskHNPrefix")) {
        string = string.replace("Ask HN: ", "", true)
    }
    if (setting("hideLaunchHNPrefix")) {
        string = string.replace("Launch HN: ", "", true)
    }
    if (setting("hideTellHNPrefix")) {
        string = string.replace("Tell HN: ", "", true)
    }
    return string
}

/**
 * Both builders append the id to hostName, so id "42" gives hostName followed by "edit?id=42" or
 * "item?id=42".
 */
fun String.toEditLink() = hostName + "edit?id=" + this
fun String.toPostLink() = hostName + "item?id=" + this
