/*
 * Text watcher that clears the error on the given layout just before its field's text changes, so
 * an old error disappears as soon as the user edits again.
 */
package com.norvivan.androidapp.activity;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

class MainActivityClosure3 implements TextWatcher {
    private final TextInputLayout oldLayout;

    public MainActivityClosure3(TextInputLayout oldLayout) {
        this.oldLayout = oldLayout;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // This runs before every change, including ones that leave the text invalid.
        oldLayout.setError(null);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        //do nothing
    }

    @Override
    public void afterTextChanged(Editable editable) {
        //do nothing
    }
}
