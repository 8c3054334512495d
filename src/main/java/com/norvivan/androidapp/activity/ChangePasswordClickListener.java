/*
 * Checks the change-password dialog's inputs when its confirm button is tapped. When every check
 * passes, it sends a JSON request through ChangePasswordRequestRunnable on a new thread. The
 * checks run in a fixed order and stop at the first failure: the old, new and repeat fields must
 * be non-empty, then the optional Security length and pattern rules apply, then new and repeat
 * must be equal. Each failure sets an error on the matching TextInputLayout, and the dialog stays
 * open while the error is shown. MainActivityLambda35 builds this listener from the views and data
 * it captured and places it on the dialog's positive button.
 */
package com.norvivan.androidapp.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Security;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.sentry.Sentry;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChangePasswordClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextInputEditText newPasswordInput;
    public final AlertDialog dialog;
    public final TextInputEditText oldPasswordInput;
    public final TextInputLayout oldPasswordLayout;
    public final TextInputLayout newPasswordLayout;
    public final TextInputEditText repeatPasswordInput;
    public final TextInputLayout repeatPasswordLayout;
    /**
     * Optional password policy. When it is null, only the empty-field and equality checks run.
     */
    public final Security security;
    /**
     * Shown just before the request thread starts. The runnable hides it again when the server
     * reports a failure.
     */
    public final ProgressBar progressBar;
    public final Bestandsdaten bestandsdaten;
    public final SharedPreferences preferences;

    public ChangePasswordClickListener(MainActivity activity, TextInputEditText newPasswordInput, AlertDialog dialog,
            TextInputEditText oldPasswordInput, TextInputLayout oldPasswordLayout, TextInputLayout newPasswordLayout,
            TextInputEditText repeatPasswordInput, TextInputLayout repeatPasswordLayout, Security security,
            ProgressBar progressBar, Bestandsdaten bestandsdaten, SharedPreferences preferences) {
        this.activity = activity;
        this.newPasswordInput = newPasswordInput;
        this.dialog = dialog;
        this.oldPasswordInput = oldPasswordInput;
        this.oldPasswordLayout = oldPasswordLayout;
        this.newPasswordLayout = newPasswordLayout;
        this.repeatPasswordInput = repeatPasswordInput;
        this.repeatPasswordLayout = repeatPasswordLayout;
        this.security = security;
        this.progressBar = progressBar;
        this.bestandsdaten = bestandsdaten;
        this.preferences = preferences;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Whichever check fails sets errorRes and errorLayout, and the last line of the method
        // applies them once. Every path that does not set both returns before that line.
        TextInputLayout errorLayout;
        int errorRes;
        MainActivity mainActivity = this.activity;
        TextInputEditText newPasswordInput = this.newPasswordInput;
        AlertDialog alertDialog = this.dialog;
        TextInputEditText oldPasswordInput = this.oldPasswordInput;
        TextInputLayout oldPasswordLayout = this.oldPasswordLayout;
        TextInputLayout newPasswordLayout = this.newPasswordLayout;
        TextInputEditText repeatPasswordInput = this.repeatPasswordInput;
        TextInputLayout repeatPasswordLayout = this.repeatPasswordLayout;
        Security security = this.security;
        ProgressBar progressBar = this.progressBar;
        Bestandsdaten bestandsdaten = this.bestandsdaten;
        SharedPreferences sharedPreferences = this.preferences;
        Bestandsdaten bestandsdaten2 = MainActivity.bestandsdaten;
        // Without the new-password field nothing can be checked, so the dialog is dismissed
        // instead of showing an error.
        if (newPasswordInput == null) {
            Logger.log("MainActivity", 6, "password null on dialog click");
            alertDialog.dismiss();
            return;
        }
        // The checks run top-down and stop at the first empty field, so each tap gives at most one
        // field an error and focus. If that field's layout is null, focus still moves but no error
        // text appears.
        if (oldPasswordInput.getText() == null || oldPasswordInput.getText().length() == 0) {
            oldPasswordInput.requestFocus();
            if (oldPasswordLayout != null) {
                errorRes = R.string.settings_passwort_old_missing;
                errorLayout = oldPasswordLayout;
            } else {
                return;
            }
        } else if (newPasswordInput.getText() == null || newPasswordInput.getText().length() == 0) {
            newPasswordInput.requestFocus();
            if (newPasswordLayout != null) {
                errorRes = R.string.error_field_required;
                errorLayout = newPasswordLayout;
            } else {
                return;
            }
        } else if (repeatPasswordInput.getText() == null || repeatPasswordInput.getText().length() == 0) {
            repeatPasswordInput.requestFocus();
            if (repeatPasswordLayout != null) {
                errorRes = R.string.error_field_required;
                errorLayout = repeatPasswordLayout;
            } else {
                return;
            }
        } else {
            // The policy checks apply only to the new password, and only when a Security object is
            // present. Each passing check clears the error left on the new-password layout by an
            // earlier tap.
            if (security != null) {
                String regexMsg = security.regexMsg;
                String regex = security.regex;
                int pwLength = security.pwLength;
                // A pwLength of 0 or less turns the length rule off. For example, with pwLength 8
                // and a 5-character entry, the length message is formatted with 5 and 8 and the
                // method stops here.
                if (pwLength > 0) {
                    int length = newPasswordInput.getText() == null ? 0 : newPasswordInput.getText().length();
                    if (length < pwLength) {
                        newPasswordLayout.setError(mainActivity.getString(R.string.settings_security_pw_length, Integer.valueOf(length), Integer.valueOf(pwLength)));
                        return;
                    }
                    newPasswordLayout.setError(null);
                }
                // An empty regex turns the pattern rule off. Otherwise String.matches requires the
                // whole text to match, and the policy's regexMsg is shown exactly as given.
                if (!regex.isEmpty()) {
                    if (newPasswordInput.getText() == null || !newPasswordInput.getText().toString().matches(regex)) {
                        Logger.log("MainActivity", 3, "setting " + regexMsg);
                        newPasswordLayout.setError(regexMsg);
                        return;
                    }
                    newPasswordLayout.setError(null);
                }
            }
            String oldPassword = oldPasswordInput.getText().toString();
            if (newPasswordInput.getText() != null && newPasswordInput.getText().length() > 0) {
                String newPassword = newPasswordInput.getText().toString();
                String repeatPassword = repeatPasswordInput.getText() == null ? "" : repeatPasswordInput.getText().toString();
                // The request starts only when repeat exactly equals new. The old password is not
                // checked locally; it is only copied into the body.
                if (repeatPassword.equals(newPassword)) {
                    repeatPasswordLayout.setError(null);
                    try {
                        // The body nests the three values under a "User" key:
                        // {"User":{"old_password":…,"new_password":…,"new_password_repeat":…}}.
                        JSONObject body = new JSONObject();
                        JSONObject user = new JSONObject();
                        user.put("old_password", oldPassword);
                        user.put("new_password", newPassword);
                        user.put("new_password_repeat", repeatPassword);
                        body.put("User", user);
                        // 0 is View.VISIBLE. The service call runs on a separate thread, and the
                        // runnable posts its UI changes back with runOnUiThread.
                        progressBar.setVisibility(0);
                        new Thread(new ChangePasswordRequestRunnable(mainActivity, body, bestandsdaten, sharedPreferences, alertDialog, progressBar, newPasswordLayout)).start();
                        return;
                    } catch (JSONException | NullPointerException e) {
                        Sentry.captureException(e);
                        return;
                    }
                } else {
                    // On a mismatch, both the new and repeat fields are cleared and focus returns
                    // to the new field, so the user types the pair again. The error goes on the
                    // repeat layout.
                    newPasswordInput.setText("");
                    newPasswordInput.requestFocus();
                    repeatPasswordInput.setText("");
                    if (repeatPasswordLayout != null) {
                        errorRes = R.string.settings_passwort_mismatch;
                        errorLayout = repeatPasswordLayout;
                    } else {
                        return;
                    }
                }
            } else {
                return;
            }
        }
        // Shared exit for the empty-field and mismatch cases. It turns the chosen string resource
        // into the error text.
        errorLayout.setError(mainActivity.getString(errorRes));
    }
}
