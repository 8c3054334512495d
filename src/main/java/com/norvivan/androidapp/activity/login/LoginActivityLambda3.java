package com.norvivan.androidapp.activity.login;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor-action listener that submits the login form from the keyboard by calling attemptLogin on
 * the activity.
 */
public final class LoginActivityLambda3 implements TextView.OnEditorActionListener {
    public final LoginActivity activity;

    public LoginActivityLambda3(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // IME_ACTION_DONE comes from the keyboard's done action and IME_NULL from an Enter key;
        // any other action returns false so the default handling still runs.
        if (i != EditorInfo.IME_ACTION_DONE && i != EditorInfo.IME_NULL) {
            return false;
        }
        this.activity.attemptLogin();
        // Returning true marks the action as consumed.
        return true;
    }
}
