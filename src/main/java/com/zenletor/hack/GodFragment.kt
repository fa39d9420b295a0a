/*
 * Base fragment that builds one shared screen (toolbar, a list inside a pull-to-refresh view, a
 * search bar and nav-bar buttons) and holds the page logic that its subclasses share. onCreate
 * inflates the layout once and wires search, toolbar, back-button and keyboard-height handling. It
 * then reads an endpoint from the host activity's intent and calls the subclass hook
 * onCreateForChild before the first theme pass. theme() recolors the views, and layout() applies
 * safe-area insets to the toolbar, list padding, floating buttons and web views. Two
 * ConcatAdapters hold the items: adapter for normal content and searchAdapter for list searches,
 * and whichAdapter picks which one the item helpers read. Vote, favorite and hide actions change
 * the item, send a request and post a notification so every page can update its cells.
 */
package com.zenletor.hack

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.allViews
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.UUID
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.ItemTouchHelper
import com.melnykov.fab.FloatingActionButton
import com.google.gson.Gson
import nl.dionsegijn.konfetti.KonfettiView

/**
 * The GodFragment class, contains most of the common code between the fragments
 */
abstract class GodFragment : Fragment(), NotificationInterface {
  /**
   * Subclasses may override this to opt out.
   */
  open val canSwipeToGoBack: Boolean = true
  @JvmField var userInteractionEnabled = true // while false, GodActivity swallows every touch
  fun setUserInteractionEnabled(enabled: Boolean) { userInteractionEnabled = enabled }
  /**
   * Set by the global layout listener registered in onCreate and added into
   * bottomPaddingForRecyclerView.
   */
  var keyboardHeight = 0 // to set margin when keyboard is present
  /**
   * This and the other lateinit views are assigned in onCreate from the god_fragment layout;
   * reading them earlier throws UninitializedPropertyAccessException.
   */
  lateinit var rootLayout: RelativeLayout
  lateinit var toolbarContainer: RelativeLayout
  lateinit var toolbar: CustomToolbar
  /**
   * Only addFAB sets this; layout and bottomPaddingForRecyclerView treat null as no button and use
   * a height of 0.
   */
  var fab: FloatingActionButton? = null
  var nextPrevButton: FloatingActionButton? = null
  lateinit var progressbar: ProgressBar
  lateinit var refreshView: SwipeRefreshLayout
  lateinit var recyclerView: CustomRecyclerView
  lateinit var logo: ImageView
  lateinit var backButton: ImageButton
  // the fragment's view: web views and the confetti view go in at the back, the theme snapshot on top
  val contentView: RelativeLayout get() = rootLayout
  // the list (inside its pull-to-refresh view)
  val contentLayout: SwipeRefreshLayout get() = refreshView
  /**
   * Every subclass except WebFragment is treated as list-based; theme and layout branch on this.
   */
  private fun containsRecyclerView(): Boolean {
    return this !is WebFragment
  }
  // nav bar
  var navBarDrawing: View? = null
  lateinit var rightSide: LinearLayout
  lateinit var rightBarButtons: LinearLayout
  lateinit var hiddenRightBarButtons: LinearLayout
  /**
   * allViews walks each row and all its descendants, so buttons nested in the RelativeLayout
   * wrappers made by addNavBarButtons are included. Vote and favorite buttons are skipped because
   * voteFavReplyButtonStuff sets their images from the item's state. Other buttons get the
   * placeholder tint on discussion pages whose top item is a post, and the gradient otherwise.
   */
  open fun themeForPageSpecificViews() {
    val ll = rightBarButtons
    val hiddenll = hiddenRightBarButtons
    for (l in listOf(ll, hiddenll)) {
      l.allViews.filterIsInstance<ImageButton>().forEach { b ->
        b.rippleTheme()
        if (!listOf(voteButton, favoriteButton).contains(b)) {
          if (topItemIsPostAndRestIsComments) b.setImageDrawable(b.drawable.tinted("placeholder")) else b.setImageDrawable(
            b.drawable.gradient()
          )
        }
      }
    }
    // The badge exists only after addNavBarButtons has added the notification button.
    notificationCountLabel?.let { notificationCountLabel ->
      notificationCountLabel.typeface = font("backbuttonfont")
      notificationCountLabel.textSize = sizeStyle("notificationfontsize")
      val radius = 6.dp2px.toFloat()
      // With the setting on, the badge uses the current theme's gradient and checkmark-colored
      // text; otherwise it uses a red background with white text.
      if (setting("notificationCountColorMatchesTheme")) {
        notificationCountLabel.setTextColor(theme("checkmark"))
        notificationCountLabel.background = roundedGradient(colors()[currentTheme()], false, radius)
      } else {
        notificationCountLabel.setTextColor(Color.WHITE)
        notificationCountLabel.background = roundedBackgroundColor(red, radius)
      }
    }
  }

  // back button
  lateinit var backButtonText: TextView
  var discussionItemId: String? = null
  var favoriteButton: ImageButton? = null
  var sendButton: ImageButton? = null
  var sendingSpinner: ProgressBar? = null
  var voteButton: ImageButton? = null
  var readerModeButton: ImageButton? = null

  // search
  lateinit var searchContainer: ViewGroup
  lateinit var searchBar: CustomEditText
  var currentSearchIndex: Int? = null
  var searchMatchedIds = arrayListOf<String>()
  lateinit var cancelSearchButton: ImageButton
  lateinit var prevSearch: ImageButton
  lateinit var nextSearch: ImageButton
  lateinit var searchOptions: ImageButton
  lateinit var headerSeparator: View
  lateinit var searchCountLabel: TextView
  var topItemIsPostAndCanBeRepliedTo = false
  var topItemIsPostAndRestIsComments = false
  open fun refreshStuff() {}
  /**
   * The spinner is shown only while the current adapter holds no DetailAdapter, which means on a
   * first load. Posting defers the change until the view's queued work, such as a pending layout,
   * has run.
   */
  fun startRefreshing() {
    if (itemAdapters().isEmpty()) {
      refreshView.post { refreshView.isRefreshing = true }
    }
  }

