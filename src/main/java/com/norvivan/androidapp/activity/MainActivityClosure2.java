/*
 * Password field watcher that checks the whole entry again after each edit, using the Security
 * rules it was built with. The minimum length is checked first, and while it is not met the layout
 * shows a length error and the regex check is skipped. Once the length passes, a non-empty regex
 * must match the entire text, or its message is shown as the error.
 */
package com.norvivan.androidapp.activity;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Security;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

class MainActivityClosure2 implements TextWatcher {
    private final Security security;
    private final TextInputEditText password;
    private final TextInputLayout passwordLayout;
    private final MainActivity activity;

    public MainActivityClosure2(MainActivity activity, Security security, TextInputEditText password, TextInputLayout passwordLayout) {
        this.security = security;
        this.password = password;
        this.passwordLayout = passwordLayout;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        //do nothing
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        //do nothing
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String regexMsg = security.regexMsg;
        String regex = security.regex;
        int pwLength = security.pwLength;
        TextInputLayout passwordLayout = this.passwordLayout;
        AppCompatEditText password = this.password;
        // A pwLength of zero or less turns the length rule off. Example: pwLength 8 with 5
        // characters typed shows the length string filled with 5 and 8.
        if (pwLength > 0) {
            int pwToLen;
            if (password.getText() == null) pwToLen = 0;
            else pwToLen = password.getText().length();
            if (pwToLen < pwLength) {
                passwordLayout.setError(activity.getString(R.string.settings_security_pw_length, pwToLen, pwLength));
                // Returning here keeps the regex check below from replacing or clearing the length
                // error.
                return;
            } else {
                passwordLayout.setError(null);
            }
        }
        // An empty regex means there is no pattern rule. String.matches needs the whole text to
        // match, not just part of it.
        if (!regex.isEmpty()) {
            // A null text counts as a mismatch, so the regex message is shown.
            if (password.getText() == null || !password.getText().toString().matches(regex)) {
                Logger.log("MainActivity", 3, "setting " + regexMsg);
                passwordLayout.setError(regexMsg);
            } else {
                passwordLayout.setError(null);
            }
        }
    }
}
