/*
 * Builds the main screen and opens its first content. A floating button offers Link, Text or a
 * saved draft submission. The nav bar gets search, notification and a menu with Settings and an
 * edit mode for reordering endpoint rows, plus a checkmark that leaves that mode. The list is
 * filled from two MasterAdapter sections, then either a link from the launching intent or the
 * saved default endpoint is opened. Content starts fully transparent, so each path through setup
 * ends by calling makeVisible.
 */
package com.zenletor.hack

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.core.view.ViewCompat
import com.google.gson.Gson

class MasterFragment: GodFragment() {
    override val canSwipeToGoBack: Boolean = false
    
    override fun onCreateForChild() {
        // Fades the content in after a delay
        fun makeVisible() {
            contentLayout.postDelayed({
                ViewCompat.animate(contentLayout).apply { alpha(1F); setDuration(1000); start() }
            }, 1000)
        }
        
        addFAB(R.drawable.add, SafeClickListener {
            presentActionSheet(
                it,
                "Submit Post",
                "Ensure your post follows Hacker News guidelines:\n\nhttps://news.ycombinator.com/newsguidelines.html",
                arrayListOf(
                    Action("Link", SafeClickListener { handleLink(ReplyType.ReplyTypeLink.gson(), this) }),
                    Action("Text", SafeClickListener { handleLink(ReplyType.ReplyTypeText.gson(), this) })
                ).apply {
                    // The draft action is added only when the stored JSON parses to a Triple, and
                    // handleLink then receives that whole JSON string, just as Link and Text
                    // receive their ReplyType's JSON.
                    preferences.getString("draft_submission", null)?.let { json ->
                        Gson().fromJson<Triple<String, String, ReplyType>>(json)?.let {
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
                            // Entering edit mode swaps in the hidden bar buttons, hides the FAB
                            // and rebinds every row so it is drawn in its edit state. Attaching
                            // the touch helper is what lets rows be dragged.
                            rightBarButtons.visibility = View.GONE
                            hiddenRightBarButtons.visibility = View.VISIBLE
                            fab?.hide(true)
                            recyclerView.adapter?.notifyDataSetChanged()
                            itemTouchHelper?.attachToRecyclerView(recyclerView)
                        })
                    )
                )
            })
        ))
        
        addNavBarButtons(listOf(
            Pair(R.drawable.checkmark_rounded, SafeClickListener {
                // Saves the edited order first, then undoes each step of the edit toggle;
                // detaching the touch helper stops row dragging.
                saveEndpoints()
                rightBarButtons.visibility = View.VISIBLE
                hiddenRightBarButtons.visibility = View.GONE
                fab?.show(true)
                recyclerView.adapter?.notifyDataSetChanged()
                itemTouchHelper?.attachToRecyclerView(null)
            })
        ), true)
        
        addNotificationObserver("notify_go_to_user_submissions") {
            // Opens the signed-in user's submissions page, built as hostName + "submitted?id=" +
            // hnusername, 250 ms after the notification.
            contentLayout.postDelayed({ handleLink(hostName + "submitted?id=" + hnusername, this) }, 250)
        }
        
        contentLayout.alpha = 0F
        
        makeCellsReorderable(this)
        
        whichAdapter().addAdapter(MasterAdapter(0, this))
        whichAdapter().addAdapter(MasterAdapter(1, this))
        
        // A link passed in the launching intent takes priority, and the early return skips opening
        // and highlighting the default endpoint.
        parentActivity?.intent?.getStringExtra("handleLink")?.let {
            handleLink(it, this)
            makeVisible()
            return
        }
        
        // Falls back to the first endpoint when no default is stored, since Gson returns null for
        // a null string.
        val endpoint = Gson().fromJson(preferences.getString("defaultendpoint", null), Endpoint::class.java) ?: endpoints.first()
        var index = endpoints.indexOfFirst { it.enabled && endpoint.path == it.path }
        // Otherwise match an enabled endpoint whose path appears in the saved path without the host
        if (index < 0)
            // For example, a saved path of hostName + "best?p=2" becomes "best?p=2", which matches
            // an enabled endpoint whose path is "best".
            index = endpoints.indexOfFirst { it.enabled && endpoint.path.removePrefix(hostName).contains(it.path) }
        
        if (index >= 0) {
            // For index 2 this is IndexPath(1, 2, 3). The list scrolls so position 2 sits at the
            // top, just above the selected row, and position 3 is redrawn as selected.
            val indexPath = IndexPath(1, index, index + 1)
            recyclerView.post {
                currentSelectedRow = indexPath
                (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(indexPath.absoluteAdapterPosition - 1, 0)
                recyclerView.adapter?.notifyItemChanged(indexPath.absoluteAdapterPosition)
                makeVisible()
            }
        }
        else
            makeVisible()
        
        // The endpoint is opened whether or not a row matched; the match only drives the highlight
        // and scroll.
        handleLink(endpoint, this)
    }
}
