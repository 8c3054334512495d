/*
 * Handles a dialog button press in one of three ways chosen by kind, and each way dismisses the
 * dialog first. Kind 0 stores LG_DND as true in the app's local settings preferences. Kind 1 opens
 * the system screen for notification policy access. Any other kind opens the same screen, but a
 * failed launch is reported to Sentry instead of being thrown.
 */
package com.norvivan.androidapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norvivan.androidapp.Bestandsdaten;

import io.sentry.Sentry;

public final class MainActivityLambda15 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Context context;

    public MainActivityLambda15(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int kind = this.kind;
        Context context = this.context;
        switch (kind) {
            case 0:
                Bestandsdaten bestandsdaten = MainActivity.bestandsdaten;
                dialogInterface.dismiss();
                // Mode 0 is Context.MODE_PRIVATE. apply() writes in the background, so the dialog
                // is already gone before the value reaches storage.
                SharedPreferences.Editor editor = context.getSharedPreferences("DIVERA_LOCALSETTINGS", 0).edit();
                editor.putBoolean("LG_DND", true);
                editor.apply();
                return;
            case 1:
                Bestandsdaten bestandsdaten2 = MainActivity.bestandsdaten;
                dialogInterface.dismiss();
                // Unlike the default branch, nothing here catches an exception if this activity
                // cannot be started.
                context.startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"));
                return;
            default:
                Bestandsdaten bestandsdaten3 = MainActivity.bestandsdaten;
                dialogInterface.dismiss();
                try {
                    context.startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"));
                    return;
                } catch (Exception e) {
                    Sentry.captureException(e);
                    return;
                }
        }
    }
}
