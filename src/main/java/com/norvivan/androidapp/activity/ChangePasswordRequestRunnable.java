/*
 * Sends the change-password request built by ChangePasswordClickListener and handles the reply.
 * The JSON body goes through ServiceHandler.makeServiceCall to the account update endpoint, with
 * the active UCR as a query parameter. The code then branches on the returned status code and the
 * "success" flag in the response body. On success it resets the stored expiry skip, cancels the
 * dialog and clears MainActivity.pwExpiredDialog. A 200 reply without success, or any status other
 * than 200 and 400, hides the progress bar and shows an error on the new-password layout.
 */
package com.norvivan.androidapp.activity;

import android.content.SharedPreferences;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChangePasswordRequestRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONObject body;
    public final Bestandsdaten bestandsdaten;
    public final SharedPreferences preferences;
    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    public final TextInputLayout layout;

    public ChangePasswordRequestRunnable(MainActivity activity, JSONObject body, Bestandsdaten bestandsdaten,
            SharedPreferences preferences, AlertDialog dialog, ProgressBar progressBar, TextInputLayout layout) {
        this.activity = activity;
        this.body = body;
        this.bestandsdaten = bestandsdaten;
        this.preferences = preferences;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.layout = layout;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        TextInputLayout textInputLayout = this.layout;
        ProgressBar progressBar = this.progressBar;
        JSONObject jSONObject = this.body;
        Bestandsdaten bestandsdaten = this.bestandsdaten;
        SharedPreferences sharedPreferences = this.preferences;
        AlertDialog alertDialog = this.dialog;
        Bestandsdaten bestandsdaten2 = MainActivity.bestandsdaten;
        ServiceHandler serviceHandler = new ServiceHandler(mainActivity.getApplicationContext());
        Logger.log("MainActivity", 3, "actioncall with: account update");
        Pair<String, Integer> makeServiceCall = serviceHandler.makeServiceCall(2, "https://app.dispatch.example/api/v2/account/update?ucr=" + bestandsdaten.activeUCR, jSONObject.toString(), true);
        // A null result or status 400 skips every branch, so no UI update is posted in those
        // cases.
        if (makeServiceCall != null && ((Integer) makeServiceCall.second).intValue() != 400) {
            int intValue = ((Integer) makeServiceCall.second).intValue();
            if (intValue == 200) {
                try {
                    // getBoolean throws JSONException if the "success" field is missing. That
                    // exception, like unparsable text, is only logged.
                    if (new JSONObject((String) makeServiceCall.first).getBoolean("success")) {
                        // expired_skip becomes 0, the same value a missing entry reads as in
                        // MainActivityLambda7's expiry check.
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putLong("expired_skip", 0L);
                        edit.apply();
                        Objects.requireNonNull(alertDialog);
                        // DialogRunnable kind 1 cancels the dialog. That work is posted to the UI
                        // thread, while the preference write above runs on this thread.
                        mainActivity.runOnUiThread(new DialogRunnable(1, alertDialog));
                        mainActivity.pwExpiredDialog = null;
                        return;
                    }
                    mainActivity.runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        textInputLayout.setError(mainActivity.getString(R.string.pw_change_error));
                    });
                    Logger.log("MainActivity", 6, "no success!");
                    return;
                } catch (JSONException e) {
                    Logger.log("MainActivity", 6, "resp e1 " + e, e);
                    return;
                }
            }
            // Any status other than 200 and 400 ends up here, for example 500. The number is shown
            // through pw_server_error, formatted with the status code.
            mainActivity.runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                textInputLayout.setError(mainActivity.getString(R.string.pw_server_error, makeServiceCall.second));
            });
        }
    }
}
