/*
 * Sends the account-update request for AccountDialog's positive button and turns the outcome into
 * UI work posted to a Handler. With classId 0 it blocks on service calls and Thread.sleep, so
 * running it on the main thread would freeze the UI. It reports through PositiveListenerUiTask and
 * PositiveListenerErrorTask for button state, toasts and field errors. Any other classId is the
 * UI-side half: it is posted back with the result Pair as arg and shows a failure toast carrying
 * the HTTP code.
 */
package com.norvivan.androidapp.activity.settings;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountDialogPositiveListenerLambda0 implements Runnable {
    public final int classId;
    public final AccountDialog.PositiveListener listener;
    public final Object arg;

    public AccountDialogPositiveListenerLambda0(AccountDialog.PositiveListener listener, Object arg, int id) {
        this.classId = id;
        this.listener = listener;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Counts failed attempts; the loop allows two, so the request is sent at most twice.
        int timesrun = 0;

        switch(this.classId) {
            case 0:
                Handler handler = (Handler)this.arg;
                AccountDialog dialog = this.listener.accountDialog;

                // The active UCR is added as a query parameter, and the body is the dialog's
                // request object as text.
                String url = "https://app.alerting.example/api/v2/account/update?ucr=" + dialog.bestandsdaten.activeUCR;
                String body = dialog.request.toString();

                while (timesrun < 2) {
                    ServiceHandler serviceHandler = new ServiceHandler(dialog.context);

                    Pair<String, Integer> result;
                    // An empty body uses the two-argument call, which sends no payload.
                    if (body.isEmpty()) {
                        result = serviceHandler.makeServiceCall(2, url);
                    } else {
                        // the request body may contain passwords, so only its size is logged
                        Logger.log("AccountDialog", 3, "actionCall with body of length " + body.length());
                        result = serviceHandler.makeServiceCall(2, url, body, true);
                    }

                    // A null result or HTTP 400 counts as a failed attempt and goes on to the
                    // retry wait; any other status ends the loop after task 0 re-enables the
                    // positive button.
                    if (result != null && result.second != 400) {
                        handler.post(new PositiveListenerUiTask(this.listener, 0));

                        if (result.second == 200) {
                            Log.i("AccountDialog", "resp: " + result.first);

                            try {
                                JSONObject resp = new JSONObject(result.first);
                                // On success, task 1 shows the toast, sets the fragment result and
                                // dismisses the dialog, and pull is then called on this worker
                                // thread.
                                if (resp.getBoolean("success")) {
                                    handler.post(new PositiveListenerUiTask(this.listener, 1));
                                    serviceHandler.pull();
                                } else {
                                    Logger.log("AccountDialog", 6, "Action Error: " + resp);
                                    String baseMessage = dialog.getString(R.string.server_error_start);

                                    try {
                                        // Errors are first read as an object whose keys are the
                                        // messages; a key that mentions the old password is also
                                        // shown on the old-password field.
                                        JSONObject errormsgs = resp.getJSONObject("errors");
                                        Iterator<String> keys = errormsgs.keys();

                                        StringBuilder errorStr = new StringBuilder(baseMessage);
                                        while(keys.hasNext()) {
                                            String key = keys.next();
                                            if (key.contains("bisherige Passwort")) {
                                                handler.post(new PositiveListenerErrorTask(this.listener, key, 0));
                                            }
                                            errorStr.append(key).append(": ").append(errormsgs.optString(key, "..."));
                                        }

                                        // Quotes and brackets are stripped because each value is
                                        // appended in its JSON text form; for example, key x with
                                        // value ["too short"] ends up as x: too short, with no
                                        // separator between entries.
                                        baseMessage = errorStr.toString().replace("\"", "").replace("[", "").replace("]", "");
                                    } catch (JSONException e) {
                                        Logger.log("AccountDialog", 6, "errorStr: " + e);
                                        // the errors may also arrive as an array
                                        try {
                                            // Reached when errors is not an object; each array
                                            // element is appended in turn, also with no separator.
                                            JSONArray errorArray = resp.getJSONArray("errors");
                                            StringBuilder errorStr = new StringBuilder(baseMessage);
                                            for (int index = 0; index < errorArray.length(); index++) {
                                                String error = errorArray.optString(index);
                                                if (error.contains("bisherige Passwort")) {
                                                    handler.post(new PositiveListenerErrorTask(this.listener, error, 1));
                                                }
                                                errorStr.append(error);
                                            }
                                            baseMessage = errorStr.toString().replace("\"", "").replace("[", "").replace("]", "");
                                        } catch (JSONException e2) {
                                            Logger.log("AccountDialog", 6, "errorStr2: " + e2);
                                        }
                                    }

                                    // Task 2 shows the combined text as a long toast; if neither
                                    // shape parsed, the text is only the generic server-error
                                    // prefix.
                                    handler.post(new PositiveListenerErrorTask(this.listener, baseMessage, 2));
                                    Logger.log("AccountDialog", 6, result.second + " actionCall " + result.first);
                                }
                            } catch (JSONException e) {
                                // A 200 body that is not valid JSON is only logged; the button is
                                // already re-enabled and the method still returns.
                                Logger.log("AccountDialog", 6, "jsonException: " + e, e);
                            }
                        } else {
                            // Any status other than 200 or 400 posts this class back with id 1 and
                            // the result pair, which shows the failure toast on the handler's
                            // thread.
                            handler.post(new AccountDialogPositiveListenerLambda0(this.listener, result, 1));
                        }

                        return;
                    }

                    // Task 2 shows a retry notice before each wait, including the wait after the
                    // last attempt.
                    handler.post(new PositiveListenerUiTask(this.listener, 2));

                    // The wait grows linearly: 1500 ms after the first failure and 21500 ms after
                    // the second.
                    long timeToSleep = 1500L + 20000L * (long)timesrun;
                    try {
                        Thread.sleep(timeToSleep);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the loop still goes on to the
                        // next attempt.
                        Logger.log("AccountDialog", 6, e.toString());
                    }

                    ++timesrun;
                    Logger.log("AccountDialog", 3, "timesrun: " + timesrun);
                }

                // Reached only after both attempts failed; task 3 re-enables the button and
                // reports the failure.
                handler.post(new PositiveListenerUiTask(this.listener, 3));
                break;
            default:
                Pair<?,?> result = (Pair<?,?>)this.arg;
                AccountDialog dialog2 = this.listener.accountDialog;
                // The pair's status code fills the failure string's format argument; a duration of
                // 1 is Toast.LENGTH_LONG.
                Toast.makeText(dialog2.context, dialog2.getString(R.string.failure, result.second), 1).show();
                break;
        }

    }
}
