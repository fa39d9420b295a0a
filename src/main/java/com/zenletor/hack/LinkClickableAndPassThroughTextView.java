package com.zenletor.hack;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

/* A simple subclass of android.widget.TextView which adds ability
to click links AND pass through left-over click/touch events to the parent (e.g. a ListItem)
*/
public class LinkClickableAndPassThroughTextView extends AppCompatTextView {
    private Object mSelectionForegroundColorSpan;

    public LinkClickableAndPassThroughTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the movement method is a LinkMovementMethod and the text has spans, it alone
        // decides the event's result, and the normal TextView dispatch is skipped.
        MovementMethod m = getMovementMethod();
        CharSequence text = getText();
        if (m instanceof LinkMovementMethod && text instanceof Spannable)
            return ((LinkMovementMethod) m).onTouchEvent(this, (Spannable) text, event);

        // Any other movement method or plain text falls back to standard dispatch.
        return super.dispatchTouchEvent(event);
    }

    public final Object getMSelectionForegroundColorSpan() {
        return this.mSelectionForegroundColorSpan;
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        SpannableString spannable = null;
        CharSequence text = this.getText();
        // Only SpannableString text is recoloured; other CharSequence types leave the selection
        // uncoloured.
        if (text instanceof SpannableString) {
            spannable = (SpannableString) text;
        }
        if (spannable != null) {

            // The span is created lazily on the first selection change. Later calls remove it
            // before setting it again, so there is never more than one copy of it in the text.
            if (mSelectionForegroundColorSpan == null) {
                mSelectionForegroundColorSpan = new ForegroundColorSpan(MyApplicationKt.theme("middle"));
            } else {
                spannable.removeSpan(mSelectionForegroundColorSpan);
            }

            // A negative index means there is no selection, so the span stays removed.
            if (selStart >= 0 && selEnd >= 0) {

                // The selection can run backwards, as in start 8 and end 3. Swapping the bounds
                // gives the valid range 3..8.
                if (selStart > selEnd) {
                    int temp = selStart;
                    selStart = selEnd;
                    selEnd = temp;
                }

                spannable.setSpan(mSelectionForegroundColorSpan, selStart, selEnd, Spannable.SPAN_INTERMEDIATE);
            }
        }
    }

    public final void setMSelectionForegroundColorSpan(Object mSelectionForegroundColorSpan) {
        this.mSelectionForegroundColorSpan = mSelectionForegroundColorSpan;
    }
}
