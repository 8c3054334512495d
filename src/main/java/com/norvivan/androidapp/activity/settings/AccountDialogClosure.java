/*
 * Validates a password field as the user types, using the length and pattern rules held in a
 * Security object, and shows problems on the owning AccountDialog's password layout. Each edit
 * first clears the errors on both the password and confirmation layouts. afterTextChanged then
 * checks length before pattern, so only one message shows at a time.
 */
package com.norvivan.androidapp.activity.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Security;
import com.google.android.material.textfield.TextInputLayout;

class AccountDialogClosure implements TextWatcher {
    public final Security security;
    public final AccountDialog owner;

    public AccountDialogClosure(AccountDialog owner, Security security) {
        this.security = security;
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Clearing before every change keeps a stale message from outliving the text it described;
        // this watcher never sets the confirmation error, only clears it.
        this.owner.tilpwConfirm.setError((CharSequence)null);
        this.owner.tilpw.setError((CharSequence)null);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String regexMsg = this.security.regexMsg;
        String regex = this.security.regex;
        int pwLength = this.security.pwLength;
        EditText editText = this.owner.password;
        if (editText != null) {
            // A length of zero or less turns the length rule off.
            if (pwLength > 0) {
                int length = editText.getText().length();
                TextInputLayout var10000;
                // Example: with pwLength 8 and five characters typed, the error is formatted from
                // 5 and 8 and the method returns, so the pattern is not checked until the length
                // is met.
                if (length < pwLength) {
                    var10000 = this.owner.tilpw;
                    String var5 = this.owner.getString(R.string.settings_security_pw_length, new Object[]{length, pwLength});
                    var10000.setError((CharSequence)var5);
                    return;
                }

                var10000 = this.owner.tilpw;
                var10000.setError((CharSequence)null);
            }

            // An empty pattern turns the pattern rule off.
            if (!(regex.isEmpty())) {
                // String.matches requires the whole text to fit the pattern, not just a part of
                // it.
                if (!this.owner.password.getText().toString().matches(regex)) {
                    Logger.log("AccountDialog", 3, "setting " + regexMsg);
                    this.owner.tilpw.setError(regexMsg);
                } else {
                    this.owner.tilpw.setError((CharSequence)null);
                }

            }
        } else {
            Logger.log("AccountDialog", 6, "password null");
        }
    }
}
