/*
 * SwitchCompat that remembers its checked-change listener so it can change state without firing
 * it. checkedSilent and onRestoreInstanceState detach the listener, apply the state, then reattach
 * the stored one. This depends on listeners being assigned through the overridden
 * setOnCheckedChangeListener, which records them.
 */
package com.zenletor.hack;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CustomSwitch extends SwitchCompat {
    /**
     * Last listener set through setOnCheckedChangeListener; it is reattached after silent changes
     * and may be null.
     */
    private CompoundButton.OnCheckedChangeListener storageListener;

    // Changes the checked state without notifying the listener.
    public final void checkedSilent(boolean isChecked) {
        super.setOnCheckedChangeListener(null);
        super.setChecked(isChecked);
        super.setOnCheckedChangeListener(this.storageListener);
    }

    public void onRestoreInstanceState(Parcelable state) {
        super.setOnCheckedChangeListener(null);
        // Restoring saved state can change the checked state, which would otherwise reach the
        // listener as if the user had toggled it.
        super.onRestoreInstanceState(state);
        super.setOnCheckedChangeListener(this.storageListener);
    }

    public CustomSwitch(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void setOnCheckedChangeListener(@Nullable CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.storageListener = onCheckedChangeListener;
        super.setOnCheckedChangeListener(onCheckedChangeListener);
    }
}
