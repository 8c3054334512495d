package com.norvivan.androidapp.activity.login;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.models.Security;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Show listener that, once the dialog is visible, replaces the positive button's click handling
 * with a LoginActivityPullThreadLambda5 built from the same fields and the dialog itself.
 */
public final class LoginActivityPullThreadLambda4 implements DialogInterface.OnShowListener {
    public final LoginActivity.PullThread pullThread;
    public final TextInputEditText firstInput;
    public final Bestandsdaten bestandsdaten;
    public final TextInputEditText secondInput;
    public final TextInputLayout firstLayout;
    public final TextInputLayout secondLayout;
    public final TextInputEditText thirdInput;
    public final TextInputLayout thirdLayout;
    public final Security security;
    public final SharedPreferences preferences;

    public LoginActivityPullThreadLambda4(LoginActivity.PullThread pullThread, TextInputEditText firstInput, Bestandsdaten bestandsdaten, TextInputEditText secondInput, TextInputLayout firstLayout, TextInputLayout secondLayout, TextInputEditText thirdInput, TextInputLayout thirdLayout, Security security, SharedPreferences preferences) {
        this.pullThread = pullThread;
        this.firstInput = firstInput;
        this.bestandsdaten = bestandsdaten;
        this.secondInput = secondInput;
        this.firstLayout = firstLayout;
        this.secondLayout = secondLayout;
        this.thirdInput = thirdInput;
        this.thirdLayout = thirdLayout;
        this.security = security;
        this.preferences = preferences;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        LoginActivity.PullThread thread = this.pullThread;
        // Any dialog that is not an androidx AlertDialog is left alone.
        if (dialogInterface instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialogInterface;
            View button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // With no positive button, nothing is attached and the builder's own handling stays.
            if (button != null) {
                // Setting the button's listener directly takes the place of the dialog's own click
                // handling, which would dismiss the dialog on every press. Dismissing is left to
                // the new listener, and the dialog is passed in so it can do that.
                button.setOnClickListener(new LoginActivityPullThreadLambda5(thread, this.firstInput, alertDialog, this.bestandsdaten, this.secondInput, this.firstLayout, this.secondLayout, this.thirdInput, this.thirdLayout, this.security, this.preferences));
            }
        }
    }
}
