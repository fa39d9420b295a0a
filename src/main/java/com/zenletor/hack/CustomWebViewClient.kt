/*
 * Tracks page loads in a WebFragment's WebView and runs post-load work once two signals have
 * arrived: the page commit and a page finish that was not a redirect. When both have arrived, it
 * either closes the screen after a login cookie is detected (only when cookie catching was
 * requested) or queues a deferred history and reader check. shouldOverrideUrlLoading loads every
 * URL in this same view and marks a redirect when a load is still running, so the interrupted
 * page's finish is not counted.
 */
package com.zenletor.hack

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class CustomWebViewClient(private val myFragment: WebFragment, private val shouldTryToCatchCK: Boolean) : WebViewClient()
{
    var redirect = false;
    var loadingFinished: Boolean = true;
    /**
     * The block runs only when the count reaches exactly zero, so it fires once per client; later
     * calls push the count below zero.
     */
    var totalTasksToDo: Int = 2

    companion object
    {
        @JvmStatic
        private fun runDeferredCheck(c: CustomWebViewClient, view: WebView?)
        {
            // A null context means the fragment is detached, so the check is skipped.
            if(c.myFragment.context != null)
            {
                val intent = c.myFragment.parentActivity?.intent
                val oldViewUrl = intent?.getStringExtra("url")
                addToViewHistory(oldViewUrl)
                if(view is CustomWebView) view.tryParsingForReader()
            }
        }
    }

    /**
     * Runs once both the page commit and the page finish have been seen.
     */
    private fun decrementTaskAndCheckIfComplete(view: WebView?)
    {
        totalTasksToDo--
        if(totalTasksToDo == 0)
        {
            if(shouldTryToCatchCK && checkIfCookieWasCaught())
            {
                postNotification("notify_SettingsFragment")
                postNotification("notify_MasterFragment")
                myFragment.webView?.backButtonRemovesActivity = true
                myFragment.parentActivity?.onBackPressed()
                "Logged in!".toast()
            }
            else if(view is CustomWebView)
            {
                // A zero delay still defers the check until the current callback has returned.
                view.postDelayed({ runDeferredCheck(this,view) }, 0)
            }
        }
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean)
    {
        if(url != null)
        {
            myFragment.backButtonText.text = url
            myFragment.webView?.resetVariables()
        }
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?)
    {
        super.onPageCommitVisible(view, url)
        decrementTaskAndCheckIfComplete(view)
    }

    override fun onPageFinished(view: WebView?, url: String?)
    {
        // If a link is tapped mid-load, redirect is true here, so this finish only clears the flag
        // and does not count as a task.
        if(!redirect) loadingFinished = true
        if (loadingFinished && !redirect) decrementTaskAndCheckIfComplete(view)
        else redirect = false

        // hide toolbar when scroll feature
        if(webViewHideToolbarOnScroll && view != null)
        {
            // Pads the page body by the toolbar's height in dp, so the content starts below the
            // toolbar.
            view.loadUrl("javascript:(function(){ document.body.style.paddingTop = '" + myFragment.toolbarContainer.measuredHeight.px2dp + "px'})();")
        }
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
    {
        loadingFinished = false
        super.onPageStarted(view, url, favicon)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
    {
        if (!loadingFinished) redirect = true
        loadingFinished = false
        view.loadUrl(url)
        // Returning true stops WebView's own load, because the URL was already loaded in this
        // view.
        return true
    }
}