  fun stopRefreshing() {
    // This is posted too, so it runs after any start request that is still queued, in order.
    refreshView.post { refreshView.isRefreshing = false }
  }

  /**
   * discussionItemId is set in onCreate only for item?id= URLs. Such pages search inside their
   * loaded comments, while other pages run a new fetch shown in searchAdapter.
   */
  fun shouldSearchInComments(): Boolean {
    return discussionItemId != null
  }

  /**
   * With index 2 and 5 matches the label reads "3/5". With no index and 5 matches it reads "5
   * results", and with no matches it is empty.
   */
  fun searchResultCountLabelStuff() {
    val currentIndex = currentSearchIndex
    searchCountLabel.text = if (currentIndex != null) {
      "${currentIndex + 1}/${searchMatchedIds.size}"
    } else {
      if (searchMatchedIds.isNotEmpty()) {
        "${searchMatchedIds.size} results"
      } else {
        ""
      }
    }
  }

  /**
   * searchAdapter is used only while the search bar is visible on a page that does not search in
   * comments. itemAdapters, itemWithId and updateUIForItem all follow this choice.
   */
  fun whichAdapter(): ConcatAdapter {
    return if (searchContainer.visibility == View.VISIBLE && !shouldSearchInComments()) {
      searchAdapter
    } else {
      adapter
    }
  }

  /**
   * Refreshes the count label first. An index outside searchMatchedIds does nothing more.
   * Otherwise the matched id is looked up in each DetailAdapter of the main adapter, and a hit
   * scrolls the list so that position sits at the top (offset 0).
   */
  fun goToSearchResultIfCan() {
    searchResultCountLabelStuff()
    currentSearchIndex?.let { index ->
      val id: String? = if (index >= 0 && index < searchMatchedIds.size) searchMatchedIds[index] else null
      id?.let { id ->
        val hackerNewsItemAdapters = adapter.adapters.filterIsInstance<DetailAdapter>()
        hackerNewsItemAdapters.forEach { adapter ->
          val hackerNewsItemIndex =
            adapter.items.indexOfFirst { item -> item.hackerNewsItemId == id }
          if (hackerNewsItemIndex >= 0) (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(hackerNewsItemIndex, 0)
        }
      }
    }
  }

  /**
   * Items in both adapters are recomputed against this fragment's current state. Callers follow it
   * with notifyDataSetChanged or an adapter swap so the recomputed items are drawn.
   */
  fun postProcessAllItems() {
    listOf(adapter, searchAdapter).forEach { concatenatedAdapter ->
      concatenatedAdapter.adapters.filterIsInstance<DetailAdapter>().forEach { detailAdapter ->
        detailAdapter.items.forEach { item -> item.postProcess(this) }
      }
    }
  }

  // shared / fragment specific
  var weakAlert: WeakReference<AlertDialog?>? = null
  /**
   * Dialogs are held weakly so this fragment does not keep a dismissed dialog alive;
   * dismissActionSheetAndAlerts reads these.
   */
  var weakActionSheet: WeakReference<ActionSheetDialogFragment?>? = null
  var currentSelectedRow: IndexPath? = null
  var currentSelectedRowIsSmallTitleOrFavicon = false
  var isFetchingData = false
  /**
   * Both settings are captured once when the fragment is constructed and are not refreshed here.
   */
  var checkIfRemoveReadWasEnabled = setting("hideReadPostsPermanently")
  var checkIfRemoveVotedWasEnabled = setting("hideVotedPostsPermanently")
  var endpoint: Endpoint? = null
  @JvmField var moreURL: String? = null // the next page to fetch, null when there is none
  fun setMoreURL(url: String?) { moreURL = url }
  var moreAlgoliaURL: String? = null
  var fetchFromAPIURL: String? = null
  var urlWhichWasBeingFetchedBeforeAddingData: String? = null
  var whenWasFetchNetworkRequestSent = 0L
  var confettiView: KonfettiView? = null
  var webView: CustomWebView? = null
  var webViewReaderMode: WebView? = null
  var containsComments = false
  /**
   * Called from onCreate after the views are found, the endpoint is parsed and the observers are
   * registered, but before theme(). Buttons and floating buttons added here are therefore colored
   * by that first theme pass.
   */
  abstract fun onCreateForChild()

  /**
   * Reached through the "notify_theme" notification, whose Boolean payload chooses whether to
   * dismiss dialogs (default true). theme(true) then rebinds the list so every cell is rebuilt
   * with the new colors.
   */
  fun themeWasChanged(dismiss: Boolean = true) {
    if (dismiss) {
      dismissActionSheetAndAlerts()
    }
    clearCache()
    parentActivity?.fullscreen()
    theme(true)
  }

  // navbar
  private var uuid: String = javaClass.simpleName + "_" + UUID.randomUUID()
  override fun getUniqueUUID(): String = uuid
  override fun setUniqueUUID(uuid: String) { this.uuid = uuid }
  var notificationCountLabel: TextView? = null
  /**
   * The count is shown only when it is above 0, a user name is known and reply notifications are
   * enabled. A count of 3 shows "3"; any failed condition clears the text and hides the label.
   */
  fun notificationLabelStuff() {
    notificationCountLabel?.let { l ->
      val label = if (notificationsCount > 0 && hnusername != null && setting("notificationsForReplies")) notificationsCount.toString() else null
      l.text = label
      l.visibility = if (label != null) View.VISIBLE else View.GONE
    }
  }

  // theme
  private fun theme(shouldRecreate: Boolean = false) {
    rootLayout.setBackgroundColor(theme("background"))
    // Colors this task's entry in the recents screen with the popupbg color; the label and icon
    // are left null.
    activity?.setTaskDescription(
      ActivityManager.TaskDescription(
        null,
        null,
        theme("popupbg")
      )
    )
    toolbarContainer.setBackgroundColor(theme("status"))
    headerSeparator.setBackgroundColor(theme("separator"))
    headerSeparator.visibility = if (setting("hideToolbarSeparator")) View.GONE else View.VISIBLE
    // The master page shows the logo. Other pages show the back button, which uses the cancel icon
    // on a reply page.
    if (this is MasterFragment) {
      logo.setImageDrawable(resources.getDrawable(R.drawable.header)?.gradient())
    } else {
      backButton.setGradientImageDrawable(if (this is ReplyFragment) R.drawable.cancel else R.drawable.back)
      backButton.rippleTheme()
    }
    searchCountLabel.setTextColor(theme("placeholder"))
    cancelSearchButton.setGradientImageDrawable(R.drawable.cancel)
    cancelSearchButton.rippleTheme()
    prevSearch.setGradientImageDrawable(R.drawable.prev)
    prevSearch.rippleTheme()
    nextSearch.setGradientImageDrawable(R.drawable.next)
    nextSearch.rippleTheme()
    searchOptions.setGradientImageDrawable(R.drawable.more)
    searchOptions.rippleTheme()
    navBarDrawing?.background = resources.getDrawable(if (isDarkMode) R.drawable.gradient else R.drawable.gradientlight)
    searchBar.theme()
    searchBar.textSize = sizeStyle("searchbarsize")
    searchContainer.setBackgroundColor(theme("status"))
    // The title uses the middle color on list pages and the placeholder color on web pages.
    backButtonText.setTextColor(theme(if (containsRecyclerView()) "middle" else "placeholder"))
    backButtonText.typeface = font("backbuttonfont")
    backButtonText.textSize = sizeStyle("backbuttonfontsize")
    // Being selected lets the title marquee scroll without the view taking focus. Focus and click
    // are turned off so taps fall through to the toolbar, whose click handler restarts the
    // marquee.
    backButtonText.isSelected = true
    backButtonText.isFocusable = false
    backButtonText.isClickable = false
    // Web pages always show their title; other pages follow hidePageTitle.
    backButtonText.visibility =
      if (this is WebFragment || !setting("hidePageTitle")) View.VISIBLE else View.GONE
    if (containsRecyclerView()) {
      refreshView.setProgressBackgroundColorSchemeColor(theme("refreshview"))
      refreshView.setColorSchemeColors(theme("top"), theme("middle"), theme("bottom"))
      recyclerView.apply {
        // Saving the layout state, detaching and reattaching the adapter forces every view holder
        // to be rebuilt with the new theme. Restoring the state afterwards keeps the scroll
        // position. All of this is skipped when there is no layout manager state.
        if (shouldRecreate) {
          val state = layoutManager?.onSaveInstanceState()
          if (state != null) {
            postProcessAllItems()
            adapter = null
            adapter = this@GodFragment.adapter
            layoutManager?.onRestoreInstanceState(state)
          }
        }
        // Setting a custom scrollbar thumb needs Android 10 (API 29) or later; its corner radius
        // equals the scrollbar width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) verticalScrollbarThumbDrawable = roundedBackgroundColor(
          theme("scrollbar"),
          scrollBarSize.toFloat()
        )
        setOverflowColor()
        decorationStuff()
      }
    } else {
      progressbar.progressTintList = themeColor("middle")
    }
    fab?.apply {
      backgroundTintList = themeColor("middle")
      imageTintList = themeColor("checkmark")
    }
    nextPrevButton?.apply {
      backgroundTintList = themeColor("refreshview")
      imageTintList = themeColor("placeholder")
    }
    themeForPageSpecificViews()
  }

