/*
 * Sets up the change-password checks once its AlertDialog is shown. It holds the dialog's views,
 * the optional Security policy, the progress bar, the data and the preferences. All of these pass
 * unchanged to a new ChangePasswordClickListener on the positive button. Setting the button's own
 * click listener replaces the dialog's default handling, so a tap no longer closes the dialog by
 * itself. The dialog therefore stays open while errors are shown, until the request succeeds or
 * the listener closes it.
 */
package com.norvivan.androidapp.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.models.Security;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class MainActivityLambda35 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final TextInputEditText newPasswordInput;
    public final AlertDialog dialog;
    public final TextInputEditText oldPasswordInput;
    public final TextInputLayout oldPasswordLayout;
    public final TextInputLayout newPasswordLayout;
    public final TextInputEditText repeatPasswordInput;
    public final TextInputLayout repeatPasswordLayout;
    public final Security security;
    public final ProgressBar progressBar;
    public final Bestandsdaten bestandsdaten;
    public final SharedPreferences preferences;

    public MainActivityLambda35(MainActivity activity, TextInputEditText newPasswordInput, AlertDialog dialog,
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

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        Bestandsdaten bestandsdaten = MainActivity.bestandsdaten;
        // getButton returns a button only after the dialog has been created, which is why this
        // work waits for onShow. A dialog that is not an AlertDialog, or has no positive button,
        // is left unchanged.
        if (dialogInterface instanceof AlertDialog) {
            View button = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                // The listener gets the stored dialog field, not dialogInterface, so its dismiss
                // and cancel calls act on the instance the caller passed in.
                button.setOnClickListener(new ChangePasswordClickListener(this.activity, this.newPasswordInput, this.dialog, this.oldPasswordInput, this.oldPasswordLayout, this.newPasswordLayout, this.repeatPasswordInput, this.repeatPasswordLayout, this.security, this.progressBar, this.bestandsdaten, this.preferences));
            }
        }
    }
}
