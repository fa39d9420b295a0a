package com.zenletor.hack

import android.graphics.Color
import android.text.SpannableString
import android.text.style.BackgroundColorSpan

/**
 * Parsed once on first use; the list order fixes which colour each indent level gets.
 */
val indentColors: List<Int> by lazy {
    listOf("#ff6600", "#fbb829", "#98bc37", "#61b2fe", "#ef2f27",
            "#0aaeb3", "#f070e2", "#9e28e9", "#9d9d9d", "#df2c6d").map {
        Color.parseColor(it)
    }
}

fun CharSequence.clearBG(): CharSequence {
    // A plain String carries no spans, so it is returned as is without copying.
    if (this is String) return this
    val string = SpannableString(this)
    string.getSpans(0, this.length, BackgroundColorSpan::class.java).forEach {
        string.removeSpan(it)
    }
    return string
}

val String.isHNItem: Boolean get() {
    return this.startsWith("item?id=")
}

/**
 * Each prefix is removed only when its own setting is on; matching ignores case and removes every
 * occurrence, not only a leading one.
 */
fun String.sanitizeTitlePrefixRemover(): String {
    var string = this
    if (setting("hideShowHNPrefix")) {
        string = string.replace("Show HN: ", "", true)
    }
    if (setting("hideAskHNPrefix")) {
        string = string.replace("Ask HN: ", "", true)
    }
    if (setting("hideLaunchHNPrefix")) {
        string = string.replace("Launch HN: ", "", true)
    }
    if (setting("hideTellHNPrefix")) {
        string = string.replace("Tell HN: ", "", true)
    }
    return string
}

fun String.toEditLink() = hostName + "edit?id=" + this
fun String.toPostLink() = hostName + "item?id=" + this
