/*
 * Builds and styles the app's dialogs and menus: themed AlertDialogs with optional edit-text
 * fields, action sheets shown through the activity's fragment manager, and the long per-item
 * options sheet for a HackerNewsItem. Most entry points take a GodFragment, which supplies the
 * context, the search bar whose keyboard is hidden before anything appears, the weakAlert slot
 * that tracks the open alert, and the recycler view used for image sharing. presentAlert must
 * create and show the dialog before theme runs, because the window decor and buttons it restyles
 * only exist after show(). Smaller TextView, View and Slider helpers cover animated line limits,
 * keyboard focus, link handling and selection-handle colouring.
 */
@file:JvmName("ActionSheetAndAlertKt")

package com.zenletor.hack

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.RotateDrawable
import android.os.Build
import android.text.SpannableString
import android.text.SpannedString
import android.text.TextUtils
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.core.view.allViews
import androidx.core.view.get
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.slider.Slider

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.text.DecimalFormat

import kotlin.math.sqrt

import me.saket.bettermovementmethod.BetterLinkMovementMethod

/**
 * Each entry fetches a setting object by name and, if that object carries an
 * afterChangeListenerExtraSteps callback, runs it with the fragment. The Boolean returned is
 * ArrayList.addAll's result, which reports whether the list changed.
 */
fun ArrayList<Action>.addStyleActions(godFragment: GodFragment): Boolean {
    return addAll(listOf(
        Action("Change title font", SafeClickListener {
            getFontClickableSetting("Title font").afterChangeListenerExtraSteps?.invoke(godFragment)
        }),
        Action("Change subtitle font", SafeClickListener {
            getFontClickableSetting("Subtitle font").afterChangeListenerExtraSteps?.invoke(godFragment)
        }),
        Action("Font sizing & spacing", SafeClickListener {
            getFontSizeClickableSetting().afterChangeListenerExtraSteps?.invoke(godFragment)
        })
    ))
}

fun TextView.collapse(lines: Int) {
    // Reassigning the text sends it through setText again, and clearFocus drops focus, before the
    // line limit starts shrinking.
    this.text = this.text
    this.clearFocus()
    // ObjectAnimator sets "maxLines" through setMaxLines, stepping from the current value down to
    // the target over 200 ms.
    ObjectAnimator.ofInt(this, "maxLines", lines).setDuration(200L).start()
}

fun TextView.expand() {
    // The target is the current layout's lineCount, so the animation grows the limit until every
    // laid-out line shows.
    ObjectAnimator.ofInt(this, "maxLines", this.lineCount).setDuration(200L).start()
}

fun TextView.fixTextSelection() {
    this.setTextIsSelectable(false)
    // Turning selection off now and back on in a posted runnable makes the view redo its
    // selectable setup on a later pass of the message loop.
    this.post { this.setTextIsSelectable(true) }
}

