package com.zenletor.hack

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import unnamed.lb1

class MasterFragment: GodFragment() {
    override val canSwipeToGoBack: Boolean = false
    
    override fun onCreateForChild() {
        // Fades the content in after a delay
        fun makeVisible() {
            contentLayout.postDelayed({
                lb1(contentLayout).apply { a(1F); c(1000); d() }
            }, 1000)
        }
        
        addFAB(R.drawable.add, SafeClickListener {
            presentActionSheet(
                it,
                "Submit Post",
                "Ensure your post follows Hacker News guidelines:\n\nhttps://news.ycombinator.com/newsguidelines.html",
                arrayListOf(
                    Action("Link", SafeClickListener { handleLink(gson(ReplyType.ReplyTypeLink), this) }),
                    Action("Text", SafeClickListener { handleLink(gson(ReplyType.ReplyTypeText), this) })
                ).apply {
                    // The draft entry appears only when a saved draft exists and parses. The raw
                    // JSON, not the parsed value, is what gets passed on.
                    preferences.getString("draft_submission", null)?.let { json ->
                        fromJson<Triple<String, String, ReplyType>>(json)?.let {
                            add(Action("Draft: ${if (it.third == ReplyType.ReplyTypeLink) "Link" else "Text"}", SafeClickListener {
                                handleLink(json, this@MasterFragment)
                            }))
                        }
                    }
                }
            )
        })
        
        addNavBarButtons(listOf(
            searchButtonPair, notificationButtonPair,
            Pair(R.drawable.more, SafeClickListener { view ->
                notificationServerStatusStuff()
                presentActionSheet(
                    view,
                    null,
                    null,
                    listOf(
                        Action("Settings", SafeClickListener { startActivity(intentOfType("SettingsFragment")) }),
                        Action("Edit this endpoint list", SafeClickListener {
                            rightBarButtons.visibility = View.GONE
                            hiddenRightBarButtons.visibility = View.VISIBLE
                            fab?.d(true)
                            recyclerView.adapter?.notifyDataSetChanged()
                            itemTouchHelper?.d(recyclerView)
                        })
                    )
                )
            })
        ))
        
        addNavBarButtons(listOf(
            Pair(R.drawable.checkmark_rounded, SafeClickListener {
                // Saves the edited list before leaving edit mode and restoring the normal bar
                // buttons.
                saveEndpoints()
                rightBarButtons.visibility = View.VISIBLE
                hiddenRightBarButtons.visibility = View.GONE
                fab?.f(true)
                recyclerView.adapter?.notifyDataSetChanged()
                itemTouchHelper?.d(null)
            })
        ), true)
        
        addNotificationObserver(this, "notify_go_to_user_submissions") {
            // Short delay before opening the user's submissions page, so it runs after the current
            // notification is handled.
            contentLayout.postDelayed({ handleLink(hostName + "submitted?id=" + hnusername, this) }, 250)
        }
        
        // Starts hidden so every path below can reveal the list through the delayed fade in
        // makeVisible.
        contentLayout.alpha = 0F
        
        makeCellsReorderable(this)
        
        // Adapter order sets section numbers: the second one added is section 1, which the
        // IndexPath below points into.
        whichAdapter().a(MasterAdapter(0, this))
        whichAdapter().a(MasterAdapter(1, this))
        
        parentActivity?.intent?.getStringExtra("handleLink")?.let {
            handleLink(it, this)
            makeVisible()
            // A link passed in the launch intent replaces loading the default endpoint.
            return
        }
        
        // With no saved default, the first endpoint is used; first() throws if the list is empty.
        val endpoint = fromJson<Endpoint>(preferences.getString("defaultendpoint", null)) ?: endpoints.first()
        var index = endpoints.indexOfFirst { it.enabled && endpoint.path == it.path }
        // Otherwise match an enabled endpoint whose path appears in the saved path without the host
        if (index < 0)
            // Fallback: match an enabled endpoint whose path is contained in the saved path after
            // the host prefix is removed.
            index = endpoints.indexOfFirst { it.enabled && endpoint.path.removePrefix(hostName).contains(it.path) }
        
        if (index >= 0) {
            // Section 1, row index, absolute adapter position index + 1.
            val indexPath = IndexPath(1, index, index + 1)
            // Posted so selection and scrolling run after the list has laid out.
            recyclerView.post {
                currentSelectedRow = indexPath
                (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(indexPath.absoluteAdapterPosition - 1, 0)
                recyclerView.adapter?.notifyItemChanged(indexPath.absoluteAdapterPosition)
                makeVisible()
            }
        }
        else
            makeVisible()
        
        handleLink(endpoint, this)
    }
}
