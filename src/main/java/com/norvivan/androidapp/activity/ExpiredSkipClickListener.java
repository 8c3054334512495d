/*
 * Closes the dialog held in the activity's pwExpiredDialog field when its skip button is clicked.
 * If the expiry given at construction is negative, the click first stores the current time in Unix
 * seconds under "expired_skip" in the given preferences. The dialog is then cancelled and the
 * activity's reference to it is cleared.
 */
package com.norvivan.androidapp.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.norvivan.androidapp.Bestandsdaten;

import io.sentry.Sentry;

import java.util.Date;

public final class ExpiredSkipClickListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final long expiry;
    public final SharedPreferences preferences;

    public ExpiredSkipClickListener(final MainActivity activity, final long expiry, final SharedPreferences preferences) {
        this.activity = activity;
        this.expiry = expiry;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final MainActivity activity = this.activity;
        final long expiry = this.expiry;
        final SharedPreferences preferences = this.preferences;
        final Bestandsdaten bestandsdaten = MainActivity.bestandsdaten;
        // Only a negative expiry records the skip time; zero or positive values close the dialog
        // without writing anything.
        if (expiry < 0L) {
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putLong("expired_skip", new Date().getTime() / 1000L);
            edit.apply();
        }
        dialogInterface.cancel();
        // Cleared after cancel so the activity no longer holds a dialog that is closing.
        activity.pwExpiredDialog = null;
        // A failure in dismiss goes to Sentry and is not thrown, so the click handler always
        // returns normally.
        try {
            dialogInterface.dismiss();
        }
        catch (final Exception ex) {
            Sentry.captureException(ex);
        }
    }
}