  // layout
  var safeArea = SafeArea()
  /**
   * The bottom offset for floating buttons is the bottom inset plus fabmargin; an inset of 48px
   * and a fabmargin of 16px give 64px. Each button is measured so its measuredHeight is valid
   * before the next layout pass, which bottomPaddingForRecyclerView needs.
   */
  fun layout() {
    // safe area
    val sa = safeArea
    val offsetFabMargin = (sa.bottomSafearea + resources.getDimension(R.dimen.fabmargin)).toInt()
    navBarDrawing?.layoutParams?.apply { height = sa.bottomSafearea }
    nextPrevButton?.let {
      (it.layoutParams as? MarginLayoutParams)?.let { params ->
        params.bottomMargin = offsetFabMargin
        it.measure(makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(0, UNSPECIFIED))
      }
    }
    fab?.let {
      (it.layoutParams as? MarginLayoutParams)?.let { params ->
        params.bottomMargin = offsetFabMargin
        params.marginEnd = (resources.getDimension(R.dimen.fabmargin) + sa.rightSafeArea).toInt()
        it.measure(makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(0, UNSPECIFIED))
      }
    }
    // toolbar
    toolbarContainer.apply {
      // The insets go onto the container. Measuring it right away makes toolbar.measuredHeight
      // usable on the next line.
      setPadding(sa.leftSafeArea, sa.topSafearea, sa.rightSafeArea, 0)
      measure(makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(0, UNSPECIFIED))
    }
    // The toolbar's own height excludes the container's top padding, so the inset is added back; a
    // 24px inset and a 56px toolbar give 80px.
    val portraitToolbarHeight = sa.topSafearea + toolbar.measuredHeight
    if (containsRecyclerView()) {
      // recyclerview
      recyclerView.setPadding(
        sa.leftSafeArea,
        portraitToolbarHeight,
        sa.rightSafeArea,
        bottomPaddingForRecyclerView()
      )
      // The pull spinner starts 15dp and ends 30dp below the list's top padding, so it appears
      // under the toolbar rather than behind it.
      refreshView.setProgressViewOffset(
        true,
        recyclerView.paddingTop + 15.dp2px,
        recyclerView.paddingTop + 30.dp2px
      )
      // Divider insets are taken from the list's side paddings set just above, so the decoration
      // is rebuilt after them.
      decorationStuff()
    } else if (!webViewHideToolbarOnScroll) {
      // web view(s)
      listOf(webView, webViewReaderMode).forEach { wv ->
        wv?.layoutParams?.let { params ->
          (params as? MarginLayoutParams)?.apply {
            topMargin = portraitToolbarHeight
            leftMargin = sa.leftSafeArea
            rightMargin = sa.rightSafeArea
            bottomMargin = 0
          }
        }
        wv?.setPadding(0, 0, 0, sa.bottomSafearea)
        wv?.setClipToPadding(false)
      }
    }
  }

