package com.norvivan.androidapp.activity.login;

import android.view.View;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.elements.KnownLoginButton;

/**
 * Long-click listener that forgets a saved login: it deletes that user's row from the known_login
 * table and hides the button.
 */
public final class LoginActivityLambda6 implements View.OnLongClickListener {
    public final LoginActivity activity;

    public LoginActivityLambda6(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        LoginActivity loginActivity = this.activity;
        String[] whereArgs = new String[1];
        KnownLoginButton knownLoginButton = (KnownLoginButton) view;
        whereArgs[0] = knownLoginButton.username;
        // The username is passed as a selection argument, so its value is bound in place of the ?
        // and not built into the SQL text.
        Bestandsdaten.getDatabase(loginActivity, true).delete("known_login", "username = ?", whereArgs);
        knownLoginButton.setVisibility(8);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
