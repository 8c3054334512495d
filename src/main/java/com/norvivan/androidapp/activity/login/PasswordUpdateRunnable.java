/*
 * Sends a prepared password-change request to the account update endpoint and, when the server
 * reports success, resets the stored expired_skip value to zero. It runs on a plain background
 * thread started by the dialog's click handler, so it builds its own ServiceHandler from the
 * application context and never touches views.
 */
package com.norvivan.androidapp.activity.login;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class PasswordUpdateRunnable implements Runnable {
  public final LoginActivity.PullThread thread;

  public final JSONObject request;

  public final Bestandsdaten bestandsdaten;

  public final SharedPreferences preferences;

  public PasswordUpdateRunnable(LoginActivity.PullThread thread, JSONObject request,
      Bestandsdaten bestandsdaten, SharedPreferences preferences) {
    this.thread = thread;
    this.request = request;
    this.bestandsdaten = bestandsdaten;
    this.preferences = preferences;
  }

  @Override
  public void run() {
    ServiceHandler sh = new ServiceHandler(thread.activity.getApplicationContext());
    JSONObject actionCall = request;
    // the request body contains passwords and is therefore not logged
    Logger.log(
        LoginActivity.class.getSimpleName(),
        Log.DEBUG,
        "actioncall with: <redacted>");
    String url = "https://api-host.example/api/v2/account/update?ucr="
        + bestandsdaten.activeUCR;
    // The result pairs the response body with its HTTP status; a null result ends the run with
    // nothing stored.
    final Pair<String, Integer> response =
        sh.makeServiceCall(2, url, actionCall.toString(), true);
    if (response != null &&
        response.second != HttpURLConnection.HTTP_BAD_REQUEST &&
        response.second == 200) {
      try {
        JSONObject jResponse = new JSONObject(response.first);
        // A missing success key throws JSONException, which is logged the same way as malformed
        // JSON.
        if (jResponse.getBoolean("success")) {
          SharedPreferences.Editor editor = preferences.edit();
          // apply writes the preference asynchronously.
          editor.putLong("expired_skip", 0);
          editor.apply();
        } else {
          Logger.log(LoginActivity.class.getSimpleName(), Log.ERROR, "no success!");
        }
      } catch (JSONException e) {
        Logger.log(LoginActivity.class.getSimpleName(), Log.ERROR, "resp e1 " + e, e);
      }
    }
  }
}
