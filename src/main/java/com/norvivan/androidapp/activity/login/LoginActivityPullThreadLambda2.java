package com.norvivan.androidapp.activity.login;

import android.app.Dialog;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.models.Security;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Runnable that builds a dialog from a prepared AlertDialog.Builder and shows it. Before showing,
 * it attaches a LoginActivityPullThreadLambda4 show listener and hands it all the form fields,
 * Bestandsdaten, Security and preferences. That listener wires the positive button only after the
 * dialog is on screen.
 */
public final class LoginActivityPullThreadLambda2 implements Runnable {
    public final LoginActivity.PullThread pullThread;
    public final AlertDialog.Builder builder;
    /**
     * The three inputs and their layouts are not used here; they are passed on unchanged so the
     * button handler can read and flag them.
     */
    public final TextInputEditText firstInput;
    public final Bestandsdaten bestandsdaten;
    public final TextInputEditText secondInput;
    public final TextInputLayout firstLayout;
    public final TextInputLayout secondLayout;
    public final TextInputEditText thirdInput;
    public final TextInputLayout thirdLayout;
    public final Security security;
    public final SharedPreferences preferences;

    public LoginActivityPullThreadLambda2(LoginActivity.PullThread pullThread, AlertDialog.Builder builder, TextInputEditText firstInput, Bestandsdaten bestandsdaten, TextInputEditText secondInput, TextInputLayout firstLayout, TextInputLayout secondLayout, TextInputEditText thirdInput, TextInputLayout thirdLayout, Security security, SharedPreferences preferences) {
        this.pullThread = pullThread;
        this.builder = builder;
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

    @Override // java.lang.Runnable
    public final void run() {
        LoginActivity.PullThread thread = this.pullThread;
        Dialog create = this.builder.create();
        // The show listener has to be set before show(), or it would not run for this showing.
        create.setOnShowListener(new LoginActivityPullThreadLambda4(thread, this.firstInput, this.bestandsdaten, this.secondInput, this.firstLayout, this.secondLayout, this.thirdInput, this.thirdLayout, this.security, this.preferences));
        create.show();
    }
}