  /**
   * The sum is bottom inset, fabmargin, the floating button's measured height and the keyboard
   * height. For example 48 + 16 + 56 + 0 = 120px, which grows to 820px with an 800px keyboard.
   */
  fun bottomPaddingForRecyclerView(): Int {
    val sa = safeArea
    return (sa.bottomSafearea + resources.getDimension(R.dimen.fabmargin)).toInt() + (fab?.measuredHeight
      ?: 0) + keyboardHeight
  }

  /**
   * Existing decorations are removed first, so repeated calls never stack dividers.
   */
  fun decorationStuff() {
    val r = recyclerView
    r.removeItemDecorations()
    // A DetailFragment gets no divider when hideSeparatorOnStoryList is on for a list page (no
    // discussionItemId), or when hideSeparatorOnStory is on for a story page.
    if (this is DetailFragment && (discussionItemId != null || setting("hideSeparatorOnStoryList")) && (discussionItemId == null || setting(
        "hideSeparatorOnStory"
      ))
    ) return
    val l = ShapeDrawable(RectShape())
    l.paint.apply {
      color = theme("separator")
      style = Paint.Style.FILL
      isAntiAlias = true
      flags = Paint.ANTI_ALIAS_FLAG
    }
    l.intrinsicHeight = 1
    // On the master page the divider starts after two side paddings plus the row icon width. Other
    // pages start it at the list's left padding.
    val w = if (this is MasterFragment)
      (2 * r.resources.getDimension(R.dimen.sidepadding) + r.resources.getDimension(R.dimen.masterrowiconsize)).toInt()
    else 0
    r.addItemDecoration(
      DividerItemDecorator(
        l,
        r.paddingLeft + w,
        r.paddingRight
      )
    )
  }

  // init
  @SuppressLint("InflateParams")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The instance, and with it the views built below, survives configuration changes. This is why
    // the views are built in onCreate and onCreateView only returns rootLayout.
    retainInstance = true
    val rootLayout = LayoutInflater.from(context).inflate(R.layout.god_fragment, null, false) as RelativeLayout
    with(rootLayout) {
      recyclerView = findViewById(R.id.myRecyclerView)
      toolbarContainer = findViewById(R.id.myToolbarContainer)
      toolbar = findViewById(R.id.myToolbar)
      progressbar = findViewById(R.id.myProgressbar)
      refreshView = findViewById(R.id.myRefreshView)
      logo = findViewById(R.id.myLogo)
      backButton = findViewById(R.id.mybackbutton)
      backButtonText = findViewById(R.id.myBackButtonText)
      navBarDrawing = findViewById(R.id.myNavBarDrawing)
      navBarDrawing?.setOnTouchListener { _, _ -> false }

      rightSide = findViewById(R.id.rightSide)
      rightBarButtons = findViewById(R.id.myRightBarButtons)
      hiddenRightBarButtons = findViewById(R.id.myHiddenRightBarButtons)
      searchContainer = findViewById(R.id.searchContainer)
      searchBar = findViewById(R.id.searchBar)
      cancelSearchButton = findViewById(R.id.cancelSearchButton)
      prevSearch = findViewById(R.id.prevSearch)
      nextSearch = findViewById(R.id.nextSearch)
      searchOptions = findViewById(R.id.searchOptions)
      searchCountLabel = findViewById(R.id.searchCountLabel)
      headerSeparator = findViewById(R.id.headerSeparator)
    }
    this.rootLayout = rootLayout

