/*
 * Opens the URL from the host activity's intent in a CustomWebView, with a plain WebView layered
 * above it for reader mode. The reader button flips its own selected state, and handleReaderView
 * reveals or hides the reader view with a circular animation. The more button opens an action
 * sheet for that URL. Links tapped in the reader view load in the main view.
 */
package com.zenletor.hack

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.util.Patterns
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

class WebFragment: GodFragment() {

    /**
     * Set in onCreateForChild whenever the parent activity has an intent, even if the URL is then
     * rejected; reading it before that throws.
     */
    lateinit var client: CustomWebViewClient

    /**
     * Reader mode counts as on only while the button is both clickable and selected; any other
     * state takes the off path.
     */
    fun handleReaderView(shouldAlwaysDisable: Boolean = false) {
        val readerModeView = readerModeButton ?: return
        val readerWebView = webViewReaderMode ?: return
        if (readerModeView.isClickable && readerModeView.isSelected) {
            readerModeView.setGradientImageDrawable(R.drawable.readermodeon)
            // The reveal runs only from a hidden state, so calling this again while the reader
            // view is showing does not replay it.
            if (readerWebView.visibility == View.INVISIBLE || readerWebView.visibility == View.GONE) {
                val cx = readerWebView.width / 2
                val cy = readerWebView.height / 2
                // The radius reaches from the centre to a corner, so the circle ends up covering
                // the whole view: a 1080 by 1920 view gives cx 540, cy 960 and about 1101.
                val finalRadius = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()
                val anim = ViewAnimationUtils.createCircularReveal(readerWebView, cx, cy, 0F, finalRadius)
                // The view is made visible before the animation starts so the growing circle is
                // seen; on the way out, hiding waits for onAnimationEnd instead.
                readerWebView.visibility = View.VISIBLE
                anim.start()
            }
        }
        else {
            readerModeView.setGradientImageDrawable(R.drawable.readermodeoff)
            // Hides the view at once with no animation, even if it is already hidden.
            if (shouldAlwaysDisable) {
                webViewReaderMode?.visibility = View.INVISIBLE
            } else if (readerWebView.visibility == View.VISIBLE) {
                val cx = readerWebView.width / 2
                val cy = readerWebView.height / 2
                val initialRadius = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()
                val anim = ViewAnimationUtils.createCircularReveal(readerWebView, cx, cy, initialRadius, 0F)
                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        readerWebView.visibility = View.INVISIBLE
                    }
                })
                anim.start()
            }
        }
    }

    override fun onCreateForChild() {
        val intent = parentActivity?.intent ?: return
        // A missing extra becomes an empty string, which fails the pattern check below and leaves
        // the page without web views or buttons.
        val url = intent.getStringExtra("url") ?: ""
        client = CustomWebViewClient(this, intent.getBooleanExtra("shouldTryToCatchCK", false))
        if (Patterns.WEB_URL.matcher(url).matches()) {
            backButtonText.text = url
            val myWebViewReaderMode = context?.let {
                WebView(it).apply {
                    visibility = View.INVISIBLE
                    setBackgroundColor(theme("background"))
                    layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Added at index 0 for now; the main web view is added at 0 next, which pushes
                    // this one above it in drawing order.
                    contentView.addView(this, 0)
                    settings.setSupportZoom(true)
                    settings.builtInZoomControls = true
                    settings.displayZoomControls = false
                    webViewClient = object : WebViewClient() {
                        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                            super.onReceivedError(view, request, error)
                            println("Error: $error")
                        }

                        // Links followed in the reader view are handed to the main web view, and
                        // returning true stops the reader view from loading them itself.
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            request?.url?.toString()?.let { url ->
                                webView?.customLoadURL(url)
                                return true
                            }
                            return super.shouldOverrideUrlLoading(view, request)
                        }
                    }
                    webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            super.onProgressChanged(view, newProgress)
                        }
                    }
                }
            }
            webViewReaderMode = myWebViewReaderMode
            val myWebView = CustomWebView(this)
            myWebView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            contentView.addView(myWebView, 0)
            addNavBarButtons(listOf(
                Pair(R.drawable.readermodeoff, SafeClickListener {
                    myWebView.clearFocus()
                    webViewReaderMode?.clearFocus()
                    // Toggles the clicked view's selection: false gives true != false, which is
                    // true, and true gives false != false, which is false.
                    it?.isSelected = it?.isSelected?.not() != false
                    handleReaderView()
                }),
                Pair(R.drawable.more, SafeClickListener {
                    val actions = arrayListOf(
                        Action("Reload", SafeClickListener { myWebView.customRefreshPage() }),
                        Action("Copy link", SafeClickListener { copyToClipboard(url) }),
                        Action("Share", SafeClickListener { shareLink(url, this) }),
                        Action("Open in browser app", SafeClickListener { url.openExternalLink(this) })
                    )
                    // Play as Audio is put first only when the main view has a summary by the time
                    // the menu opens.
                    webView?.summaryHTML?.let { summary ->
                        actions.add(0, Action("Play as Audio", SafeClickListener { trySpeaking(summary) }))
                    }
                    presentActionSheet(this, it, null, null, actions)
                })
                ))
            myWebView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // The bar shows only mid-load: 0 and 100 hide it, while 42 shows it at 42.
                    view?.progress?.let { progress ->
                        progressbar.visibility = if (progress in 1..99) View.VISIBLE else View.GONE
                        progressbar.progress = progress
                    }
                    super.onProgressChanged(view, newProgress)
                }
            }
            myWebView.webViewClient = client
            if (setting("useDefaultUserAgentForBrowser")) {
                myWebView.settings.userAgentString = useragent
            }
            myWebView.settings.javaScriptEnabled = true
            myWebView.settings.domStorageEnabled = true
            myWebView.settings.setSupportZoom(true)
            myWebView.settings.builtInZoomControls = true
            myWebView.settings.displayZoomControls = false
            if (webViewHideToolbarOnScroll) {
                // Passes the position and the change since the last event; for example, scrolling
                // from 300 to 340 gives a change of 40.
                myWebView.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY -> toolbar.handleScroll(this, scrollY, scrollY - oldScrollY) }
            }
            myWebView.customLoadURL(url)
            webView = myWebView
        }
    }

}
