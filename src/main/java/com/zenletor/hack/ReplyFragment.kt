/*
 * Screen for composing a new link or text submission, a reply or an edit, chosen by the
 * serializable "replyType" extra on the host activity's intent. For replies and edits, the target
 * item arrives as JSON in the "item" extra and is decoded before fetchPost rebuilds the page. The
 * send button drives whichever FieldsAdapter is present, and the enable and disable methods swap
 * that button for a spinner while sending.
 */
package com.zenletor.hack

import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ReplyFragment : GodFragment() {
    var item: HackerNewsItem? = null
    override val canSwipeToGoBack: Boolean = setting("swipeToGoBackOnReplyPage")
    /**
     * Falls back to ReplyTypeLink when the extra is missing or is not a ReplyType.
     */
    val replyType: ReplyType by lazy {
        (parentActivity?.intent?.getSerializableExtra("replyType") as? ReplyType) ?: ReplyType.ReplyTypeLink
    } 

    fun addPageSpecificTopRightButtons() {
        addNavBarButtons(listOf(Pair(R.drawable.send, SafeClickListener {
            (whichAdapter().adapters.mapNotNull { it as? FieldsAdapter }.firstOrNull())?.trySending()
        })))
        themeForPageSpecificViews()
    }

    fun disableUserInteraction() {
        super.setUserInteractionEnabled(false)
        sendButton?.visibility = View.GONE
        sendingSpinner?.visibility = View.VISIBLE
        dismissKeyboard()
    }

    fun enableUserInteraction() {
        super.setUserInteractionEnabled(true)
        sendingSpinner?.visibility = View.GONE
        sendButton?.visibility = View.VISIBLE
    }

    val isSubmission: Boolean get() = listOf(ReplyType.ReplyTypeLink, ReplyType.ReplyTypeText).contains(replyType)

    override fun onCreateForChild() {
        recyclerView.setVerticalScrollBarEnabled(false)
        if (replyType == ReplyType.ReplyTypeEdit || replyType == ReplyType.ReplyTypeReply) {
            parentActivity?.intent?.getStringExtra("item")?.let {
                // The anonymous TypeToken subclass keeps the generic type, so Gson can build a
                // HackerNewsItem.
                item = Gson().fromJson(it, object: TypeToken<HackerNewsItem>(){}.type)
                item?.postProcess(this)
            }
        }
        refreshStuff()
    }

    override fun refreshStuff() {
        rightBarButtons.removeAllViews()
        whichAdapter().removeAllAdapters()
        fetchPost(this)
    }
}
