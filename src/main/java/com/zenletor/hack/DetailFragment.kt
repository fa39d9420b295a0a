/*
 * Shows either a list of items from an endpoint or one discussion, a top post followed by its
 * comments, and manages the buttons and menus around it. onCreateForChild sets up the floating
 * buttons, the notification observers and pull-to-refresh, then calls refreshStuff. refreshStuff
 * clears the toolbar, search and adapter state before calling fetchPosts.
 * addPageSpecificTopRightButtons rebuilds the toolbar buttons only once per load, because it sets
 * pageSpecificRightButtonsHaveBeenShown and only refreshStuff clears it. The observers and clear
 * actions change adapter item lists in place and report each change to the RecyclerView.
 */
package com.zenletor.hack

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DetailFragment : GodFragment() {
    var opUsername: String? = null
    /**
     * Set by addPageSpecificTopRightButtons and cleared by refreshStuff along with
     * rightBarButtons, so each load adds its toolbar buttons once.
     */
    var pageSpecificRightButtonsHaveBeenShown = false

    // the period of the chronological list ("daily", "weekly", "monthly" or "yearly"), as setChronoPeriod stores it
    fun chronoPeriod(): String = preferences.getString("chronoPeriod", null) ?: "daily"

    // chronoDate as HN's front page wants it: front?day=yyyy-MM-dd
    fun chronoDateString(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(chronoDate.time)

    fun addPageSpecificTopRightButtons() {
        // The next/previous button is only for a post followed by comments, and is never shown
        // while a fetch is running.
        if (!isFetchingData && containsComments && topItemIsPostAndRestIsComments) {
            // Deferred with post so the scroll check runs on a later pass of the UI thread rather
            // than straight away.
            recyclerView.post {
                // Only offer the next/previous button when the list can actually scroll
                if (recyclerView.canScrollVertically(1) || recyclerView.canScrollVertically(-1)) {
                    nextPrevButton?.visibility = View.VISIBLE
                }
            }
        }
        if (topItemIsPostAndCanBeRepliedTo) {
            fab?.visibility = View.VISIBLE
        }
        if (!pageSpecificRightButtonsHaveBeenShown) {
            pageSpecificRightButtonsHaveBeenShown = true
            // With no endpoint the flag is still set, but no buttons are added until the next
            // refreshStuff.
            endpoint?.let { endpoint ->
                var buttonsToAdd = mutableListOf(searchButtonPair)
                // Discussion pages get item actions and list pages get endpoint actions. If
                // discussionItemId is set but the top item is not a post with comments, only the
                // search button is added.
                if (topItemIsPostAndRestIsComments || discussionItemId != null) {
                    if (topItemIsPostAndRestIsComments) {
                        itemWithId(discussionItemId)?.let { topItem ->
                            if (!topItem.checkIfSponseredPost()) {
                                topItem.articleLink?.let {
                                    if (it.isNotBlank()) {
                                        // Index 0 puts archive ahead of search. For a normal story
                                        // with a link the order is archive, search, favorite,
                                        // upvote, more.
                                        buttonsToAdd.add(0, Pair(R.drawable.archive, SafeClickListener { showArchiveMenuClick(topItem, it) }))
                                    }
                                }
                                buttonsToAdd.addAll(listOf(Pair(R.drawable.favorite, SafeClickListener { favoriteItem(topItem, it) }), Pair(R.drawable.upvote, SafeClickListener { voteItem(topItem, it) })))
                            }
                            // Added whether or not the item is sponsored, so a sponsored post gets
                            // only search and more.
                            buttonsToAdd.add(Pair(R.drawable.more, SafeClickListener { showItemMenu(topItem, it) }))
                        }
                    }
                } else {
                    buttonsToAdd.add(Pair(R.drawable.more, SafeClickListener { buildTopRightActions(endpoint, it) }))
                    // Inserted after more was appended, giving the order search, notification,
                    // more.
                    buttonsToAdd.add(1, notificationButtonPair)
                }
                addNavBarButtons(buttonsToAdd)
                // Runs after addNavBarButtons, so the buttons added just above are in place when
                // the page theming is applied.
                themeForPageSpecificViews()
            }
        }
    }

    override fun themeForPageSpecificViews() {
        super.themeForPageSpecificViews()
        voteFavReplyButtonStuff(discussionItemId)
    }

    /**
     * Walks each list from the end, so removeAt does not shift the indices still to be visited.
     * Each removal is reported on its own. Which checks apply depends on the two flags that the
     * clear handlers set.
     */
    fun clearReadOrVotedPosts() {
        itemAdapters().forEach { adapter ->
            for (i in adapter.items.size - 1 downTo 0) {
                val item = adapter.items[i]
                // Read means the item's id is in viewHistory, or its article link is and either
                // the item is sponsored or markStoriesAndLinksIndependently is off. With that
                // setting on, a story whose link was opened but whose discussion was not is kept.
                val read = checkIfRemoveReadWasEnabled && (viewHistory.contains(item.hackerNewsItemId) || item.checkIfSponseredPost() && viewHistory.contains(item.articleLink) || !setting("markStoriesAndLinksIndependently") && viewHistory.contains(item.articleLink))
                // Any nonzero voteStatus counts as voted, and so does an item whose canVote is
                // false.
                val voted = checkIfRemoveVotedWasEnabled && (item.voteStatus != 0 || !item.canVote)
                if (read || voted) {
                    adapter.items.removeAt(i)
                    adapter.notifyItemRemoved(i)
                }
            }
        }
    }

    override fun onCreateForChild() {
        endpoint?.let {
            addFAB(R.drawable.reply, SafeClickListener { replyToDiscussion(it) })
            addNextPrevButton(SafeClickListener { jumpToNextTopLevelComment(it) })
            // Long press walks backward and a tap walks forward.
            nextPrevButton?.setOnLongClickListener { jumpToPreviousTopLevelComment(it) }
        }
        if (endpoint?.path == "history") {
            // When history changes, the history page post-processes all items and reloads.
            addNotificationObserver("notify_update_history", ::postProcessAndRefresh)
        }
        // List pages listen for removals by id or author. A discussion listens for replies under a
        // name that includes uniqueUUID, so only a post using this fragment's id reaches it.
        if (discussionItemId == null) {
            addNotificationObserver("notify_remove_item_with_id", ::removeItemById)
            addNotificationObserver("notify_remove_item_with_username", ::removeItemsByAuthor)
        } else {
            addNotificationObserver("${uniqueUUID}_reply_added", ::updateOrInsertItem)
        }
        addNotificationObserver("notify_update_item_ui", ::updateItemUi)

        // A "search" intent extra opens search at once by running the search button's listener
        // with a null view.
        parentActivity?.intent?.let { if (it.getBooleanExtra("search", false)) searchButtonPair.second.onSafeCLick(null) }
        makeCellsSwipeable(this)
        recyclerView.isVerticalScrollBarEnabled = !setting(if (discussionItemId == null) "hideScrollbarOnStoryList" else "hideScrollbarOnStory")
        refreshView.isEnabled = true
        // On the notifications page, pulling to refresh marks everything read instead of
        // reloading.
        refreshView.setOnRefreshListener(::markNotificationsOrRefresh)
        refreshStuff()
    }

    /**
     * Resets every piece of per-load state before fetchPosts. The floating buttons are hidden and
     * the button references are dropped, so addPageSpecificTopRightButtons can rebuild them.
     * chronoDate returns to the current time, and paging, adapters and search matches are cleared.
     */
    override fun refreshStuff() {
        rightBarButtons.removeAllViews()
        voteButton = null
        favoriteButton = null
        notificationCountLabel = null
        fab?.let { it.visibility = View.GONE }
        nextPrevButton?.let { it.visibility = View.GONE }
        pageSpecificRightButtonsHaveBeenShown = false
        chronoDate = Calendar.getInstance()
        moreURL = null
        whichAdapter().removeAllAdapters()
        searchMatchedIds.clear()
        currentSearchIndex = null
        searchCountLabel.text = ""
        fetchPosts(this)
    }

    /**
     * Finds the first visible DetailCell that has an inflated view and ends below the top padding.
     * It matches that cell's tag against item ids, then scrolls to the next later item with indent
     * 0. With indents [0,0,1,2,0] and the cell on index 1, it scrolls to index 4. If no such item
     * follows, nothing moves.
     */
    private fun jumpToNextTopLevelComment(view: View?) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.let { linearLayout ->
            for (row in linearLayout.findFirstVisibleItemPosition()..whichAdapter().itemCount - 1) {
                val cell = recyclerView.findViewHolderForLayoutPosition(row)?.let { it.itemView as? DetailAdapter.DetailCell }
                // The first cell with an inflated view that ends below paddingTop is taken as the current
                // cell.
                if (cell?.inflatedView != null && cell.bottom > linearLayout.paddingTop) {
                    val topId = cell.tag
                    itemAdapters().firstOrNull()?.items?.let { items ->
                        // Becomes 1 once the cell's own item has been passed
                        var i = 0
                        // Item indices are passed straight to scrollToPositionWithOffset, so they
                        // are used as adapter positions of the first item adapter.
                        for (index in 0 until items.size) {
                            val theItem = items[index]
                            if (theItem.hackerNewsItemId == topId) {
                                i = 1
                            } else if (i != 0 && theItem.indent == 0) {
                                linearLayout.scrollToPositionWithOffset(index, 0)
                                break
                            }
                        }
                    }
                    // Only the first qualifying cell is used, whether or not a later top-level
                    // item was found.
                    break
                }
            }
        }
    }

    /**
     * Long-click handler that returns true on every path, so the press is consumed. Unlike the
     * forward jump, it takes the first cell whose top is at or below the padding, so a partly
     * hidden cell is skipped.
     */
    private fun jumpToPreviousTopLevelComment(view: View): Boolean {
        (recyclerView.layoutManager as? LinearLayoutManager)?.let { lm ->
            for (i in lm.findFirstVisibleItemPosition()..whichAdapter().itemCount - 1) {
                val cell = recyclerView.findViewHolderForLayoutPosition(i)?.let { it.itemView as? DetailAdapter.DetailCell }
                // Find the cell that is actually seen on the screen
                if (cell?.inflatedView != null && cell.top >= lm.paddingTop) {
                    val topId = cell.tag
                    itemAdapters().firstOrNull()?.let { adapter ->
                        // Find what the position of that cell would be in the items
                        adapter.items.indexOfFirst { it.hackerNewsItemId == topId }.let { index ->
                            // From that position, count down until you find an item that has no indent
                            for (ii in index - 1 downTo 0) {
                                adapter.items[ii].let { item ->
                                    if (item.indent == 0) {
                                        lm.scrollToPositionWithOffset(ii, 0)
                                        nextPrevButton?.smoothVibrate()
                                        return true
                                    }
                                }
                            }
                        }
                    }
                    break
                }
            }
        }
        vibrate(true)
        return true
    }

    private fun refreshFromButton(view: View?) {
        refreshStuff()
    }

    private fun markNotificationsOrRefresh() {
        if (endpoint?.path == "notifications") {
            markAllNotificationAsRead()
        } else {
            refreshStuff()
        }
    }

    private fun markAllNotificationsRead(view: View?) {
        markAllNotificationAsRead()
    }

    /**
     * Stores the endpoint as JSON under defaultendpoint. commit writes synchronously, and the
     * toast appears before that write.
     */
    private fun pinEndpoint(endpoint: Endpoint, view: View?) {
        preferences.edit().apply {
            putString("defaultendpoint", Gson().toJson(endpoint))
            "Pinned!".toast()
            commit()
        }
    }

    /**
     * Each handler sets only the flags for its criteria before the sweep in clearReadOrVotedPosts.
     */
    private fun clearReadPosts(view: View?) {
        checkIfRemoveReadWasEnabled = true
        clearReadOrVotedPosts()
    }

    private fun clearVotedPosts(view: View?) {
        checkIfRemoveVotedWasEnabled = true
        clearReadOrVotedPosts()
    }

    private fun clearReadAndVotedPosts(view: View?) {
        checkIfRemoveReadWasEnabled = true
        checkIfRemoveVotedWasEnabled = true
        clearReadOrVotedPosts()
    }

    /**
     * Callback for the confirmation alert; its argument is ignored.
     */
    private fun removeAllNotificationsConfirmed(remove: Any?) {
        removeAllNotifications(true)
    }

    private fun confirmRemoveAllNotifications(view: View?) {
        presentAlert(this::removeAllNotificationsConfirmed, "Remove all notifications?", "Are you sure you want to remove all notifications?", "YES")
    }

    private fun confirmRemoveAllHistory(view: View?) {
        presentAlert(this::removeAllHistoryConfirmed, "Remove all history?", "Are you sure you want to remove all history?", "YES")
    }

    private fun showArchiveMenuClick(item: HackerNewsItem, view: View?) {
        item.showArchiveMenu(view, this)
    }

    private fun favoriteItem(item: HackerNewsItem, view: View?) {
        // Encodes the action as a link for handleLink, for example fav:123 for item 123; vote and
        // menu use the same form.
        handleLink("fav:${item.hackerNewsItemId}", this, false, view)
    }

    private fun voteItem(item: HackerNewsItem, view: View?) {
        handleLink("vote:${item.hackerNewsItemId}", this, false, view)
    }

    private fun showItemMenu(item: HackerNewsItem, view: View?) {
        handleLink("menu:${item.hackerNewsItemId}", this)
    }

    /**
     * Builds the endpoint action sheet. For a chronological story list set to weekly, the order is
     * Daily, Weekly ✓, Monthly, Yearly, Pin, the three clear actions, Refresh, and then the style
     * actions.
     */
    private fun buildTopRightActions(endpoint: Endpoint, view: View?) {
        val endpointActions = arrayListOf(Action("Pin this as launch screen", SafeClickListener { pinEndpoint(endpoint, it) }))
        if (endpoint.path == "chronological") {
            val currentPeriod = chronoPeriod()
            // The current period gets a check mark, and true is passed as the Action's third
            // argument.
            endpointActions.addAll(0, listOf("daily", "weekly", "monthly", "yearly").map { action ->
                Action(action.capitalize() + if (action == currentPeriod) " \u2713" else "", SafeClickListener({ setChronoPeriod(action, it) }), action == currentPeriod)
            })
        }
        // Clear actions appear only on plain story lists: pages without comments, other than
        // history and notifications.
        if (!containsComments && endpoint.path !in listOf("history", "notifications")) {
            endpointActions.addAll(listOf(Action("Clear read posts", SafeClickListener(this::clearReadPosts)), Action("Clear voted posts", SafeClickListener(this::clearVotedPosts)), Action("Clear read & voted posts", SafeClickListener(this::clearReadAndVotedPosts))))
        }
        when (this.endpoint?.path) {
            "history" -> endpointActions.add(Action("Remove all history", SafeClickListener(this::confirmRemoveAllHistory)))
            "notifications" -> itemAdapters().firstOrNull()?.let { adapter ->
                adapter.items?.let {
                    // Mark and remove actions are offered only when the notification list is not
                    // empty.
                    if (it.isNotEmpty()) {
                        endpointActions.addAll(listOf(Action("Mark all as read", SafeClickListener(this::markAllNotificationsRead)), Action("Remove all notifications", SafeClickListener(this::confirmRemoveAllNotifications))))
                    }
                }
            }
        }
        endpointActions.add(Action("Refresh", SafeClickListener(this::refreshFromButton)))
        endpointActions.addStyleActions(this)
        presentActionSheet(view, endpoint.title, detailedDescription(endpoint), endpointActions)
    }

    /**
     * The period is committed before refreshStuff, so chronoPeriod() reads the new value during
     * the reload.
     */
    private fun setChronoPeriod(period: String, view: View?) {
        preferences.edit().apply {
            putString("chronoPeriod", period)
            commit()
        }
        refreshStuff()
    }

    private fun postProcessAndRefresh(item: Any?) {
        postProcessAllItems()
        refreshStuff()
    }

    private fun updateItemUi(item: Any?) {
        (item as? HackerNewsItem)?.let { updateUIForItem(it) }
    }

    /**
     * Handles a reply notification. The item is post-processed, then replaces an entry with the
     * same id or, if none exists, is inserted right after its parent. A new reply therefore comes
     * first among its parent's children. If neither is found in any adapter, nothing changes.
     */
    private fun updateOrInsertItem(item: Any?) {
        (item as? HackerNewsItem)?.let { hnItem ->
            hnItem.postProcess(this)
            itemAdapters().forEach { adapter ->
                adapter.items.indexOfFirst { it.hackerNewsItemId == hnItem.hackerNewsItemId }.let { index ->
                    if (index >= 0) {
                        adapter.items.set(index, hnItem)
                        adapter.notifyItemChanged(index)
                        // forEach is inline, so this return leaves updateOrInsertItem itself, and
                        // later adapters are not touched.
                        return
                    }
                }
                // Not in the list yet: insert right below its parent
                adapter.items.indexOfFirst { it.hackerNewsItemId == hnItem.parentId }.let { index ->
                    if (index >= 0) {
                        adapter.items.add(index + 1, hnItem)
                        adapter.notifyItemInserted(index + 1)
                        return
                    }
                }
            }
        }
    }

    /**
     * The payload is compared directly with hackerNewsItemId, and only the first match in each
     * adapter is removed.
     */
    private fun removeItemById(item: Any?) {
        itemAdapters().forEach { adapter ->
            adapter.items.indexOfFirst({ it.hackerNewsItemId == item }).let { index ->
                if (index >= 0) {
                    adapter.items.removeAt(index)
                    adapter.notifyItemRemoved(index)
                }
            }
        }
    }

    /**
     * A null author removes nothing. In each adapter every item by that author is removed.
     */
    private fun removeItemsByAuthor(author: Any?) {
        author?.let {
            itemAdapters().forEach { adapter ->
                var index = adapter.items.indexOfFirst({ it.author == author })
                // indexOfFirst scans again from the start after each removal, so n matches take
                // n+1 scans.
                while (index >= 0) {
                    adapter.items.removeAt(index)
                    adapter.notifyItemRemoved(index)
                    index = adapter.items.indexOfFirst({ it.author == author })
                }
            }
        }
    }

    private fun replyToDiscussion(view: View?) {
        // Nothing happens if the discussion item is not found. Otherwise the reply type and the
        // item are passed as JSON, joined by a colon.
        itemWithId(discussionItemId)?.let {
            handleLink("${ReplyType.ReplyTypeReply.gson()}:${it.gson()}", this)
        }
    }

    private fun removeAllHistoryConfirmed(remove: Any?) {
        // History is cleared before the reload, so the reloaded page reflects the removal.
        removeAllHistory()
        refreshStuff()
    }
}