fun View.focusAndShowKeyboard() {
    fun showTheKeyboardNow(view: View) {
        // showSoftInput is only attempted when the view really holds focus, and it is posted so it
        // runs after the current work on the UI thread.
        if (view.isFocused) {
            view.post {
                (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    this.requestFocus()
    // If the window already has focus the keyboard is requested at once; otherwise a one-shot
    // listener waits for it.
    if (this.hasWindowFocus()) {
        showTheKeyboardNow(this)
        return
    }
    // wait until the window has focus, otherwise the keyboard won't show
    this.viewTreeObserver.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {
        override fun onWindowFocusChanged(hasFocus: Boolean) {
            if (hasFocus) {
                showTheKeyboardNow(this@focusAndShowKeyboard)
                // The listener removes itself after the first time focus is gained, so the
                // keyboard is shown once per call.
                this@focusAndShowKeyboard.viewTreeObserver.removeOnWindowFocusChangeListener(this)
            }
        }
    })
}

/**
 * Handles tapped links and then dismisses the given alert, popup or action sheet, if any.
 */
fun GodFragment.linkClickHandler(dismissable: Any? = null): BetterLinkMovementMethod {
    // A fresh BetterLinkMovementMethod is built per call, so each TextView gets its own listener
    // bound to its own dismissable.
    return BetterLinkMovementMethod.newInstance().apply {
        setOnLinkClickListener { textView, url ->
            handleLink(url, this@linkClickHandler, dismissable != null, textView)
            // The third argument to handleLink is true only when something was passed in to
            // dismiss. Only AlertDialog, PopupWindow and ActionSheetDialogFragment are closed; any
            // other non-null object still sets that flag but is left open.
            if (dismissable != null) {
                if (dismissable is AlertDialog) {
                    dismissable.dismiss()
                } else if (dismissable is PopupWindow) {
                    dismissable.dismiss()
                } else if (dismissable is ActionSheetDialogFragment) {
                    // dismissAllowingStateLoss avoids the exception dismiss() throws when the
                    // fragment's state has already been saved.
                    dismissable.dismissAllowingStateLoss()
                }
            }
            // Returning true tells BetterLinkMovementMethod that the click was handled, so it does
            // not fall back to its default link handling.
            true
        }
    }
}

/**
 * Plain-function form of the extension above, with no dismissable.
 */
fun linkClickHandler(godFragment: GodFragment) = godFragment.linkClickHandler()

fun TextView.linkifyStuff(text: CharSequence) {
    // The type check is on the argument, not on the view's current text. Only a plain String gets
    // web, email and phone detection plus the paragraph spacing pass; a styled CharSequence skips
    // both.
    if (text is String) {
        Linkify.addLinks(this, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
        (this.text as? SpannableString)?.paragraphSpacingStuff()
        return
    }
    Linkify.addLinks(this, 0)
}

fun presentAlert(godFragment: GodFragment, onPositive: ((fragment:Any?) -> Unit)?, title: CharSequence, message: CharSequence?,
                 okTitle: String, textFields: Any? = null, showCancelButton: Boolean = true, cancellable: Boolean? = null
) {
    val theGodFragment = godFragment
    // Without an attached context nothing is shown and onPositive never runs.
    val theContext = theGodFragment.context ?: return
    val alertBuilder = AlertDialog.Builder(theContext).setTitle(title).setMessage(message)
        .setPositiveButton(okTitle) { _, _ -> onPositive?.invoke(textFields) }
    // The Cancel button is left out when there is no positive action and when showCancelButton
    // is false.
    if (onPositive != null && showCancelButton) {
        // Cancel only deselects; the dismiss listener below also runs afterwards, as it does for
        // every way the alert closes.
        alertBuilder.setNegativeButton("Cancel"){ _, _ ->
            theGodFragment.deselect()
        }
    }
    // When cancellable is null the builder keeps the platform default.
    if (cancellable != null) { alertBuilder.setCancelable(cancellable) }
    // The dismiss listener clears weakAlert, so it only points to an alert while that alert is up.
    val theAlert = alertBuilder.setOnDismissListener { theGodFragment.weakAlert = null; theGodFragment.deselect() }.create()

    // add the passed edit texts to the alert
    (textFields as? List<CustomEditText>)?.let {
        // A vertical LinearLayout stacks the edit texts, one below the other.
        val alertTextViewContainer = LinearLayout(theContext).apply { orientation = LinearLayout.VERTICAL }
        // The edit texts are stretched to full width; each one gets margins equal to
        // actionsheetpaddinghorizontal on both sides.
        alertTextViewContainer.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        it.forEach { editText ->
            editText.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The positive button is looked up when the action fires, after show() has built the
            // buttons; getButton returns null before the dialog is created.
            editText.setOnEditorActionListener { _, actionId, _ ->
                return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) { // done taps the positive button
                    // callOnClick runs the dialog's own button handler, so Done behaves like a
                    // tap: onPositive receives textFields and the alert closes.
                    theAlert.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick()
                    true
                } else { false }
            }
            // Styling runs before the margins are set, so the margins below are applied last.
            editText.theme()
            (editText.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.marginStart = alertTextViewContainer.resources.getDimension(R.dimen.actionsheetpaddinghorizontal)
                    .toInt()
                params.marginEnd = params.marginStart
            }
            alertTextViewContainer.addView(editText)
        }

        // The id lets the container be found again after show() so the first field can take focus.
        alertTextViewContainer.id = R.id.alertTextViewContainers
        theAlert.setView(alertTextViewContainer)
    }
    // The search bar loses focus and its keyboard is hidden before the alert appears.
    godFragment.searchBar.removeFocusAndHideKeyboard()
    // weakAlert is set before show(), and theme must run after show() because it needs the window
    // decor and the dialog's buttons.
    godFragment.weakAlert = WeakReference(theAlert); theAlert.show(); theAlert.theme(theGodFragment)

    // when it's up, focus first edit text
    theAlert.findViewById<LinearLayout>(R.id.alertTextViewContainers)?.let {
        if (it.childCount > 0) {
            // Only the first field is focused; with an empty list the container has no children
            // and no keyboard is requested.
            it[0].focusAndShowKeyboard()
        }
    }
}

/**
 * Overload that puts the proceed action last so callers can pass it as a trailing lambda; the
 * Cancel button and the default cancelable setting are kept.
 */
fun presentAlert(godFragment: GodFragment, title: CharSequence, subtitle: CharSequence?, proceedText: String, textFields: Any? = null, proceedAction: (Any?) -> Unit) =
    presentAlert(godFragment, proceedAction, title, subtitle, proceedText, textFields)

/**
 * Extension form for code already inside a GodFragment; it passes no text fields.
 */
fun GodFragment.presentAlert(onPositive: ((fragment: Any?) -> Unit)?, title: CharSequence, message: CharSequence?, okTitle: String) =
    presentAlert(this, onPositive, title, message, okTitle)

fun presentActionSheet(godFragment: GodFragment, tapped: View?, titleString: CharSequence? = null, subtitleString: CharSequence? = null, actionToTap: List<Action> = emptyList()) {
    // The keyboard is hidden first, so the sheet does not open over it.
    godFragment.searchBar.removeFocusAndHideKeyboard()
    // If there is no parent activity or fragment manager, the call does nothing. Each sheet is
    // added under the tag "Action Sheet".
    godFragment.parentActivity?.supportFragmentManager?.let { ActionSheetDialogFragment(godFragment, tapped, titleString, subtitleString, actionToTap).show(
        it, "Action Sheet") }
}

/**
 * JvmName gives this extension a distinct JVM name so it does not clash with the top-level
 * function of the same shape.
 */
@JvmName("presentActionSheetFrom")
fun GodFragment.presentActionSheet(tapped: View?, titleString: CharSequence?, subtitleString: CharSequence?, actionToTap: List<Action>) =
    presentActionSheet(this, tapped, titleString, subtitleString, actionToTap)

fun AlertDialog.theme(theGodFragment: GodFragment) {

    // Fixes the width at 300.dp2px while the height follows the content.
    this.window?.setLayout(300.dp2px, LinearLayout.LayoutParams.WRAP_CONTENT)
    this.window?.setBackgroundDrawable(roundedBackgroundColor("popupbg".theme()))

    // ugh find any text view that has DialogTitle in class name and make the popup style
    this.window?.decorView?.allViews?.filterIsInstance<TextView>()
        ?.filter { it.toString().contains(".DialogTitle") }
        ?.forEach { it.popupTitle() }

    // set minimum height of the frame layouts to zero
    this.window?.decorView?.allViews?.filterIsInstance<FrameLayout>()?.forEach { it.minimumHeight = 0 }

    //popup subtitle
    this.findViewById<TextView>(android.R.id.message)?.let { textView ->
        textView.popupSubtitle()
        // Selection colours are set before the links are added and the movement method installed.
        textView.selectionStuff()
        (textView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = 10.dp2px
            it.bottomMargin = 8.dp2px
        }
        textView.linkifyStuff(textView.text)

        // Passing this alert as the dismissable makes a tapped link close the alert.
        textView.movementMethod = theGodFragment.linkClickHandler(this)
    }

    // The same font size, typeface, colour, tint reset and ripple are applied to all three
    // buttons, whether or not a button is used.
    this.getButton(DialogInterface.BUTTON_POSITIVE).textSize = sizeStyle("popupbuttonfontsize")
    this.getButton(DialogInterface.BUTTON_NEGATIVE).textSize = sizeStyle("popupbuttonfontsize")
    this.getButton(DialogInterface.BUTTON_NEUTRAL).textSize = sizeStyle("popupbuttonfontsize")
    this.getButton(DialogInterface.BUTTON_POSITIVE).typeface = font("popupitemfont")
    this.getButton(DialogInterface.BUTTON_NEGATIVE).typeface = font("popupitemfont")
    this.getButton(DialogInterface.BUTTON_NEUTRAL).typeface = font("popupitemfont")
    this.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor("middle".theme())
    this.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor("middle".theme())
    this.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor("middle".theme())
    // The tint list is cleared so it does not recolour the ripple background set next.
    this.getButton(DialogInterface.BUTTON_POSITIVE).backgroundTintList = null
    this.getButton(DialogInterface.BUTTON_NEGATIVE).backgroundTintList = null
    this.getButton(DialogInterface.BUTTON_NEUTRAL).backgroundTintList = null
    // The button's current background is read first and becomes the ripple's mask, so the ripple
    // takes its shape. The content layer is transparent, and the ripple colour comes from the
    // "highlight" theme colour.
    this.getButton(DialogInterface.BUTTON_POSITIVE).background = RippleDrawable(
        themeColor("highlight"), ColorDrawable(
            Color.TRANSPARENT), getButton(AlertDialog.BUTTON_POSITIVE).background)
    this.getButton(DialogInterface.BUTTON_NEGATIVE).background = RippleDrawable(
        themeColor("highlight"), ColorDrawable(
            Color.TRANSPARENT), getButton(AlertDialog.BUTTON_NEGATIVE).background)
    this.getButton(DialogInterface.BUTTON_NEUTRAL).background = RippleDrawable(
        themeColor("highlight"), ColorDrawable(
            Color.TRANSPARENT), getButton(AlertDialog.BUTTON_NEUTRAL).background)
    // Only buttons whose label is longer than 3 characters get the extra end margin. The elvis
    // operator binds tighter than the comparison, so a null button counts as length 0.
    if ((this.getButton(AlertDialog.BUTTON_POSITIVE))?.text?.length ?: 0 > 3) {
        (this.getButton(AlertDialog.BUTTON_POSITIVE).layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = 10.dp2px
    }
    // Example: "OK" has 2 characters and gets no extra margin, while "Cancel" has 6 and gets an
    // 18.dp2px end margin on the negative button; a long positive label gets 10.dp2px.
    if ((this.getButton(AlertDialog.BUTTON_NEGATIVE))?.text?.length ?: 0 > 3) {
        (this.getButton(AlertDialog.BUTTON_NEGATIVE).layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = 18.dp2px
    }
}

fun TextView.selectionStuff() {
    this.setHighlightColor("highlight".theme())
    this.setLinkTextColor("middle".theme())

    val colorStart: Int = "top".theme()
    val colorEnd: Int = "bottom".theme()
    // API 29 added public setters for the selection handles; older versions take the reflection
    // branch below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val size: Int = 22.dp2px
        val cornerRadius: Float = size / 2f
        val padding: Int = 10.dp2px
        // BOTTOM_TOP puts the first colour (from "top") at the bottom edge and the second (from
        // "bottom") at the top.
        val bg = GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(colorStart, colorEnd)
        )
        bg.setSize(size, size)
        // The radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners. The square top-right corner points at the selection start.
        bg.cornerRadii = floatArrayOf(
            cornerRadius, cornerRadius,      // top-left
            0f, 0f,                          // top-right (square)
            cornerRadius, cornerRadius,      // bottom-right
            cornerRadius, cornerRadius  // bottom-left
        )
        // The insets are padding on the left, right and bottom and zero on top, so the square
        // corner stays flush with the top of the handle bounds.
        this.setTextSelectHandleLeft(InsetDrawable(bg, padding, 0, padding, padding))

        val bg2 = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(colorStart, colorEnd))
        bg2.setSize(size, size)
        // Mirror of the left handle: the square corner is top-left, pointing back at the selection
        // end.
        bg2.cornerRadii = floatArrayOf(
            0f, 0f,
            cornerRadius, cornerRadius,
            cornerRadius, cornerRadius,
            cornerRadius, cornerRadius,
        )
        this.setTextSelectHandleRight(InsetDrawable(bg2, padding, 0, padding, padding))

        val bg3 = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(colorStart, colorEnd))
        bg3.setSize(size, size)
        bg3.cornerRadii = floatArrayOf(
            0f, 0f,
            cornerRadius, cornerRadius,
            cornerRadius, cornerRadius,
            cornerRadius, cornerRadius,
        )

        // For a size of 22 px the radius is 11, and the inset is (1.414 × 11 − 11) = 4.56,
        // truncated to 4. It shrinks each side by r(√2 − 1) before rotation.
        val shortInsetLength = ( sqrt(2.0).toFloat() * cornerRadius - cornerRadius).toInt()
        val inset = InsetDrawable(bg3, shortInsetLength, shortInsetLength, shortInsetLength, shortInsetLength)
        val rotateDrawable = RotateDrawable()
        rotateDrawable.drawable = inset
        // Level 10000 is the maximum level, so the RotateDrawable draws at the full 45 degrees.
        // That turns the square top-left corner straight up, giving a teardrop that points at the
        // cursor.
        rotateDrawable.toDegrees = 45f
        rotateDrawable.setLevel(10000)
        this.setTextSelectHandle(rotateDrawable)
        return
    }
        // older versions only allow tinting the handles through the private editor fields
        try {
            // If mEditor cannot be found, the handle fields are looked up on TextView itself and
            // the TextView stands in as their owner.
            val editorField: Field? = runCatching {
                val field = TextView::class.java.getDeclaredField("mEditor")
                if (!field.isAccessible) {
                    field.isAccessible = true
                }
                field
            }.getOrNull()
            val editor = if (editorField == null) this else editorField.get(this)
            val editorClass = if (editorField == null) TextView::class.java else editor!!.javaClass

            val names = arrayOf("mSelectHandleLeft", "mSelectHandleRight", "mSelectHandleCenter")
            val resNames = arrayOf(
                "mTextSelectHandleLeftRes",
                "mTextSelectHandleRightRes",
                "mTextSelectHandleRes"
            )

            for (i in names.indices) {
                val handleField = editorClass.getDeclaredField(names[i])
                handleField.isAccessible = true
                // A handle field can be null if the handle has not been drawn yet, so the drawable
                // is loaded from the matching resource-id field instead.
                var drawable = handleField.get(editor) as? Drawable

                if (drawable == null) {
                    val resField = TextView::class.java.getDeclaredField(resNames[i])
                    resField.isAccessible = true
                    val resId = resField.getInt(this)
                    drawable = context.getDrawable(resId)
                }

                if (drawable != null) {
                    // The drawable is replaced with its gradient() version. Handles done before
                    // any exception stay replaced, and the rest keep their default look.
                    handleField.set(editor, drawable.gradient())
                }
            }

        } catch (e: Exception) {
            // Any reflection failure is only printed, so the view keeps working with its default
            // handles.
            e.printStackTrace()
        }

}

fun View.removeFocusAndHideKeyboard() {
    // Flag 0 passes no extra options to hideSoftInputFromWindow.
    this.clearFocus()
    (this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
        this.windowToken, 0
    )
}

fun HackerNewsItem.showArchiveMenu(view: View?, godFragment: GodFragment) {
    val item = this
    // No sheet is shown when the item has no article link.
    item.articleLink?.let { articleLink ->
        val date = currentDateAsString("yyyyMMddHHmmss")
        val titleSanitized = item.titleSanitized
        presentActionSheet(godFragment, view, "Archived Version", titleSanitized, listOf(
            Action("archive.is - latest", SafeClickListener {
                // The article link is appended exactly as stored, with no URL encoding.
                handleLink("https://archive.is/$date/$articleLink", godFragment)
            }),
            Action("archive.is - all", SafeClickListener {
                handleLink("https://archive.is/$articleLink", godFragment)
            }),
            Action("archive.org - latest", SafeClickListener {
                handleLink("http://web.archive.org/web/$date/$articleLink", godFragment)
            }),
            Action("archive.org - all", SafeClickListener {
                handleLink("http://web.archive.org/web/*/$articleLink", godFragment)
            }),
            Action("Google Cache", SafeClickListener {
                handleLink("https://webcache.googleusercontent.com/search?q=cache:$articleLink", godFragment)
            })
        ))
    }
}

fun GodFragment.showOptionsForItem(item: HackerNewsItem) {
    val godFragment = this
    var subtitle: SpannedString? = item.commentText
    val title = item.titleSanitized
    if (title != null) {
        // The subtitle becomes the title, a blank line, then the comment. It is the title alone
        // when the comment is null or blank, and the untouched comment (possibly null) when there
        // is no title.
        subtitle = if (!subtitle.isNullOrBlank()) {
            // TextUtils.concat returns a SpannedString when any piece is Spanned, so the cast
            // holds for these inputs.
            TextUtils.concat(SpannedString(title), SpannedString("\n\n"), subtitle) as SpannedString
        } else {
            SpannedString(title)
        }
    }
    val actions = ArrayList<Action>()
    // Sponsored posts get no vote, favorite, edit or reply actions.
    if (!item.checkIfSponseredPost()) {
        if (item.canVote) {
            // With voteStatus 0 the sheet offers voting; 1 gives "Unvote", and any other value
            // gives "Undown". Both send 0.
            if (item.voteStatus == 0) {
                actions.add(Action("Upvote", SafeClickListener { godFragment.handleVote(item, 1) }))
                if (item.allowedToDownvote) {
                    actions.add(Action("Downvote", SafeClickListener { godFragment.handleVote(item, -1) }))
                }
            } else {
                actions.add(Action(if (item.voteStatus == 1) "Unvote" else "Undown",
                    SafeClickListener { godFragment.handleVote(item, 0) }))
            }
        }
        if (item.checkIfFavorited) {
            actions.add(Action("Un-favorite", SafeClickListener { godFragment.handleFav(item, false) }))
        } else {
            actions.add(Action("Favorite", SafeClickListener { godFragment.handleFav(item, true) }))
        }
        if (item.canEdit) {
            actions.add(Action("Edit", SafeClickListener {
                // Without the cookie, the auth alert is shown and the action stops before
                // handleLink.
                if (hncookie == null) {
                    authAlert(godFragment)
                    return@SafeClickListener
                }
                // The link string is the reply type's gson, a colon, then the item's gson.
                handleLink(ReplyType.ReplyTypeEdit.gson() + ":" + item.gson(), godFragment)
            }))
        }
        if (item.canReply) {
            actions.add(Action("Reply", SafeClickListener {
                if (hncookie == null) {
                    authAlert(godFragment)
                    return@SafeClickListener
                }
                handleLink(ReplyType.ReplyTypeReply.gson() + ":" + item.gson(), godFragment)
            }))
        }
    }
    if (!item.articleLink.isNullOrBlank()) {
        actions.add(Action("Archived version of article link", SafeClickListener {
            item.showArchiveMenu(null, godFragment)
        }))
    }
    item.author?.let { author ->
        actions.add(Action("Go to user: $author", SafeClickListener {
            handleLink(hostName + "user?id=" + author, godFragment)
        }))
    }
    item.postDomain?.let { postDomain ->
        actions.add(Action("HN posts from domain: $postDomain", SafeClickListener {
            handleLink(hostName + "from?site=" + postDomain, godFragment)
        }))
    }
    item.postLink().let { hnLink ->
        actions.add(Action("Share HN Link", SafeClickListener { shareLink(hnLink, godFragment) }))
        actions.add(Action("Copy HN Link", SafeClickListener { copyToClipboard(hnLink) }))
        // The third argument, true, is only passed for the internal-browser choice.
        actions.add(Action("Open HN Link in internal browser", SafeClickListener { handleLink(hnLink, godFragment, true) }))
        actions.add(Action("Open HN Link in external browser", SafeClickListener { hnLink.openExternalLink(godFragment) }))
    }
    item.articleLink?.let { articleLink ->
        actions.add(Action("Share Article Link", SafeClickListener { shareLink(articleLink, godFragment) }))
        actions.add(Action("Copy Article Link", SafeClickListener { copyToClipboard(articleLink) }))
        actions.add(Action("Open article", SafeClickListener { handleLink(articleLink, godFragment) }))
        actions.add(Action("Open article in browser", SafeClickListener { articleLink.openExternalLink(godFragment) }))
    }
    actions.add(Action("Share as image", SafeClickListener {
        var bitmap: Bitmap? = null
        // The scan starts at the first visible row and runs to the end of the adapter. Positions
        // that are not laid out return no holder and are skipped, and the loop stops at the first
        // cell whose tag matches this item's id.
        val layoutManager = godFragment.recyclerView.layoutManager as? LinearLayoutManager
        if (layoutManager != null) {
            val itemCount = godFragment.recyclerView.adapter?.itemCount ?: 0
            // find the cell of this item among the laid out rows and draw it
            for (position in layoutManager.findFirstVisibleItemPosition() until itemCount) {
                val cell = godFragment.recyclerView.findViewHolderForLayoutPosition(position)?.itemView as? DetailAdapter.DetailCell
                if (cell?.inflatedView != null && cell.tag == item.hackerNewsItemId) {
                    // Alpha is forced to 1 so the snapshot is not faded; the reload at the end
                    // redraws the list afterwards.
                    cell.inflatedView?.alpha = 1f
                    cell.favicon?.alpha = 1f
                    bitmap = cell.getBitmapFromView()
                    break
                }
            }
        }
        bitmap?.let { image ->
            try {
                val cachePath = File(godFragment.requireContext().cacheDir, "images")
                // The images folder is wiped before each share, so only the newest image is kept
                // in the cache.
                cachePath.deleteRecursively()
                cachePath.mkdirs()
                val fileName = "image_" + System.currentTimeMillis() + ".png"
                // The string path and File(cachePath, fileName) refer to the same file, which is
                // written and then shared.
                val stream = FileOutputStream("$cachePath/$fileName")
                stream.use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val imageFile = File(cachePath, fileName)
                // The authority must match the FileProvider declared for this package, or
                // getUriForFile throws and the catch below handles it.
                val contentUri = FileProvider.getUriForFile(godFragment.requireContext(),
                    godFragment.requireContext().packageName + ".fileprovider", imageFile)
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // The read grant lets the receiving app open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.setDataAndType(contentUri, godFragment.requireContext().contentResolver.getType(contentUri))
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                godFragment.startActivity(Intent.createChooser(shareIntent, "Share"))
            } catch (e: Exception) {
                println("Failed to save image: $e")
            }
        }
        // The list reloads whether or not an image was found or saved.
        godFragment.recyclerView.reload()
    }))
    item.titleSanitized?.let { titleText ->
        actions.add(Action("Copy Title Text", SafeClickListener { copyToClipboard(titleText) }))
        actions.add(Action("Play Title as Audio", SafeClickListener { trySpeaking(titleText) }))
    }
    item.commentText?.let { commentText ->
        actions.add(Action("Copy Comment Text", SafeClickListener { copyToClipboard(commentText.toString()) }))
        actions.add(Action("Play Comment as Audio", SafeClickListener { trySpeaking(commentText.toString()) }))
    }
    // The three cases exclude each other: history and notifications screens never get Hide or
    // Un-hide.
    if (godFragment.endpoint?.path == "history") {
        actions.add(Action("Remove from history", SafeClickListener { removeFromHistory(item.hackerNewsItemId) }))
    } else if (godFragment.endpoint?.path == "notifications") {
        if (item.notificationFilePath != null) {
            actions.add(Action("Remove notification", SafeClickListener { removeNotification(item) }))
        }
    } else if (item.isHideable()) {
        actions.add(Action(if (item.checkIfHiddenAtHN) "Un-hide" else "Hide",
            SafeClickListener { godFragment.handleHide(item) }))
    }
    // Notification toggles appear only on the signed-in user's own items, and only when the
    // notificationsForReplies setting is on.
    if (hnusername != null && item.author == hnusername && setting("notificationsForReplies")) {
        actions.addAll(listOf(
            Action("Enable notifications", SafeClickListener {
                itemNotificationsEnableDisable(item.hackerNewsItemId, true)
            }),
            Action("Disable notifications", SafeClickListener {
                itemNotificationsEnableDisable(item.hackerNewsItemId, false)
            })
        ))
    }
    actions.add(Action(if (item.checkIfFlagged) "Unflag" else "Flag", SafeClickListener {
        if (hncookie == null) {
            authAlert(godFragment)
            return@SafeClickListener
        }
        // The local flag is flipped before sendFlag runs. The label was chosen when the sheet was
        // built.
        item.checkIfFlagged = !item.checkIfFlagged
        sendFlag(item, godFragment)
    }))
    // Vouching is offered only when the item has an itemTag.
    if (item.itemTag != null) {
        actions.add(Action(if (item.checkIfVouched) "Unvouch" else "Vouch", SafeClickListener {
            if (hncookie == null) {
                authAlert(godFragment)
                return@SafeClickListener
            }
            item.checkIfVouched = !item.checkIfVouched
            sendVouch(item, godFragment)
        }))
    }
    item.author?.let { author ->
        if (author != hnusername) {
            actions.add(Action("Block User: $author", SafeClickListener { blockAlert(author, godFragment) }))
        }
    }
    actions.add(Action("Refresh", SafeClickListener { godFragment.refreshStuff() }))
    // Refresh and the style actions always come last.
    actions.addStyleActions(godFragment)
    // The sheet has no title and no anchor view; the combined title and comment act as its
    // subtitle.
    presentActionSheet(godFragment, null, null, subtitle, actions)
}

fun Slider.theme() {
    (this.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.marginStart = 7.dp2px
        it.marginEnd = it.marginStart
    }
    // The thumb takes the "middle" colour; the inactive track and the touch halo use
    // "highlightripple".
    this.thumbTintList = colorStateListOf(intArrayOf(0) to "middle".theme())
    this.trackTintList = themeColor("highlightripple")
    this.trackActiveTintList = themeColor("middle")
    this.haloTintList = themeColor("highlightripple")
    this.isTickVisible = false
    // "0.#" keeps at most one decimal: 14.0 shows as "14" and 14.26 as "14.3".
    this.setLabelFormatter { value -> DecimalFormat("0.#").format(value) }
}
