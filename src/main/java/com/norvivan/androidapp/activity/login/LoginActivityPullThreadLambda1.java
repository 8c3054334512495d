package com.norvivan.androidapp.activity.login;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.norvivan.androidapp.Bestandsdaten;

import io.sentry.Sentry;

import java.util.Date;

/**
 * Dialog click listener on the PullThread path. It records when an expiry notice was skipped if
 * the remaining time is negative, then launches the next activity with the given Bestandsdaten and
 * dismisses the dialog.
 */
public final class LoginActivityPullThreadLambda1 implements DialogInterface.OnClickListener {
    public final LoginActivity.PullThread pullThread;
    /**
     * Negative means already expired; zero or more skips the preference write.
     */
    public final long remainingTime;
    public final SharedPreferences preferences;
    public final Bestandsdaten bestandsdaten;

    public LoginActivityPullThreadLambda1(LoginActivity.PullThread pullThread, long remainingTime, SharedPreferences sharedPreferences, Bestandsdaten bestandsdaten) {
        this.pullThread = pullThread;
        this.remainingTime = remainingTime;
        this.preferences = sharedPreferences;
        this.bestandsdaten = bestandsdaten;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        LoginActivity.PullThread thread = this.pullThread;
        long remaining = this.remainingTime;
        SharedPreferences sharedPreferences = this.preferences;
        Bestandsdaten data = this.bestandsdaten;
        if (remaining < 0) {
            // remember when the expiry notice was skipped
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Stored in whole seconds: milliseconds since the epoch divided by 1000, for example
            // 1700000000123 becomes 1700000000.
            edit.putLong("expired_skip", new Date().getTime() / 1000);
            // apply() writes asynchronously, so the click is not held up by the write.
            edit.apply();
        }
        // The launch happens before the dismiss, so it goes ahead even if the dismiss fails.
        thread.loginActivity.launchActivity(data);
        try {
            dialogInterface.dismiss();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
    }
}
