/*
 * Builds the dialog from a builder set up by the activity, stores it in the activity's
 * pwExpiredDialog field and shows it. Before showing, it attaches a show listener that gets the
 * three input fields and layouts, the Security object, the progress bar, the shared data and the
 * preferences, so that work happens once the dialog is displayed.
 */
package com.norvivan.androidapp.activity;

import android.content.SharedPreferences;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.models.Security;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class PwExpiredDialogRunnable implements Runnable
{
    public final AlertDialog.Builder builder;
    public final MainActivity activity;

    /**
     * The constructor takes the inputs and layouts in the order first input, second input, first
     * layout, second layout, third input, third layout. Callers must keep that order, since the
     * arguments share types and are assigned by position.
     */
    public final TextInputEditText firstInput;
    public final TextInputEditText secondInput;
    public final TextInputEditText thirdInput;

    public final TextInputLayout firstLayout;
    public final TextInputLayout secondLayout;
    public final TextInputLayout thirdLayout;

    public final Security security;
    public final ProgressBar progressBar;
    public final Bestandsdaten bestandsdaten;
    public final SharedPreferences preferences;

    public PwExpiredDialogRunnable(MainActivity activity, AlertDialog.Builder builder, TextInputEditText firstInput, TextInputEditText secondInput, TextInputLayout firstLayout, TextInputLayout secondLayout, TextInputEditText thirdInput, TextInputLayout thirdLayout, Security security, ProgressBar progressBar, Bestandsdaten bestandsdaten, SharedPreferences preferences)
    {
        this.activity = activity;
        this.builder = builder;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.firstLayout = firstLayout;
        this.secondLayout = secondLayout;
        this.thirdInput = thirdInput;
        this.thirdLayout = thirdLayout;
        this.security = security;
        this.progressBar = progressBar;
        this.bestandsdaten = bestandsdaten;
        this.preferences = preferences;
    }

    @Override
    public final void run()
    {
        AlertDialog ad = builder.create();
        // Set before show so the listener fires for this display.
        ad.setOnShowListener(new MainActivityLambda35(activity, firstInput, ad, secondInput, firstLayout, secondLayout, thirdInput, thirdLayout, security, progressBar, bestandsdaten, preferences));
        // Stored before show, so the activity already holds the dialog while it is on screen.
        activity.pwExpiredDialog = ad;
        ad.show();
    }
}
