/*
 * Extends WebView for a WebFragment and adds reader-mode extraction. customLoadURL and
 * customRefreshPage both call resetVariables before loading: it applies force-dark, stops
 * text-to-speech, clears the previous summary and disables the reader button. tryParsingForReader
 * reads the page HTML through JavaScript and runs Readability4JExtended on an IO coroutine. If the
 * text runs past 200 characters, it loads the article into the fragment's reader WebView on the
 * main thread. Otherwise it tries once more after one second.
 */
package com.zenletor.hack

import android.annotation.SuppressLint
import android.os.Build
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.commons.text.StringEscapeUtils

class CustomWebView(internal val myFragment:WebFragment): WebView(myFragment.requireContext()) {

    /**
     * Holds the last article's plain text. It stays null until a parse succeeds and is cleared on
     * every load.
     */
    var summaryHTML:String?=null
    var backButtonRemovesActivity=false
    fun customLoadURL(urlString:String){
        resetVariables()
        loadUrl(urlString)
    }

    @SuppressLint("RequiresFeature")
    fun customRefreshPage(){
        resetVariables()
        loadUrl("javascript:window.location.reload(true)")
    }

    fun resetVariables(){
        // Force-dark needs both the setting and API level Q or higher. A dark app theme forces it
        // on, and anything else sets AUTO.
        if (setting("webViewDarkModeMatchesAppTheme")&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)){
                val mode = if(isDarkMode) {
                    WebSettingsCompat.FORCE_DARK_ON
                } else {
                    WebSettingsCompat.FORCE_DARK_AUTO
                }
                WebSettingsCompat.setForceDark(settings, mode)
            }

        }
        tts?.stop()
        myFragment.client.totalTasksToDo = 2
        summaryHTML=null
        myFragment.readerModeButton?.setGradientImageDrawable(R.drawable.readermodeoff)
        myFragment.readerModeButton?.customEnabled(false)
        myFragment.handleReaderView(true)
    }

    fun tryParsingForReader(isRetrying:Boolean=false){
        evaluateJavascript("(function(){return document.documentElement.outerHTML})();") {html:String->
            val unescapedHTML=StringEscapeUtils.unescapeJson(html)
            // This stays as the base when the URL fails to parse. A null url becomes "null", which
            // java.net.URL rejects.
            var baseURL="file:///android_res/"
            try{
                with(java.net.URL(url.toString())){
                    baseURL="$protocol://$host"
                }
            }catch (_:Exception){
            }

            myFragment.lifecycleScope.launch(Dispatchers.IO){
                val article= Readability4JExtended(baseURL, unescapedHTML).parseArticle()
                val textContent=article.textContent
                // Text of 200 characters or fewer counts as no article, and null text counts as
                // empty.
                val articleIsNotEmpty=textContent.orEmpty().length>200
                if(articleIsNotEmpty){
                    // Null content ends the coroutine with no retry.
                    val contentWithUtf8Encoding=article.contentWithUtf8Encoding?:return@launch
                    summaryHTML=article.textContent
                    // lifecycleScope runs on the main dispatcher, so the view calls leave the IO
                    // thread.
                    myFragment.lifecycleScope.launch{
                        myFragment.webViewReaderMode?.loadDataWithBaseURL(
                            baseURL,
                            contentWithUtf8Encoding, "text/html; charset=utf-8", "UTF-8", null)
                        myFragment.readerModeButton?.customEnabled(true)
                        if(setting("webViewAutoReaderMode")) myFragment.readerModeButton?.callOnClick()
                    }
                } else if (!isRetrying){
                    //retry once after a short delay
                    myFragment.lifecycleScope.launch{
                        // The retry runs after 1000 ms with isRetrying set to true, which stops
                        // any further retries.
                        postDelayed({
                            tryParsingForReader(true)
                        },1000)
                    }
                }
            }
        }
    }
}
