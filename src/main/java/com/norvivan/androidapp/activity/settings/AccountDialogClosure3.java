/*
 * Clears the error on the AccountDialog's old-password layout as soon as that field starts to
 * change; the other two callbacks do nothing.
 */
package com.norvivan.androidapp.activity.settings;

import android.text.Editable;
import android.text.TextWatcher;

class AccountDialogClosure3 implements TextWatcher {
    public final AccountDialog owner;

    public AccountDialogClosure3(AccountDialog owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.owner.tilpwOld.setError((CharSequence)null);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