    // track the keyboard height so the list can be padded above it
    var orientationLock: Int? = null
    var visibleHeight: Int? = null
    val mDecorView = requireActivity().window.decorView
    val mGlobalLayoutListener = object : OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        val r = Rect()
        mDecorView.getWindowVisibleDisplayFrame(r)
        if (orientationLock == null) orientationLock = r.height()
        visibleHeight = r.height()
        val heightDiff = Math.abs((orientationLock ?: 0) - (visibleHeight ?: 0))
        if (heightDiff != keyboardHeight) {
          this@GodFragment.keyboardHeight = heightDiff
          recyclerView.setBottomPadding(bottomPaddingForRecyclerView())
        }
      }
    }
    mDecorView.viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener)
    // The listener goes with the fragment, so the window doesn't keep it and its views.
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_DESTROY) mDecorView.viewTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener)
    })

    // search
    cancelSearchButton.smoothVibrateOnClickListener {
      if (endpoint == null) {
        parentActivity?.onBackPressed()
      } else {
        searchContainer.visibility = View.GONE
        searchBar.removeFocusAndHideKeyboard()
        if (shouldSearchInComments()) {
          postProcessAllItems()
          adapter.notifyDataSetChanged()
        } else recyclerView.adapter = whichAdapter()
      }
    }
    // Text equal to the last text is ignored. Each change removes the previously posted search, so
    // at most one search is still waiting to run. The search resets the matches and index, then
    // either recomputes items for comment search and jumps to a result, or calls refreshStuff to
    // fetch again.
    var lastSearchText: String? = null
    var pendingSearch: Runnable? = null
    searchBar.doAfterTextChanged { editable ->
      val text = editable?.toString() ?: ""
      if (text == lastSearchText) return@doAfterTextChanged
      lastSearchText = text
      pendingSearch?.let { searchBar.removeCallbacks(it) }
      val search = Runnable {
        searchMatchedIds = arrayListOf()
        currentSearchIndex = null
        if (shouldSearchInComments()) {
          postProcessAllItems()
          adapter.notifyDataSetChanged()
          goToSearchResultIfCan()
        } else {
          refreshStuff()
        }
      }
      pendingSearch = search
      searchBar.post(search)
    }
    // With no index but 4 matches, the index is set to 3 and then wraps to 0, so the first tap
    // lands on the first match. With no matches the button shakes.
    nextSearch.safeOnClickListener {
      if (currentSearchIndex == null && searchMatchedIds.isNotEmpty()) currentSearchIndex =
        searchMatchedIds.count() - 1
      currentSearchIndex?.let {
        currentSearchIndex = if (it < searchMatchedIds.count() - 1) it + 1 else 0
        nextSearch.smoothVibrate()
        goToSearchResultIfCan()
      } ?: nextSearch.shake()
    }
    prevSearch.safeOnClickListener {
      // With no index the index becomes 0 and then wraps to the last match, so the first tap lands
      // on the last result.
      if (currentSearchIndex == null && searchMatchedIds.isNotEmpty()) currentSearchIndex = 0
      currentSearchIndex?.let {
        currentSearchIndex = if (it == 0) searchMatchedIds.count() - 1 else it - 1
        prevSearch.smoothVibrate()
        goToSearchResultIfCan()
      } ?: prevSearch.shake()
    }
    searchOptions.smoothVibrateOnClickListener { view ->
      val filterOptions = listOf(
        "Sort by time: @date",
        "Stories only: #story",
        "Comments only: #comment",
        "Ask HN only: #ask_hn",
        "Show HN only: #show_hn",
        "Story by a particular user: #story,author_username",
        "Comments by a particular user: #comment,author_username"
      )
      // The text after the colon, minus a trailing "username", is appended unless it is already
      // present. Hashtag filters first strip text matched by hashtagRegex. Tapping "Stories only:
      // #story" turns "rust" into "rust #story". The author option appends "#story,author_" and
      // leaves the name for the user to type.
      val actions = filterOptions.map {
        Action(it, SafeClickListener { v ->
          (v as? Button)?.text?.toString()?.let { title ->
            if (title.contains(":")) {
              val searchItem = title.substring(title.indexOf(":") + 1).removeSuffix("username")
              val currentText = searchBar.text.toString()
              if (!currentText.contains(searchItem.trim())) {
                val strippedText = if (searchItem.contains("#")) currentText.replace(hashtagRegex, "") else currentText
                val newText = (strippedText + searchItem).replace(doubleSpaceRegex, " ").trim()
                searchBar.setText(newText)
              }
            }
          }
        })
      }
      presentActionSheet(this, view, "Advanced Search", "Tap for search filters:", actions)
    }

    // main
    toolbar.setOnLongClickListener {
      // Without the pro check passing, this shows the buy alert instead. A value of -1 moves to 0
      // in dark mode and to 1 otherwise; after that the value toggles between 0 and 1. Returning
      // true consumes the long press so no click follows.
      if (checkIfPro()) {
        if (setting("longPressToolbarToSwitchThemes")) {
          themeAboutToChange(this)
          overriddenTheme = when (overriddenTheme) {
            -1 -> if (isDarkMode) 0 else 1
            0 -> 1
            else -> 0
          }
          postNotification("notify_theme")
        }
      } else {
        buyProAlert(this)
      }
      true
    }
    toolbar.safeOnClickListener {
      // toggle selection to restart the title marquee
      backButtonText.isSelected = false
      backButtonText.isSelected = true
      (recyclerView.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
        if (layoutManager.childCount > 0) recyclerView.post { recyclerView.fastSmoothScrollToPosition(0) }
      }
      listOf(webView, webViewReaderMode).forEach { wv ->
        wv?.let {
          val a = ObjectAnimator.ofInt(wv, "scrollY", wv.scrollY, 0)
          a.duration = 200
          a.start()
        }
      }
    }
    if (this is MasterFragment) {
      logo.visibility = View.VISIBLE
    } else {
      with(backButton) {
        visibility = View.VISIBLE
        safeOnClickListener { parentActivity?.onBackPressed() }
        // On web pages a long press marks the web view so that back leaves the whole activity.
        // Elsewhere it returns false and does not consume the press.
        setOnLongClickListener {
          val w = webView
          if (w != null) {
            w.backButtonRemovesActivity = true
            parentActivity?.onBackPressed()
            true
          } else {
            false
          }
        }
      }
    }
    // The pull gesture is turned off, so the spinner appears only through startRefreshing.
    refreshView.isEnabled = false
    if (containsRecyclerView()) {
      recyclerView.visibility = View.VISIBLE
      refreshView.visibility = View.VISIBLE
      recyclerView.scrollBarSize = 4.dp2px
      toolbar.attachScrollToHide(this)
      recyclerView.layoutManager = LinearLayoutManager(context)
      // The main adapter is attached here; theme(true) and the search toggles swap it later.
      recyclerView.adapter = adapter
    }

    val endpointString = parentActivity?.intent?.getStringExtra("endpoint")
    // Only pages opened with an endpoint extra can show the terms alert. The extra is Gson JSON;
    // the "chronological" path maps to the front?day= URL prefix and other paths go through
    // hnPath.
    val shouldAskForTermsOfServiceAgreement = if (endpointString != null) {
      val endpoint = Gson().fromJson<Endpoint?>(endpointString, EndpointType().type)
      this.endpoint = endpoint
      if (endpoint != null) {
        fetchFromAPIURL = if (endpoint.path == "chronological") {
          "${hostName}front?day="
        } else {
          hnPath(endpoint)
        }
        val url = fetchFromAPIURL
        // An item?id= URL turns this page into a discussion through its id parameter; a parse
        // failure leaves discussionItemId null. Other endpoints show their title in the toolbar.
        if (url != null && url.startsWith("${hostName}item?id=")) {
          try {
            discussionItemId = Uri.parse(fetchFromAPIURL).getQueryParameter("id")
          } catch (e: Exception) {
          }
        } else {
          backButtonText.text = endpoint.title
        }
      }
      true
    } else {
      false
    }

    // Each subclass listens on a notification named after its own class, which redraws its list.
    addNotificationObserver("notify_" + javaClass.simpleName) {
      adapter.notifyDataSetChanged()
    }
    addNotificationObserver("notify_theme") { o ->
      themeWasChanged(o as? Boolean ?: true)
    }
    // Subclass setup runs before theme() so the views it adds are colored in the same pass.
    onCreateForChild()
    theme()

    if (shouldAskForTermsOfServiceAgreement) {
      // The alert is shown until the agreedToTermsOfService preference becomes true.
      val shouldShowAlert = !preferences.getBoolean("agreedToTermsOfService", false)
      if (shouldShowAlert) termsOfServiceAlert(this)
    }
  }

  // inflation
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return rootLayout
  }

  override fun onPause() {
    super.onPause()
  }

  override fun onResume() {
    // onDetach sets the flag, so one resume after a detach keeps the selected row highlighted. The
    // flag is cleared right away so later resumes deselect again.
    if (!shouldPreventDeselection) deselect()
    shouldPreventDeselection = false
    super.onResume()
  }

  override fun onStop() {
    super.onStop()
  }

  override fun onDestroy() {
    // Notification observers, speech and both web views are released before the fragment goes.
    removeAllNotificationObservers()
    tts?.stop()
    webView?.destroy()
    webViewReaderMode?.destroy()
    super.onDestroy()
  }

  var shouldPreventDeselection = false
  override fun onDetach() {
    shouldPreventDeselection = true
    // Dialogs are closed here, and shouldPreventDeselection is set for the next onResume.
    dismissActionSheetAndAlerts()
    super.onDetach()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    parentActivity?.fullscreen()
  }

  /**
   * Each dialog that is still alive is dismissed, its reference dropped and the row deselected.
   * dismissAllowingStateLoss avoids the exception thrown when the state has already been saved,
   * which can happen when this runs from onDetach.
   */
  fun dismissActionSheetAndAlerts() {
    weakAlert?.get()?.let { alert ->
      alert.dismiss()
      weakAlert = null
      deselect()
    }
    weakActionSheet?.get()?.let { actionSheet ->
      actionSheet.dismissAllowingStateLoss()
      weakActionSheet = null
      deselect()
    }
  }

  fun dismissKeyboard() {
    parentActivity?.currentFocus?.removeFocusAndHideKeyboard()
  }

  /**
   * The selection is cleared before rebinding so the holder draws unselected. A row that is not
   * bound has no holder and will bind fresh when it is shown.
   */
  fun deselect() {
    currentSelectedRowIsSmallTitleOrFavicon = false
    val selectedRow = currentSelectedRow
    currentSelectedRow = null
    selectedRow?.let {
      val holder = recyclerView.findViewHolderForAdapterPosition(it.absoluteAdapterPosition) as? AsyncCellAdapter.AsyncViewHolder
      holder?.setDataToInflatedViewHolderSteps?.invoke()
    }
  }

  /**
   * Null while detached or when the host is not a GodActivity.
   */
  val parentActivity: GodActivity?
    get() = activity as? GodActivity

  /**
   * Being lazy, the observer is registered once, on first access. It updates the badge and
   * refetches notification pages unless the payload is false. A click needs pro, then login, then
   * the setting, before it opens the notifications page in a new activity.
   */
  val notificationButtonPair: Pair<Int, SafeClickListener> by lazy {
    addNotificationObserver("notify_update_notifications") { o ->
      notificationLabelStuff()
      if (endpoint?.path == "notifications" && o != false) refreshStuff()
    }
    Pair(R.drawable.notification, SafeClickListener {
      if (checkIfPro()) {
        if (hncookie == null) {
          authAlert(this)
          return@SafeClickListener
        }
        if (setting("notificationsForReplies")) {
          val intent = intentOfType("DetailFragment")
          intent.putExtra("endpoint", Gson().toJson(Endpoint("Notifications", R.drawable.notification, "notifications", true, null)))
          startActivity(intent)
        } else {
          presentAlert(this, null, "Notifications are turned off.", "Please switch it on by using the \"Notifications for replies\" option in app settings page.\n\nAlso make sure notification permissions are allowed in android settings.\n\nRead privacy policy:\n\nhttps://docs.google.com/document/d/example-privacy-policy/edit", "OK")
        }
      } else {
        buyProAlert(this)
      }
    })
  }
  /**
   * On a DetailFragment other than notifications or history the search opens inline. Comment pages
   * get prev, next and count controls; list pages get options, and the list switches to
   * searchAdapter because the container is now visible. Everywhere else a new search page is
   * opened.
   */
  val searchButtonPair: Pair<Int, SafeClickListener> by lazy {
    Pair(R.drawable.search, SafeClickListener {
      if (this is DetailFragment && endpoint?.path != "notifications" && endpoint?.path != "history") {
        searchContainer.visibility = View.VISIBLE
        searchBar.focusAndShowKeyboard()
        if (shouldSearchInComments()) {
          searchBar.hint = "Search in comments..."
          searchOptions.visibility = View.GONE
          nextSearch.visibility = View.VISIBLE
          prevSearch.visibility = View.VISIBLE
          searchCountLabel.visibility = View.VISIBLE
          postProcessAllItems()
          adapter.notifyDataSetChanged()
        } else {
          searchBar.hint = "Search..."
          nextSearch.visibility = View.GONE
          prevSearch.visibility = View.GONE
          searchCountLabel.visibility = View.GONE
          searchOptions.visibility = View.VISIBLE
          recyclerView.adapter = whichAdapter()
        }
      } else {
        val intent = intentOfType("DetailFragment")
        intent.putExtra("search", true)
        startActivity(intent)
      }
    })
  }

  var chronoDate: Calendar = Calendar.getInstance()
  /**
   * With view types not isolated, child adapters share view type ids and their holders can be
   * reused across children. Different children therefore must not use the same id for different
   * layouts.
   */
  var adapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build())
  private var searchAdapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build())

  /**
   * Acts only for the discussion item. A vote of -1 shows the downvote gradient and 1 the upvote
   * gradient; anything else shows an upvote tinted with the placeholder color. A favorited item
   * shows the favorite gradient, otherwise a tinted one.
   */
  fun voteFavReplyButtonStuff(id: String?) {
    if (id == discussionItemId) {
      itemWithId(discussionItemId)?.let { item ->
        val vote = item.voteStatus
        if (vote == -1) voteButton?.setGradientImageDrawable(R.drawable.downvote)
        else if (vote == 1) voteButton?.setGradientImageDrawable(R.drawable.upvote)
        else voteButton?.setTintedImageDrawable(R.drawable.upvote, theme("placeholder"))
        val fav = item.checkIfFavorited
        if (fav) favoriteButton?.setGradientImageDrawable(R.drawable.favorite)
        else favoriteButton?.setTintedImageDrawable(R.drawable.favorite, theme("placeholder"))
      }
    }
  }

  /**
   * Each pair is a drawable resource id and its listener; forEditing puts the button in the hidden
   * row that isEditing reads. Notification and send buttons get a RelativeLayout wrapper that also
   * holds the badge or the sending spinner. Nothing is added when there is no context.
   */
  fun addNavBarButtons(
    items: List<Pair<Int, SafeClickListener>>, forEditing: Boolean = false
  ) {
    val c = context ?: return
    items.forEach { item ->
      val actualParent = if (forEditing) hiddenRightBarButtons else rightBarButtons
      val addTo: ViewGroup = if (item.first == R.drawable.notification || item.first == R.drawable.send) {
        val container = RelativeLayout(c).apply {
          layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
          )
        }
        when (item.first) {
          R.drawable.notification -> {
            TextView(c).apply {
              setPadding(12, 0, 12, 0)
              translationZ = 1f
              notificationCountLabel = this
              container.addView(this)
              (layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.CENTER_HORIZONTAL)
              (layoutParams as? MarginLayoutParams)?.topMargin = 8
              notificationLabelStuff()
            }
          }
          R.drawable.send -> {
            ProgressBar(c).apply {
              visibility = View.GONE
              sendingSpinner = this
              // The sending spinner is 38dp square and hidden until a send starts.
              layoutParams = RelativeLayout.LayoutParams(38.dp2px, 38.dp2px)
              container.addView(this)
              (layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.CENTER_VERTICAL)
              (layoutParams as? MarginLayoutParams)?.marginEnd = 20
            }
          }
          else -> Unit
        }
        actualParent.addView(container)
        container
      } else {
        actualParent
      }
      ImageButton(c).apply {
        // Each button is 48dp wide, as tall as the bar, with 11dp padding on every side.
        layoutParams = LinearLayout.LayoutParams(48.dp2px, ViewGroup.LayoutParams.MATCH_PARENT)
        val sz = 11.dp2px
        setPadding(sz, sz, sz, sz)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageDrawable(resources.getDrawable(item.first))
        if (item.first == R.drawable.readermodeon || item.first == R.drawable.readermodeoff) {
          readerModeButton = this
        }
        // Vote, favorite and send buttons are kept in fields for later image changes, and their
        // listeners receive the button itself.
        if (item.first == R.drawable.upvote) {
          voteButton = this
          safeOnClickListener {
            item.second.onClick(this)
          }
        } else if (item.first == R.drawable.favorite) {
          favoriteButton = this
          safeOnClickListener {
            item.second.onClick(this)
          }
        } else if (item.first == R.drawable.send) {
          sendButton = this
          safeOnClickListener {
            item.second.onClick(this)
          }
        } else smoothVibrateOnClickListener(item.second)
        addTo.addView(this)
      }
    }
  }

  /**
   * Every page is a GodActivity; the "fragmentType" extra chooses which fragment it hosts.
   */
  fun intentOfType(fragmentType: String): Intent {
    return Intent(context, GodActivity::class.java).apply { putExtra("fragmentType", fragmentType) }
  }

  var itemTouchHelper: ItemTouchHelper? = null
  val isEditing: Boolean
    get() = hiddenRightBarButtons.visibility == View.VISIBLE

  /**
   * Searches the DetailAdapters of the current adapter in order. The first match stops both loops,
   * since return@each leaves the inline inner forEach as well. A null id returns null at once.
   */
  fun itemWithId(itemId: String?): HackerNewsItem? {
    itemId ?: return null
    var h: HackerNewsItem? = null
    itemAdapters().each { adapter ->
      adapter.items.forEach { item ->
        if (item.hackerNewsItemId == itemId) {
          h = item
          return@each Control.BREAK
        }
      }
      Control.CONTINUE
    }
    return h
  }

  fun itemAdapters(): List<DetailAdapter> {
    return whichAdapter().adapters.filterIsInstance<DetailAdapter>()
  }

  fun scrollToPositionWithoutHidingToolbar(i: Int) {
    // Scroll-driven toolbar hiding is suspended for 1000ms so a programmatic scroll does not
    // collapse the toolbar.
    toolbar.disableOnScrollActions = true
    recyclerView.fastSmoothScrollToPosition(i)
    toolbar.postDelayed({ toolbar.disableOnScrollActions = false }, 1000)
  }

  /**
   * Places the button at the bottom end and stores it in fab, whose height the list's bottom
   * padding includes. Without login a tap shows the auth alert instead of the action.
   */
  fun addFAB(image: Int, action: SafeClickListener) {
    val g = context ?: return
    FloatingActionButton(g).apply {
      val params = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT
      )
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
      params.addRule(RelativeLayout.ALIGN_PARENT_END)
      layoutParams = params
      setImageResource(image)
      smoothVibrateOnClickListener { view ->
        if (hncookie == null) authAlert(this@GodFragment) else action.onSafeCLick(view)
      }
      rootLayout.safeAddView(this)
      fab = this
    }
  }

  /**
   * A bottom-centered button stored in nextPrevButton; it has no login check.
   */
  fun addNextPrevButton(action: SafeClickListener) {
    val g = context ?: return
    FloatingActionButton(g).apply {
      val params = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT
      )
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
      params.addRule(RelativeLayout.CENTER_HORIZONTAL)
      layoutParams = params
      setImageResource(R.drawable.nextprev)
      isLongClickable = true
      smoothVibrateOnClickListener(action)
      rootLayout.safeAddView(this)
      nextPrevButton = this
    }
  }

  /**
   * State fields are copied into every copy of the item, across both adapters. For each copy,
   * bound rows from the first visible position on are scanned for the cell tagged with its id,
   * which is patched in place. If no cell was patched, row 0 is redrawn.
   */
  fun updateUIForItem(item: HackerNewsItem) {
    var updatedUI = false
    (adapter.adapters + searchAdapter.adapters).filterIsInstance<DetailAdapter>().flatMap { adapter -> adapter.items }.filter {
      it.hackerNewsItemId == item.hackerNewsItemId
    }.forEach { itemToUpdate ->
      itemToUpdate.voteStatus = item.voteStatus
      itemToUpdate.checkIfFavorited = item.checkIfFavorited
      itemToUpdate.checkIfFlagged = item.checkIfFlagged
      itemToUpdate.checkIfHiddenAtHN = item.checkIfHiddenAtHN
      itemToUpdate.points = item.points
      itemToUpdate.comments = item.comments
      itemToUpdate.postProcessMetadata()

      // The nav-bar vote and favorite images follow the discussion item when it is a self post or
      // the update is a link.
      if (itemToUpdate.hackerNewsItemId == discussionItemId && (itemToUpdate.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeSelfPost || item.hackerNewsItemType == HackerNewsItemType.HackerNewsItemTypeLink)
      ) {
        voteFavReplyButtonStuff(item.hackerNewsItemId)
      }
      val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
      layoutManager?.let {
        for (j in layoutManager.findFirstVisibleItemPosition() until whichAdapter().itemCount) {
          val cell = recyclerView.findViewHolderForLayoutPosition(j)?.itemView
          val itemCell = cell as? DetailAdapter.DetailCell
          if (itemCell != null && itemCell.tag == itemToUpdate.hackerNewsItemId) {
            // change inner content
            itemCell.favCornerStuff(itemToUpdate)
            (itemCell.metadata as? TextView)?.text = itemToUpdate.metadataSpan
            updatedUI = true
            break
          }
        }
      }
    }
    if (!updatedUI) whichAdapter().notifyItemChanged(0)
  }

  /**
   * Nothing happens when the chosen vote equals the current one, or for sponsored posts; login and
   * canVote are required next. With no vote chosen it toggles: 1 becomes 0 and anything else
   * becomes 1. Points rise by 1 on an upvote and fall by 1 otherwise, but only while above 1: 5
   * goes to 6 and back to 5, while 1 stays 1.
   */
  fun handleVote(obj: HackerNewsItem, selectedVote: Int? = null) {
    val previousVote = obj.voteStatus
    if (((selectedVote == previousVote) && selectedVote != null) || obj.checkIfSponseredPost()) return
    if (hncookie == null) {
      authAlert(this)
      return
    }
    if (!obj.canVote) return
    obj.voteStatus = selectedVote ?: (if (obj.voteStatus != 1) 1 else 0)
    obj.points?.let {
      if (it > 1 || obj.voteStatus == 1) obj.points = it + (if (obj.voteStatus != 1) -1 else 1)
    }
    sendVote(obj, this)
    postNotification("notify_update_item_ui", obj)
  }

  fun handleFav(obj: HackerNewsItem, fav: Boolean? = null) {
    val previousFav = obj.checkIfFavorited
    // A null fav never equals the current Boolean, so it toggles; an explicit value equal to the
    // current one returns early.
    if (fav == previousFav || obj.checkIfSponseredPost()) return
    if (hncookie == null) {
      authAlert(this)
      return
    }
    obj.checkIfFavorited = fav ?: !previousFav
    sendFavorite(obj, this)
    postNotification("notify_update_item_ui", obj)
  }

  fun handleHide(obj: HackerNewsItem) {
    if (hncookie == null) {
      authAlert(this)
      return
    }
    // The flag is toggled locally before the request is sent; the removal notification carries the
    // item's id either way.
    obj.checkIfHiddenAtHN = !obj.checkIfHiddenAtHN
    sendHide(obj, this)
    postNotification("notify_remove_item_with_id", obj.hackerNewsItemId)
  }
}
