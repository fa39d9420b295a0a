/*
 * Binds a list of items to rows for a RecyclerView section, covering both a story list and a
 * threaded comment page, with the mode read from the owning GodFragment's flags and endpoint path.
 * Each cell goes through two stages: DetailCell.inflatedViewHolder sets up its layout once for its
 * view type, and setDataToInflatedViewHolder fills in text, alpha, selection, click and swipe
 * handlers each time the row is bound. Collapsing a comment changes the isCollapsed and isHidden
 * flags in the shared items list and rebinds the affected range, so getViewType then maps hidden
 * rows to ViewType.Hidden. Binding a row near the end of the list can also start fetchPosts for
 * the next page.
 */
package com.zenletor.hack

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.squareup.picasso.Picasso

@SuppressLint("ClickableViewAccessibility")
class DetailAdapter(
    override val section: Int,
    var items: ArrayList<HackerNewsItem>,
    var sectionHeaderTitle: String?,
    val myFragment: GodFragment
) : AsyncCellAdapter(section) {

    /**
     * True only inside a ReplyFragment. There, rows allow text selection, most click and swipe
     * handlers are left off, and fading and the more and reply buttons are suppressed.
     */
    val allowsTextSelection get() = myFragment is ReplyFragment

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Runs only when the fragment is not fetching, so the items list and positions are not changed
     * during a load. numberOfChildren starts at 1 so that it counts the item itself. For example,
     * with indents [0,1,2,0] and position 0, rows 1 and 2 get isHidden set, numberOfChildren
     * becomes 3, and rows 0 to 2 are rebound. The collapsed row then shows "+3".
     */
    fun collapseItem(item: HackerNewsItem, position: Int) {
        if (!myFragment.isFetchingData) {
            item.isCollapsed = !item.isCollapsed
            item.numberOfChildren = 1

            val size = items.size
            val indent = item.indent
            var index = position + 1
            // The scan stops at the first following row whose indent is not deeper than this
            // item's, which marks the end of its subtree.
            while (index < size && items[index].indent > indent) {
                items[index].isHidden = item.isCollapsed
                item.numberOfChildren++
                index++
            }
            notifyItemRangeChanged(position, item.numberOfChildren)

            // If the collapsed row is not laid out, or its top is at or above the list's top
            // padding, the list scrolls to it so that the collapsed header stays in view.
            val itemView = myFragment.recyclerView.findViewHolderForLayoutPosition(position)?.itemView as? DetailCell
            if (item.isCollapsed && (itemView == null || itemView.top <= myFragment.recyclerView.paddingTop)) {
                myFragment.scrollToPositionWithoutHidingToolbar(position)
            }
        }
    }

    override fun getViewType(position: Int): Int {
        val item = items[position]
        // Hidden rows get their own view type, so a recycled hidden cell is never bound as a
        // visible one.
        return (if (item.isHidden) ViewType.Hidden else item.viewTypeRendererToUse(myFragment)).ordinal
    }

    /**
     * Comment and CommentWithParent always show the subtitle. SelfPost and DetailWithSubtitle show
     * it only on a comments page or in the text-selectable reply view.
     */
    fun subtitleShouldBeVisible(viewType: ViewType): Boolean {
        return listOf(ViewType.Comment, ViewType.CommentWithParent).contains(viewType) || (myFragment.topItemIsPostAndRestIsComments || allowsTextSelection) && listOf(ViewType.Comment, ViewType.CommentWithParent, ViewType.SelfPost, ViewType.DetailWithSubtitle).contains(
            viewType
        )
    }

    override fun getLayoutToInflate(type: Int): Int {
        return R.layout.detail_row
    }

    override fun emptyContainerCell(type: Int): EmptyCell {
        return DetailCell()
    }

    /**
     * Read once when the adapter is built, so a later change to the largeFavicons setting only
     * takes effect with a new adapter.
     */
    private val faviconSize = MyApplication.appContext.resources.getDimension(if (setting("largeFavicons")) R.dimen.faviconlarge else R.dimen.favicon).toInt()

    override fun setDataToInflatedViewHolder(holder: AsyncViewHolder, position: Int) {
        val contentView = holder.itemView as? DetailCell
        contentView?.let {
            // Cells are recycled, so state left by an earlier binding is cleared before anything
            // is set.
            contentView.resetStuff()
            val item = items[position]

            if (item.viewTypeRendererToUse(myFragment) != ViewType.Hidden) {
                contentView.inflatedView?.apply {
                    // Flagged items (those with an itemTag) are faded in story lists when
                    // reduceAttentionForFlagged is on, but not in history or on a comments page.
                    alpha = if (allowsTextSelection) {
                        1.0f
                    } else {
                        (if (myFragment.endpoint?.path != "history" && !myFragment.topItemIsPostAndRestIsComments && item.itemTag != null && setting("reduceAttentionForFlagged")) {
                            fadedAlpha
                        } else {
                            1.0f
                        })
                    }
                }

                // The highlight goes either to the small title or to the whole row, depending on
                // which kind of tap made the current selection. On the notifications endpoint, a
                // notification whose file path does not end in ".read" also counts as selected,
                // which makes it stand out as unread.
                if (myFragment.currentSelectedRowIsSmallTitleOrFavicon) {
                    contentView.titlesmall?.isSelected = myFragment.currentSelectedRow != null && myFragment.currentSelectedRow == holder.indexPath
                } else {
                    contentView.inflatedView?.isSelected = (myFragment.endpoint?.path == "notifications" && item.notificationFilePath != null && !item.notificationFilePath!!.endsWith(".read")) || (myFragment.endpoint?.path != "history" && myFragment.currentSelectedRow != null && myFragment.currentSelectedRow == holder.indexPath)
                }

                // Read marking only happens in story lists outside history and outside a
                // discussion. A visited item id fades the whole row. A visited article link alone
                // also fades the whole row, unless links are tracked independently, in which case
                // only the favicon is faded.
                if (!allowsTextSelection && myFragment.endpoint?.path != "history" && myFragment.discussionItemId == null && setting("markStoriesAsRead")) {
                    if (viewHistory.contains(item.hackerNewsItemId) || (item.checkIfSponseredPost() && viewHistory.contains(item.articleLink))) {
                        contentView.inflatedView?.alpha = fadedAlpha
                        contentView.favicon?.alpha = 1.0f
                    } else if (viewHistory.contains(item.articleLink)) {
                        if (!setting("markStoriesAndLinksIndependently")) {
                            contentView.inflatedView?.alpha = fadedAlpha
                            contentView.favicon?.alpha = 1.0f
                        } else {
                            contentView.favicon?.alpha = fadedAlpha
                        }

                    } else {
                        contentView.favicon?.alpha = 1.0f
                    }
                }
                contentView.tag = item.hackerNewsItemId
                val titleTextPlain = item.titleSanitized
                if (!allowsTextSelection && !myFragment.topItemIsPostAndRestIsComments && setting("showStoryNumber")) {
                    // Turns the adapter position into a 1-based number. With no header and section
                    // 0, position 4 gives 4 - 0 + 1 = 5. With a header and a non-empty list, the
                    // offset is 0, so position 1 gives 1.
                    val storyNumber = holder.absoluteAdapterPosition - section + (if (sectionHeaderTitle != null && !myFragment.topItemIsPostAndRestIsComments && items.isNotEmpty()) 0 else section + 1)
                    val storyNumberText = "$storyNumber. "
                    if (setting("storyNumberPartOfTitle")) {
                        contentView.title?.let{
                            val builder = SpannableStringBuilder()
                            // Arguments are evaluated left to right, so the span runs from the
                            // empty builder's length 0 to the length after the number is appended.
                            // For "5. " that is 0 to 3, which colours only the number.
                            builder.setSpan(
                                ForegroundColorSpan(contentView.indexTextView?.currentTextColor ?: theme("placeholder")),
                                builder.length,
                                builder.append(storyNumberText).length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            builder.append(titleTextPlain)
                            it.text = SpannedString(builder)
                        }
                    } else {
                        contentView.indexTextView?.text = storyNumberText
                        contentView.title?.text = titleTextPlain
                    }
                } else {
                    contentView.title?.text = titleTextPlain
                }


                contentView.titlesmall?.text = titleTextPlain
                contentView.subtitle?.text = item.commentText
                contentView.subtitle?.setLineSpacing(sizeStyle("linespace"), 1f)

                // Only self posts get their plain URLs, emails and phone numbers turned into
                // links. This checks the holder's actual view type rather than the item.
                if (holder.itemViewType == ViewType.SelfPost.ordinal) {
                    contentView.subtitle?.let { Linkify.addLinks(it, Linkify.ALL) }
                }
                contentView.domainAndAuthor?.let {
                    it.setTextColor(item.domainAndAuthorColor)
                    it.setLinkTextColor(it.currentTextColor)
                    it.text = item.domainAndAuthorSpan
                }
                contentView.metadata?.let { metadata ->
                    metadata.text = item.metadataSpan
                    if (!allowsTextSelection) {
                        // A tap on the metadata line sends a "vote:" link with the item id through
                        // handleLink.
                        metadata.safeOnClickListener {
                            handleLink("vote:" + item.hackerNewsItemId, myFragment, false, metadata)
                        }
                    }
                }
                contentView.favicon?.let { favicon ->
                    favicon.setImageDrawable(null)
                    val imageLoader = Picasso.get()
                    // When showFavicons is on, a remote icon is fetched for the post's domain.
                    // Otherwise a bundled link drawable is shown with the tinted transformation.
                    if (setting("showFavicons")) {
                        imageLoader.load("https://favicon.service.example/" + items[position].postDomain)
                            .also {
                                it.noFade()
                                it.transform(faviconTransformation)
                                it.into(favicon)
                            }
                    } else {
                        imageLoader.load(R.drawable.specificlink).also {
                            it.noFade()
                            it.transform(faviconTransformationWithTint)
                            it.into(favicon)
                        }
                    }
                }

                contentView.favCornerStuff(item)

                if (item.indent > 0 && !allowsTextSelection) {
                    contentView.indentline?.background = roundedBackgroundColor(item.indentColor)
                    contentView.indent?.visibility = if (item.isCollapsed)  View.INVISIBLE else  View.VISIBLE
                    // Left padding grows linearly with depth. For example, indent 3 gives three
                    // times indentMargin.
                    contentView.indent?.setPadding((indentMargin * item.indent).toInt(), 0, 0, 0)
                    // Tapping the indent gutter collapses the whole thread, not this comment. It
                    // does a linear search for the row whose id equals this item's
                    // topParentItemId, and does nothing if that row is not in the list.
                    contentView.indent?.safeOnClickListener {
                        if (!myFragment.isFetchingData) {
                            val allItems = items
                            val allItemsSize = allItems.size
                            var index = -1
                            var i = 0
                            while (i < allItemsSize) {
                                val currentItem = allItems[i]
                                if (currentItem.hackerNewsItemId == item.topParentItemId) {
                                    index = i
                                    break
                                }
                                i++
                            }
                            if (index >= 0) {
                                collapseItem(allItems[index], index)
                            }
                        }
                    }
                } else {
                    contentView.indent?.visibility = View.GONE
                }

                if (!allowsTextSelection) {
                    contentView.favicon?.smoothVibrateOnClickListener {
                        // The item is looked up by the holder's current position when tapped, not
                        // by the item captured at bind time, so it follows any change in position.
                        val articleLink = items[holder.bindingAdapterPosition].articleLink
                        if (articleLink != null) {
                            myFragment.currentSelectedRow = holder.indexPath
                            myFragment.currentSelectedRowIsSmallTitleOrFavicon = true
                            contentView.favicon?.alpha = 1.0f
                            handleLink(articleLink, myFragment)
                        }
                    }
                    contentView.favicon?.setOnLongClickListener{
                        item.articleLink?.let {
                            shareLink(it, myFragment)
                        }
                        true
                    }
                    // The small title opens the parent post and marks that title as the selection,
                    // so the next bind highlights the small title instead of the row.
                    contentView.titlesmall?.safeOnClickListener {
                        myFragment.deselect()
                        item.parentPostId?.let {
                            myFragment.currentSelectedRow = holder.indexPath
                            myFragment.currentSelectedRowIsSmallTitleOrFavicon = true
                            contentView.titlesmall?.isSelected = true

                            handleLink(it.toPostLink(), myFragment)
                        }
                    }
                    // This one handler serves both the row tap and the collapse swipe. Sponsored
                    // posts open their article. Story-list rows, threads, and posts outside a
                    // discussion open their discussion (the parent's if there is one). Other rows
                    // open their article link, or else collapse. Collapsing returns early, so it
                    // never marks the row as selected.
                    val primaryClickListener = SafeClickListener {
                        myFragment.deselect()
                        if (item.checkIfSponseredPost()) {
                            handleLink(item.articleLink, myFragment)
                        } else if ((!myFragment.topItemIsPostAndRestIsComments && item.indent == 0 && !myFragment.containsComments) || item.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeThread || (listOf(HackerNewsItemType.HackerNewsItemTypeSelfPost, HackerNewsItemType.HackerNewsItemTypeLink).contains(item.hackerNewsItemType) && myFragment.discussionItemId == null)
                        ) {
                            // Opening a notification's discussion also marks that notification as
                            // read.
                            if (myFragment.endpoint?.path == "notifications") {
                                markNotificationAsRead(item)
                            }
                            if (item.parentId != null) {
                                handleLink(item.parentId!!.toPostLink(), myFragment)
                            } else {
                                handleLink(item.postLink(), myFragment)
                            }

                        } else if (item.articleLink != null) {
                            handleLink(item.articleLink!!, myFragment)
                        } else if (!myFragment.isFetchingData) {
                            collapseItem(item, holder.bindingAdapterPosition)
                            return@SafeClickListener
                        }
                        // The selection is stored by index path, so the highlight survives
                        // rebinding. The alpha is reset so a faded read or flagged row shows at
                        // full strength while selected.
                        myFragment.currentSelectedRow = holder.indexPath
                        it?.isSelected = true
                        if (contentView.inflatedView?.alpha != 1.0f) {
                            contentView.inflatedView?.alpha = 1.0f
                        }
                    }
                    contentView.inflatedView?.safeOnClickListener {
                        primaryClickListener.onClick(it)
                    }
                    contentView.inflatedView?.setOnLongClickListener{
                        handleLink("menu:" + item.hackerNewsItemId, myFragment)
                        true
                    }
                    contentView.moreButton?.safeOnClickListener {
                        onMenuClicked(item)
                    }

                    // On a comments page, a comment with text can be collapsed by swiping when the
                    // setting is on, and then no other swipe actions are set. Otherwise swipe
                    // actions apply only to expanded rows or self posts that are not sponsored.
                    if (myFragment.topItemIsPostAndRestIsComments && !item.commentText.isNullOrEmpty() && setting("swipeLeftToCollapseComment")) {
                        contentView.swipeToCollapse = {
                            contentView.inflatedView?.let { primaryClickListener.onClick(it) }
                        }
                    } else if ((!item.isCollapsed || item.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeSelfPost) && !item.checkIfSponseredPost() && setting("swipeLeftActions")) {
                        if (item.canVote) {
                            contentView.firstSwipeAction = Pair(R.drawable.upvote) {
                                myFragment.handleVote(item)
                            }
                        }
                        contentView.secondSwipeAction = Pair(R.drawable.favorite) {
                            // Favoriting needs DetailFragment's handleFav, so the swipe does
                            // nothing in other fragment types.
                            if (myFragment is DetailFragment) {
                                myFragment.handleFav(item)
                            }
                        }
                        // A long swipe chooses one action: hide when that setting applies outside
                        // history, reply in ordinary views that have comments, and otherwise
                        // delete. The delete branch is reached in history and notifications, where
                        // it removes the history entry or the notification.
                        if (setting("hidePostOnLongSwipe") && !myFragment.topItemIsPostAndRestIsComments && item.isHideable() && myFragment.endpoint?.path != "history") {
                            contentView.fullSwipeAction = Pair(R.drawable.hide) {
                                myFragment.handleHide(item)
                            }
                        } else if (myFragment.endpoint?.path != "history" && myFragment.endpoint?.path != "notifications") {
                            if (myFragment.containsComments && item.canReply) {
                                contentView.fullSwipeAction = Pair(R.drawable.reply) {
                                    onReplyClicked(item)
                                }
                            }
                        } else {
                            contentView.fullSwipeAction = Pair(R.drawable.delete) {
                                if (myFragment.endpoint?.path == "history") {
                                    removeFromHistory(item.hackerNewsItemId)
                                } else if (myFragment.endpoint?.path == "notifications") {
                                    removeNotification(item)
                                }
                            }
                        }
                    }
                }

                if (subtitleShouldBeVisible(item.viewTypeRendererToUse( myFragment))) {
                    // Self posts ignore the collapsed state here and always show their full
                    // header. Other collapsed rows show only a "+N" count, where N includes the
                    // row itself.
                    if (!item.isCollapsed || item.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeSelfPost) {
                        contentView.collapsedText?.visibility = View.GONE
                        contentView.metadata?.visibility = View.VISIBLE
                        contentView.moreButton?.visibility = if (allowsTextSelection) View.GONE else View.VISIBLE
                        if (!item.isCollapsed && item.commentText != null) {
                            contentView.subtitle?.visibility = View.VISIBLE
                        } else {
                            contentView.subtitle?.visibility = View.GONE
                        }
                        if (myFragment.containsComments && item.canReply && !allowsTextSelection) {
                            contentView.replyButton?.visibility = View.VISIBLE
                            contentView.replyButton?.safeOnClickListener {
                                onReplyClicked(item)
                            }
                        } else {
                            contentView.replyButton?.visibility = View.GONE
                        }
                    } else {
                        contentView.collapsedText?.text = "+" + item.numberOfChildren
                        contentView.collapsedText?.visibility = View.VISIBLE
                        contentView.metadata?.visibility = View.GONE
                        contentView.moreButton?.visibility = View.GONE
                        contentView.replyButton?.visibility = View.GONE
                        contentView.subtitle?.visibility = View.GONE
                    }
                } else {
                    contentView.replyButton?.visibility = View.GONE
                }
                // Runs last so that a selected row stays fully opaque even if read marking faded
                // it earlier in this bind.
                if (contentView.inflatedView?.isSelected == true && contentView.inflatedView?.alpha != 1.0f) {
                    contentView.inflatedView?.alpha = 1.0f
                }
            }
        }

        // Load the next page once the list is close to its end
        if (myFragment is DetailFragment) {
            if (myFragment.moreURL != null && !myFragment.isFetchingData) {
                (myFragment.recyclerView.layoutManager as? LinearLayoutManager)?.apply {
                    // On a comments page the bound position is compared with the item count. In a
                    // story list the last visible row is compared instead. For example, with 30
                    // items and whenLastToPaginate 5, binding position 25 or later triggers the
                    // comments-page fetch. The isFetchingData check keeps fetchPosts from being
                    // called again during a load.
                    if ((myFragment.topItemIsPostAndRestIsComments && position >= items.size - whenLastToPaginate) || (!myFragment.topItemIsPostAndRestIsComments && findLastVisibleItemPosition() >= itemCount - whenLastToPaginate)) {
                        fetchPosts(myFragment)
                    }
                }
            }
        }
    }

    /**
     * Without the hncookie login cookie, an auth prompt is shown. Otherwise the reply type and the
     * whole item are serialized with gson and joined by ":" into a link that handleLink opens.
     */
    private fun onReplyClicked(item: HackerNewsItem) {
        if (hncookie == null) {
            authAlert(myFragment)
        } else {
            handleLink(ReplyType.ReplyTypeReply.gson() + ":" + item.gson(), myFragment)
        }
    }

    private fun onMenuClicked(item: HackerNewsItem) {
        handleLink("menu:" + item.hackerNewsItemId, myFragment)
    }

    /**
     * Holds references to the row's subviews, filled once per inflation by inflatedViewHolder. All
     * are nullable, so binding code uses safe calls throughout.
     */
    inner class DetailCell : EmptyCell() {
        var h1: RelativeLayout? = null
        var h3: RelativeLayout? = null
        var textContainer: LinearLayout? = null
        var title: LinkClickableAndPassThroughTextView? = null
        var titlesmall: LinkClickableAndPassThroughTextView? = null
        var indexTextView: LinkClickableAndPassThroughTextView? = null
        var subtitle: LinkClickableAndPassThroughTextView? = null
        var metadata: LinkClickableAndPassThroughTextView? = null
        var favicon: ImageButton? = null
        var favoritecorner: ImageView? = null
        var domainAndAuthor: LinkClickableAndPassThroughTextView? = null
        var collapsedText: LinkClickableAndPassThroughTextView? = null
        var indent: RelativeLayout? = null
        var indentline: View? = null
        var content: RelativeLayout? = null
        var moreButton: ImageButton? = null
        var replyButton: ImageButton? = null

        fun favCornerStuff(item: HackerNewsItem) {
            // The corner badge is shown only for favorited items, and it is hidden when the item
            // is collapsed, unless it is a self post.
            favoritecorner?.visibility = if ((item.isCollapsed && item.hackerNewsItemType != HackerNewsItemType.HackerNewsItemTypeSelfPost) || item.checkIfFavorited.not()) View.GONE else View.VISIBLE
        }

        /**
         * Runs once per inflated cell and sets up everything that depends only on view type and
         * settings: themes, view order, margins, visibility and favicon side. Per-item values are
         * left to setDataToInflatedViewHolder. Since the rules are added once, they stay fixed for
         * the cell's view type.
         */
        override fun inflatedViewHolder(holder: AsyncViewHolder) {
            (holder.itemView as? DetailCell)?.let {
                ViewType.findByValue(holder.itemViewType)?.let { type ->
                    it.h1 = it.findViewById(R.id.h1)
                    it.h3 = it.findViewById(R.id.h3)
                    it.textContainer = it.findViewById(R.id.textContainer)
                    it.title = it.findViewById(R.id.title)
                    it.titlesmall = it.findViewById(R.id.titlesmall)
                    it.subtitle = it.findViewById(R.id.subtitle)
                    it.indexTextView = it.findViewById(R.id.indexTextView)
                    it.favicon = it.findViewById(R.id.favicon)
                    it.favoritecorner = it.findViewById(R.id.favoritecorner)
                    it.domainAndAuthor = it.findViewById(R.id.domainAndAuthor)
                    it.metadata = it.findViewById(R.id.metadata)
                    it.collapsedText = it.findViewById(R.id.collapsedText)
                    it.indent = it.findViewById(R.id.indent)
                    it.indentline = it.findViewById(R.id.indentline)
                    it.content = it.findViewById(R.id.content)
                    it.moreButton = it.findViewById(R.id.moreButton)
                    it.replyButton = it.findViewById(R.id.replyButton)

                    it.title?.title()
                    it.titlesmall?.titleSmall()
                    if (allowsTextSelection) {
                        it.titlesmall?.background = roundedBackgroundColor(theme("popupbg"))
                    } else {
                        // Comment-style rows that are not CommentWithParent get a plain background
                        // and are made focusable and clickable. The other types use the row theme,
                        // with history passing false.
                        if (subtitleShouldBeVisible(type) && type != ViewType.CommentWithParent) {
                            it.isFocusable = true
                            it.isClickable = true
                            it.inflatedView?.setBackgroundColor(theme("background"))
                        } else {
                            it.inflatedView?.rowTheme(myFragment.endpoint?.path != "history")
                        }
                        it.titlesmall?.roundedRowTheme(true)
                    }
                    it.subtitle?.subtitle()
                    it.domainAndAuthor?.h3()
                    it.metadata?.h3()
                    it.collapsedText?.h3()
                    it.favoritecorner?.setGradientImageDrawable(R.drawable.favoritecorner)
                    it.moreButton?.let {
                        it.setTintedImageDrawable(R.drawable.menutrimmed, "placeholder")
                        if (!allowsTextSelection) it.roundedRowTheme(false)
                    }
                    it.replyButton?.let {
                        it.setTintedImageDrawable(R.drawable.reply, "placeholder")
                        if (!allowsTextSelection) it.roundedRowTheme(false)
                    }
                    // The separate number view appears only when story numbers are on and not part
                    // of the title. In that case, binding fills it instead of prefixing the title.
                    it.indexTextView?.visibility = if (setting("showStoryNumber") && !setting("storyNumberPartOfTitle")) View.VISIBLE else View.GONE
                    it.indexTextView?.title()
                    if (!setting("storyNumberTextColorMatchesTitle")) it.indexTextView?.setTextColor(theme("placeholder"))
                    // Story-like types show h1 and stack the small title, subtitle, h3 and
                    // metadata, with the metadata pinned to the bottom. Comment-like types hide
                    // h1, put h3 above the subtitle and pin the metadata to the top, which gives
                    // comments their author line first.
                    if (listOf(ViewType.Detail, ViewType.DetailWithSubtitle, ViewType.VerySimple, ViewType.SelfPost, ViewType.Minimal).contains(type)) {
                        it.h1?.visibility = View.VISIBLE
                        (it.subtitle?.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.BELOW, R.id.titlesmall)
                        (it.h3?.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.BELOW, R.id.subtitle)
                        (it.metadata?.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        (it.content?.layoutParams as? MarginLayoutParams)?.let { layoutParams ->
                            layoutParams.topMargin = 9.dp2px
                            layoutParams.bottomMargin = 5.dp2px
                        }
                    } else {
                        it.h1?.visibility = View.GONE
                        (it.subtitle?.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.BELOW, R.id.h3)
                        (it.h3?.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.BELOW, R.id.titlesmall)
                        (it.metadata?.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        (it.content?.layoutParams as? MarginLayoutParams)?.let { layoutParams ->
                            layoutParams.topMargin = if (type == ViewType.Comment) 8.dp2px else 11.dp2px
                            layoutParams.bottomMargin = if (type == ViewType.Comment) 9.dp2px else 8.dp2px
                        }
                    }
                    if (type == ViewType.Comment) {
                        (it.h3?.layoutParams as? MarginLayoutParams)?.topMargin = 0
                    } else {
                        (it.h3?.layoutParams as? MarginLayoutParams)?.topMargin = 6.dp2px
                    }
                    // The favicon only appears in Detail and DetailWithSubtitle rows, so its tap
                    // and long-press handlers have no effect on other types.
                    if (type != ViewType.Detail && type != ViewType.DetailWithSubtitle) {
                        it.favicon?.visibility = View.GONE
                    } else {
                        it.favicon?.visibility = View.VISIBLE
                    }
                    if (type == ViewType.CommentWithParent) {
                        it.titlesmall?.visibility = View.VISIBLE
                    } else {
                        it.titlesmall?.visibility = View.GONE
                    }
                    if (allowsTextSelection) {
                        it.title?.setTextIsSelectable(true)
                        it.titlesmall?.setTextIsSelectable(true)
                        it.subtitle?.setTextIsSelectable(true)
                        it.domainAndAuthor?.setTextIsSelectable(true)
                        it.metadata?.setTextIsSelectable(true)
                    }
                    (it.subtitle?.layoutParams as? MarginLayoutParams)?.topMargin = if (type == ViewType.SelfPost) 15.dp2px else 6.dp2px
                    // Link taps in the subtitle go through the fragment's link handler, except in
                    // the selectable reply view, where setting a movement method would affect text
                    // selection.
                    if (subtitleShouldBeVisible(type)) {
                        it.subtitle?.visibility = View.VISIBLE
                        if (!allowsTextSelection) {
                            it.subtitle?.movementMethod = linkClickHandler(myFragment)
                        }
                        it.subtitle?.setLinkTextColor(theme("middle"))
                    } else {
                        it.subtitle?.visibility = View.GONE
                    }
                    if (type != ViewType.Minimal) {
                        it.h3?.visibility = View.VISIBLE
                        if (!allowsTextSelection) {
                            it.domainAndAuthor?.movementMethod = linkClickHandler(myFragment)
                        }
                        if (!allowsTextSelection) {
                            it.metadata?.roundedRowTheme(false)
                        }
                    } else {
                        it.h3?.visibility = View.GONE
                    }

                    // Settings for the comments page and the story list are separate. With the
                    // icon on the right, the text block is aligned to the start and ends before
                    // the favicon. Otherwise it starts after the favicon.
                    val showLinkIconOnRightSide = setting(if (myFragment.topItemIsPostAndRestIsComments) "linkOnRightSideInCommentsPage" else "linkOnRightSideInStoryList")
                    (it.textContainer?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                        if (showLinkIconOnRightSide) {
                            addRule(RelativeLayout.ALIGN_PARENT_START)
                        }
                        addRule(if (showLinkIconOnRightSide) RelativeLayout.START_OF else RelativeLayout.END_OF, R.id.favicon)
                    }
                    (it.favicon?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                        addRule(if (showLinkIconOnRightSide) RelativeLayout.ALIGN_PARENT_END else RelativeLayout.ALIGN_PARENT_START)
                        width = faviconSize
                        height = faviconSize
                    }
                    (it.favicon?.layoutParams as? MarginLayoutParams)?.apply {
                        // The side padding is put on whichever side of the favicon faces the text
                        // block.
                        val hmargin = MyApplication.appContext.resources.getDimension(R.dimen.sidepaddingforhnitemshorizontal).toInt()
                        if (showLinkIconOnRightSide) {
                            marginStart = hmargin
                        } else {
                            marginEnd = hmargin
                        }
                    }
                }
            }
        }
    }
}
