package com.zenletor.hack;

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
        int lineEnd = 0;
        while (lineEnd < spannable.length()) {
            // Searches for the next newline, starting at the current line start.
            int nextNewline = StringsKt.indexOf(spannable, '\n', lineEnd, false);
            // If there is no newline, the last line runs to the end of the text.
            if (nextNewline == -1) {
                nextNewline = spannable.length();
            }

            // Leading spaces are skipped. The scan stops at the first non-space character, whether
            // or not it is '>'.
            for (int i = lineEnd; i < nextNewline; ++i) {
                if (spannable.charAt(i) != ' ') {
                    if (spannable.charAt(i) == '>') {
                        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE. StyleSpan(2) is Typeface.ITALIC.
                        spannable.setSpan(new ForegroundColorSpan(MyApplicationKt.theme("placeholder")), lineEnd, nextNewline, 33);
                        spannable.setSpan(new StyleSpan(2), lineEnd, nextNewline, 33);
                        break;
                    }
                    break;
                }
            }

            // Moves past the newline. For example, "a\n>b" covers the line 2..4 on its second
            // pass.
            lineEnd = nextNewline + 1;
        }

        return spannable;
    }

    public static final SpannedString htmlToFormattedSpannable(String html) {
        System.out.println("htmlToFormattedSpannable: " + html);

        // MyTagHandler handles the tags that Html.fromHtml does not.
        Spanned spanned = Html.fromHtml(html, 0, null, new MyTagHandler());

        CharSequence text = MyApplicationKt.noTrailingWhiteLines(spanned);

        SpannableString spannableString = new SpannableString(text);

        // This marks quote lines in place on the mutable copy before it is wrapped in an immutable
        // SpannedString.
        colorizeQuoteLines(spannableString);

        return new SpannedString(MyApplicationKt.paragraphSpacingStuff(spannableString));
    }


}
