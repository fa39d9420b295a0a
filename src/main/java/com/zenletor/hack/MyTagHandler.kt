/*
 * Html tag handler that replaces everything written between an opening and a closing "prancode"
 * tag with that text Base64-decoded as UTF-8. The result is set in monospace and tinted with the
 * theme's "placeholder" colour. The opening tag records where the content starts, and the closing
 * tag swaps that range for the styled text. Other tags pass through unchanged.
 */
package com.zenletor.hack

import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.Base64
import org.xml.sax.XMLReader
import kotlin.text.Charsets

    class MyTagHandler : Html.TagHandler {
        /**
         * Output length at the most recent opening tag. While it is null, a closing tag changes
         * nothing.
         */
        var startIndex: Int? = null

        override fun handleTag(opening: Boolean, tag: String?, output: Editable?, xmlReader: XMLReader?) {
            when (tag) {
                "prancode" -> {
                    if (opening)
                        startIndex = output?.length
                    else {
                        // If the output was 5 characters long at the opening tag and 13 at the
                        // closing tag, characters 5 to 13 are decoded and replaced.
                        startIndex?.let { output?.also {  output ->
                            output.replace(
                                it,
                                output.length,
                                SpannedString(
                                    SpannableStringBuilder().apply {
                                        val colorSpan = ForegroundColorSpan(theme("placeholder"))
                                        append(
                                            Base64.decode(output.subSequence(it, output.length).toString(), Base64.DEFAULT)
                                                .toString(Charsets.UTF_8)
                                        )
                                        // Both spans cover the whole decoded text, from 0 to its
                                        // length.
                                        setSpan(TypefaceSpan("monospace"), 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                        setSpan(colorSpan, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                    }
                                )
                            )
                        } }
                    }
                }
            }
        }
    }
