/*
 * Watches an edit field and, after every change to its text, calls the owning
 * FMSStatusDetailFragment's performClearButton. The two earlier text callbacks are left empty.
 */
package com.norvivan.androidapp.activity.status;

import android.text.Editable;
import android.text.TextWatcher;

class FMSStatusDetailFragmentClosure implements TextWatcher {

    public final FMSStatusDetailFragment fragment;

    public FMSStatusDetailFragmentClosure(FMSStatusDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.performClearButton();
    }
}
