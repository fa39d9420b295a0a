package com.zenletor.hack

import android.text.SpannedString

// Blank text counts as none
fun String.toStringOrNull(): String? = takeIf { it.isNotBlank() }

/**
 * The extension above and this function would both compile to toStringOrNull(String) on the JVM.
 * The separate JVM name keeps them apart.
 */
@JvmName("toStringOrNullOf")
fun toStringOrNull(string: String): String? = string.toStringOrNull()

// Comment HTML as shown: MyTagHandlerKt does the work (code blocks, quotes, paragraph spacing)
fun htmlToFormattedSpannable(html: String): SpannedString = MyTagHandlerKt.htmlToFormattedSpannable(html)

/**
 * This is the same clash as toStringOrNull: a separate JVM name from the top-level function of one
 * String.
 */
@JvmName("htmlToFormattedSpannableOf")
fun String.htmlToFormattedSpannable(): SpannedString = htmlToFormattedSpannable(this)
