package com.zenletor.hack

import android.webkit.CookieManager
import androidx.core.content.edit

// HN's session cookie ("user=NAME&TOKEN"), sent with every HN request; null when logged out
var hncookie: String?
    get() = preferences.getString("hncookie", null)
    set(value) = preferences.edit(commit = true) { putString("hncookie", value) }

var hnusername: String?
    get() = preferences.getString("hnusername", null)
    set(value) = preferences.edit(commit = true) { putString("hnusername", value) }

/**
 * After HN's login page the web view's cookie store holds the session cookie: it is kept along with
 * the user name it starts with. Returns whether there was one.
 */
fun checkIfCookieWasCaught(): Boolean {
    // getCookie gives "a=1; user=NAME&TOKEN". A bare "user=" of length 5 doesn't count as a
    // session.
    val cookie = CookieManager.getInstance().getCookie(hostName)?.split(";")?.map { it.trim() }
        ?.firstOrNull { it.startsWith("user=") && it.length > 5 } ?: return false
    // commit = true writes synchronously, so the cookie is stored before this returns.
    hncookie = cookie
    // For example, "user=alice&x1" gives "alice".
    hnusername = cookie.removePrefix("user=").substringBefore("&")
    return true
}

/**
 * Offers to log in; the login page opens in the internal browser, which catches the session cookie.
 */
fun authAlert(fragment: GodFragment) {
    presentAlert(fragment, {
        // goto=news has HN land on the front page after the login.
        openLinkInInternalBrowser(hostName + "login?goto=news", fragment, true)
    }, "Log in", "Log in or create a Hacker News account to vote, favorite, reply, submit and get reply notifications.", "LOG IN")
}

fun logOut(fragment: GodFragment) {
    // The notification server is told while the user name is still known
    disableNotifications()
    hncookie = null
    hnusername = null
    // Or the next login page would catch the old session again
    CookieManager.getInstance().removeAllCookies(null)
    postNotification("notify_MasterFragment")
    postNotification("notify_SettingsFragment")
}
