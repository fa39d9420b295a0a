/*
 * Turns an HTML string into styled, read-only text by parsing it, trimming trailing white lines,
 * greying and italicizing quote lines, then applying paragraph spacing. colorizeQuoteLines changes
 * the spannable it is given, so the parsed text is first copied into a SpannableString.
 */
package com.zenletor.hack;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import kotlin.text.StringsKt;

public final class MyTagHandlerKt {

    // Greys out and italicizes every line whose first non-space character is '>'
    private static final Spannable colorizeQuoteLines(Spannable spannable) {
        int lineStart = 0;
        while (lineStart < spannable.length()) {
            // indexOf gives -1 when no newline remains, so the last line ends at the text's
            // length.
            int nextNewline = StringsKt.indexOf(spannable, '\n', lineStart, false);
            if (nextNewline == -1) {
                nextNewline = spannable.length();
            }

            // Only spaces are skipped. For "  > hi\nok", '>' at index 2 styles 0 to 6, "ok" stops
            // at 'o', and empty lines skip the loop.
            for (int i = lineStart; i < nextNewline; ++i) {
                if (spannable.charAt(i) != ' ') {
                    if (spannable.charAt(i) == '>') {
                        spannable.setSpan(new ForegroundColorSpan(MyApplicationKt.theme("placeholder")), lineStart, nextNewline, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new StyleSpan(Typeface.ITALIC), lineStart, nextNewline, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }
                    break;
                }
            }

            // After a trailing newline this equals the length, which ends the outer loop.
            lineStart = nextNewline + 1;
        }

        return spannable;
    }

    public static final SpannedString htmlToFormattedSpannable(String html) {
        System.out.println("htmlToFormattedSpannable: " + html);

        Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, new MyTagHandler());

        CharSequence text = MyApplicationKt.noTrailingWhiteLines(spanned);

        SpannableString spannableString = new SpannableString(text);

        colorizeQuoteLines(spannableString);

        return new SpannedString(MyApplicationKt.paragraphSpacingStuff(spannableString));
    }


}
