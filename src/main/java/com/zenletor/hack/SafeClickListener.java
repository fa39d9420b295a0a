/*
 * Wraps a click callback so that repeated taps are dropped. onClick disables the view, runs the
 * callback, then posts reenableView after doubleClickPreventionDuration, and the disabled view
 * ignores clicks in that window.
 */
package com.zenletor.hack;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SafeClickListener implements View.OnClickListener {
    private final Function1<View, Unit> onSafeCLick;

    public SafeClickListener(Function1<? super View, Unit> onSafeCLick) {
        super();
        this.onSafeCLick = (Function1<View, Unit>) onSafeCLick;
    }

    public final Function1<View, Unit> getOnSafeCLick() {
        return this.onSafeCLick;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            v.setEnabled(false);
        }

        // A null view still reaches the callback. If the callback throws, the re-enable is never
        // posted and the view stays disabled.
        this.onSafeCLick.invoke(v);
        if (v != null) {
            // The re-enable runs after 200 ms on the view's queue.
            v.postDelayed(() -> reenableView(v), MyApplicationKt.doubleClickPreventionDuration);
        }

    }


    public static void reenableView(View view) {
        enableView(view);
    }

    private static final void enableView(View view) {
        view.setEnabled(true);
    }

}
