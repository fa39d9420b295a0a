/*
 * Shows one reply field, or two submission fields (title, then text or link), in a RecyclerView
 * and keeps what the user types in dict. Each edit updates dict, refreshes the field's hint, and,
 * after a 300 ms pause, saves or removes a draft in preferences. trySending checks dict, renames
 * its keys when needed and hands it to submit, which posts it as a form body through Volley.
 * onSubmitResponse reads the returned HTML with Jsoup to spot the account page, a slow-down
 * notice, or the newly posted comment, and then closes the screen.
 */
package com.zenletor.hack

import android.net.Uri
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.zenletor.hack.ReplyType.ReplyTypeEdit
import com.zenletor.hack.ReplyType.ReplyTypeLink
import com.zenletor.hack.ReplyType.ReplyTypeReply
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import org.jsoup.Jsoup

class FieldsAdapter(private val myFragment: ReplyFragment) : RecyclerView.Adapter<FieldsAdapter.ReplyFieldViewHolder>() {
    /**
     * Keeps the watcher of the current binding so the next binding of this recycled row can detach
     * it first.
     */
    class ReplyFieldViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var field : CustomInputEditText = itemView.findViewById(R.id.field)
        var fieldContainer : TextInputLayout = itemView.findViewById(R.id.fieldContainer)
        var textWatcher : TextWatcher? = null
    }

    /**
     * Form state: "submission_0" and "submission_1" for the two submission rows, "text" for a
     * reply. In reply mode the whole map is posted unchanged, so any other entries, such as
     * "action", go out with it.
     */
    val dict = HashMap<String,String>()

    /**
     * "action" is a relative path joined to hostName; without it the send button shakes and
     * nothing is posted. Every entry becomes a form-encoded pair, so text "a b" is sent as
     * text=a%20b.
     */
    private fun submit(map: HashMap<String,String>) {
        val relativePath = map["action"]
        if (relativePath == null) {
            myFragment.sendButton?.shake()
            return
        }

        val path = hostName + relativePath

        val builder = Uri.Builder()

        for (key in map.keys) {
            builder.appendQueryParameter(key, map[key])
        }

        // Returns before any vibration or UI lock when there is no query to send.
        val postBody = builder.build().encodedQuery?.toByteArray() ?: return

        vibrate()

        // Stays disabled until an error, login or slow-down path re-enables it; the success path
        // closes the screen instead.
        myFragment.disableUserInteraction()

        actionRequestsQueue.add(object : StringRequest(Request.Method.POST,
            path,
            { result -> onSubmitResponse(result) },
            { error -> onSubmitError(error) }
        ) {
            // Volley sends these prepared bytes as the body and takes its headers from
            // headerToSend for the same path.
            override fun getBody(): ByteArray {
                return postBody
            }
            override fun getHeaders(): HashMap<String, String> {
                return headerToSend(path)
            }
        })
    }

    private fun onSubmitError(error: VolleyError) {
        println("That didn't work: $error")
        myFragment.enableUserInteraction()
        presentAlert(myFragment, null, "Oops..", "That didn't work: $error", "OK")
    }

    /**
     * Submission mode has a title row and a body row; every other mode has a single row.
     */
    override fun getItemCount(): Int {
        if(myFragment.isSubmission){
            return 2
        }

        return 1
    }

    /**
     * Builds the floating hint. For the title it shows how many of 80 characters remain, but only
     * once 8 or fewer are left. At 72 characters it shows "Title (8)", at 70 just "Title", and at
     * 83 "Title (-3)" in red.
     */
    fun lengthLimitStuff(holder: ReplyFieldViewHolder){
        val fieldContainer = holder.fieldContainer

        val hint = SpannableStringBuilder()

        if(myFragment.isSubmission){
            if(holder.bindingAdapterPosition == 0){
                hint.append("Title")

                val text = holder.field.text

                val characterCount = 80 - (text?.length ?: 0)

                if(characterCount <= 8){
                    hint.append(" (")

                    val colorSpan = if(characterCount<0){
                        ForegroundColorSpan(red)
                    }else{
                        ForegroundColorSpan(theme("middle"))
                    }

                    var start = hint.length
                    hint.append("$characterCount")
                    var end = hint.length

                    // The span covers only the digits, so the ")" appended after it keeps the
                    // default colour.
                    hint.setSpan(colorSpan,start,end,Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                    hint.append(")")
                }
            }else{
                hint.append(if(myFragment.replyType==ReplyTypeLink) "Link" else "Text")
            }
        }else{
            hint.append("Reply")
        }

        fieldContainer.setHint(SpannedString(hint))
    }

    override fun onBindViewHolder(holder: ReplyFieldViewHolder, position: Int) {
        val field = holder.field

        // Clears any text left in a recycled row before the saved value for this position is
        // restored from dict. The earlier binding's watcher goes first, so clearing doesn't store
        // blank text in dict.
        holder.textWatcher?.let { field.removeTextChangedListener(it) }
        field.setText(null)

        if(myFragment.isSubmission){
            // Restores the saved text for this position before the new watcher is attached, so
            // restoring doesn't write back to dict or start a draft save.
            dict[if(holder.bindingAdapterPosition == 0) "submission_0" else "submission_1"]?.let {
                field.append(it)
            }
        }else{
            dict["text"]?.let {
                field.append(it)
            }
        }

        // Brings the hint and counter in line with the restored text.
        lengthLimitStuff(holder)

        // Shared by every edit in this binding, so each new edit can cancel the save still pending
        // from the one before.
        var saveWhenReady: Job? = null

        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                lengthLimitStuff(holder)

                val text = editable?:""
                // Stored trimmed, so text made only of whitespace is kept as empty and later
                // rejected by trySending.
                val string = text.toString().trim()

                if(myFragment.isSubmission){
                    // Same keys that onBindViewHolder reads back from dict for this position.
                    dict["submission_"+holder.bindingAdapterPosition] = string
                }else{
                    dict["text"] = string
                }

                // Debounce: three keystrokes 100 ms apart give a single write, 300 ms after the
                // last one.
                saveWhenReady?.cancel()

                saveWhenReady = myFragment.lifecycleScope.launch {
                    delay(300)

                    if(myFragment.isSubmission){
                        // The draft is removed only when both entries exist and are blank;
                        // otherwise it is saved, with a missing entry written as "".
                        if(dict["submission_0"]?.isBlank() == true && dict["submission_1"]?.isBlank() == true){
                            removeSubmissionDraft()
                        }else{
                            preferences.edit(commit = true) {
                                // The draft is stored as JSON of the title, the body and the reply
                                // type.
                                putString("draft_submission", Gson().toJson(Triple(dict["submission_0"]?:"", dict["submission_1"]?:"",myFragment.replyType)))
                            }
                        }
                    }else{
                        // Only plain replies keep a text draft; other non-submission types save
                        // nothing here.
                        if(myFragment.replyType==ReplyTypeReply){
                            // When this gives null, the stored draft is removed instead of saved.
                            val draftText = dict["text"]?.toStringOrNull()
                            if(draftText != null){
                                preferences.edit(commit = true) { putString("draft_text", draftText) }
                            }else{
                                removeTextDraft()
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }

        // Kept on the holder so the next binding can detach this watcher before it clears the
        // field.
        field.addTextChangedListener(textWatcher)
        holder.textWatcher = textWatcher
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReplyFieldViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.reply_field_row, parent, false)

        val holder = ReplyFieldViewHolder(view)

        // Theming runs once per created holder, not on every bind.
        holder.field.theme()
        holder.fieldContainer.theme()

        return holder
    }

    /**
     * Makes sure focus and the keyboard are requested for just one row over this adapter's
     * lifetime.
     */
    var keyboardWasShown = false

    override fun onViewAttachedToWindow(holder: ReplyFieldViewHolder) {
        super.onViewAttachedToWindow(holder)

        if(!keyboardWasShown){
            keyboardWasShown = true

            // Posted so the focus request runs after the current attach pass.
            holder.field.post {
                holder.field.focusAndShowKeyboard()
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: ReplyFieldViewHolder) {
        holder.field.removeFocusAndHideKeyboard()
        super.onViewDetachedFromWindow(holder)
    }

    private fun onSubmitResponse(result: String){
        // A page that contains this account heading is taken to mean the user is not logged in, so
        // the screen is unlocked and an auth alert is shown.
        if(result.contains("<b>Create Account</b>")){
            myFragment.enableUserInteraction()
            authAlert(myFragment)
            return
        }

        val html = Jsoup.parse(result, "")

        // The slow-down notice returns early, before any draft is removed, so the draft stays
        // saved, as the alert says; dismissing the alert leaves the screen.
        val slowDownNotice = html.selectFirst(".admin:contains(Please slow down)")

        if(slowDownNotice != null){
            myFragment.enableUserInteraction()

            val message = slowDownNotice.text() + " - HN\n\n"+"Your submission has been saved as draft in this app."

            presentAlert(myFragment, {
                myFragment.parentActivity?.onBackPressed()
            }, "Oops..", message, "later")

            return
        }

        // On success the matching draft is cleared; edits keep any text draft.
        if(myFragment.isSubmission){
            removeSubmissionDraft()
            postNotification("notify_go_to_user_submissions")
        }else{
            if(myFragment.replyType == ReplyTypeReply){
                removeTextDraft()
            }

            // Finds the posted comment by taking each link reading exactly "0 minutes ago",
            // climbing to its enclosing ".athing" row, and checking that row's author against
            // hnusername.
            var item: HackerNewsItem? = null

            // look for the comment row just posted by the current user
            html.select("a:matches(^0 minutes ago$)").each{
                val row = it.parents().firstOrNull { cur ->
                    cur.`is`(".athing")
                }

                if(row != null){
                    val isOwn = row.selectFirst(".hnuser")?.text()?.toStringOrNull() == hnusername

                    if(isOwn){
                        if(myFragment.replyType == ReplyTypeEdit){
                            // An edit reuses the item being edited rather than building a new one.
                            item = myFragment.item
                        }else{
                            row.id().toStringOrNull()?.let { itemId ->
                                item = HackerNewsItem(itemId)

                                item?.canEdit = true
                                item?.canReply = true
                                item?.canVote = false
                                item?.voteStatus = 1
                                item?.points = 1
                                item?.author = hnusername
                                item?.hackerNewsItemType = HackerNewsItemType.HackerNewsItemTypeComment

                                myFragment.item?.let {
                                    item?.parentId = it.hackerNewsItemId

                                    // Replies to a self post or link start at indent 0; replying
                                    // to a comment at indent 2 gives indent 3.
                                    item?.indent = if(!listOf(HackerNewsItemType.HackerNewsItemTypeSelfPost, HackerNewsItemType.HackerNewsItemTypeLink).contains(it.hackerNewsItemType)) it.indent + 1 else 0
                                }
                            }
                        }

                        row.readCommentFrom(item)

                        // Stops at the first row by the user; rows by other users, and links
                        // outside any ".athing" row, let the scan go on.
                        return@each Control.BREAK
                    }else{
                        return@each Control.CONTINUE
                    }
                }

                return@each Control.CONTINUE
            }

            // A notification is posted only if a comment was found and the launching intent names
            // a notification id.
            item?.let {
                myFragment.parentActivity?.intent?.getStringExtra("itemAddNotification")?.let {notificationId->
                    postNotification(notificationId, it)
                }
            }
        }

        // Every path that doesn't return early ends by going back.
        myFragment.parentActivity?.onBackPressed()
    }

    fun removeSubmissionDraft(){
        // With commit = true the removal is written synchronously.
        preferences.edit(commit = true) {
            remove("draft_submission")
        }
    }

    fun removeTextDraft(){
        preferences.edit(commit = true) {
            remove("draft_text")
        }
    }

    /**
     * Checks before posting: the title must not be blank and must be at most 80 characters,
     * matching the hint counter. A non-blank body must be a web URL when the type is link. Each
     * failure shakes the send button.
     */
    fun trySending() {
        if(myFragment.isSubmission){
            if(dict["submission_0"].isNullOrBlank()){
                myFragment.sendButton?.shake()
                return
            }

            if((dict["submission_0"]?.length ?: 0) > 80){
                myFragment.sendButton?.shake()
                return
            }

            if(!dict["submission_1"].isNullOrBlank() && myFragment.replyType == ReplyTypeLink && !Patterns.WEB_URL.matcher(dict["submission_1"]).matches()){
                myFragment.sendButton?.shake()
                return
            }

            val map = dict.deepCopy()

            // Renames keys for the form: title "Ask" and body "hi" of text type become title=Ask
            // and text=hi. The renaming is done on map, so dict keeps the keys the fields use.
            map["title"] = map["submission_0"] ?: ""
            map["submission_1"]?.let{
                map[if(myFragment.replyType==ReplyTypeLink) "url" else "text"] = it
            }

            map.remove("submission_0")
            map.remove("submission_1")

            submit(map)
        }else{
            if(dict["text"].isNullOrBlank()){
                myFragment.sendButton?.shake()
                return
            }

            // Reply mode posts dict itself, so submit needs its "action" entry.
            submit(dict)
        }
    }

}
