/*
 * Material TextInputEditText with the same behaviour as CustomEditText. Pastes become plain-text
 * pastes, and MyApplicationKt.handleDismission gets the first look at pre-IME and key-up events. A
 * true result from it skips the default handling and returns false.
 */
package com.zenletor.hack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CustomInputEditText extends TextInputEditText {
    public CustomInputEditText(@NotNull Context context) {
        // The single-argument constructor passes null attributes to the two-argument super
        // constructor.
        super(context, null);
    }

    // Pastes are always inserted as plain text.
    public boolean onTextContextMenuItem(int id) {
        return super.onTextContextMenuItem(id == android.R.id.paste ? android.R.id.pasteAsPlainText : id);
    }

    public CustomInputEditText(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomInputEditText(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        return MyApplicationKt.handleDismission(this, event) ? false : super.onKeyPreIme(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return MyApplicationKt.handleDismission(this, event) ? false : super.onKeyUp(keyCode, event);
    }
}
