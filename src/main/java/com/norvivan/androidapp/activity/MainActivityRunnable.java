/*
 * Holds one of two deferred tasks, chosen by an integer kind, whose owner, extra and second object
 * are cast to different types by each kind. Kind 0 makes the activity run an actionCall for a
 * request string ending in the stored UCR number. Kind 1 exchanges the stored access key for new
 * tokens for a UCR and stores them, or on a 401 or 403 clears the login and opens the login
 * screen. Any other kind does nothing when run.
 */
package com.norvivan.androidapp.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.activity.home.MucrFragment;
import com.norvivan.androidapp.activity.login.LoginActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;


import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivityRunnable implements Runnable
{
    /**
     * Selects the branch in run; the types held in owner, extra and another depend on it.
     */
    public final int kind;
    public final Object owner;
    public final Object extra;
    public final Object another;
    public final int theNumber;

    // renews the JSON web token for the given ucr
    public MainActivityRunnable(final MucrFragment mucrFragment, final Bestandsdaten bestandsdaten, final ServiceHandler serviceHandler, final int ucri) {
        this.kind = 1;
        this.owner = mucrFragment;
        this.extra = bestandsdaten;
        this.another = serviceHandler;
        this.theNumber = ucri;
    }

    /**
     * Takes the kind explicitly; only kind 0 and kind 1 do anything when run.
     */
    public MainActivityRunnable(final Object owner, final Object extra, final int theNumber, final Object another, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
        this.theNumber = theNumber;
        this.another = another;
    }


    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final String s = (String) this.extra;
                final String s2 = (String) this.another;
                final MainActivity mainActivity = (MainActivity) this.owner;

                final Bestandsdaten bestandsdaten = MainActivity.bestandsdaten;
                // Builds the request by appending "ucr=" and the number to the extra string, for
                // example "path?" and 5 give "path?ucr=5". Any separator must already be part of
                // the string.
                mainActivity.actionCall(s + "ucr=" + this.theNumber, 2, s2, 0, MainActivity.FragmentEnum.CUSTOMANSWER);
                break;
            }
            case 1: {
                final MucrFragment mucrFragment = (MucrFragment) this.owner;
                final Bestandsdaten bestandsdaten = (Bestandsdaten) this.extra;
                final ServiceHandler serviceHandler = (ServiceHandler) this.another;
                Logger.log("MucrFragment", Log.DEBUG, "catching new jwt");
                try {
                    // The body sent is a JSON object with the single field accesskey.
                    final JSONObject a = new JSONObject();
                    a.put("accesskey", bestandsdaten.getAccessToken());

                    final String str = "https://app.alerting.example/api/v2/auth/jwt?ucr=" + this.theNumber;
                    Pair<String, Integer> pair = serviceHandler.makeServiceCall(2, str, a.toString(), false);
                    // A null result, or any status other than 200, 401 or 403, leaves the stored
                    // tokens and the login untouched.
                    if ((pair != null)) {
                        final String str2 = (String) pair.first;
                        final int intValue = (Integer) pair.second;
                        if (intValue == 200) {
                            Logger.log("MucrFragment", Log.DEBUG, "response: C:" + intValue);

                            try {
                                final JSONObject jsonObject = new JSONObject(str2);
                                // A missing "success" or "data" field throws JSONException, which
                                // the inner catch logs without changing the tokens.
                                if (jsonObject.getBoolean("success")) {
                                    final JSONObject jsonObject2 = jsonObject.getJSONObject("data");
                                    // When jwt_api is present, jwt_ws must be present too, or the
                                    // read throws and neither token is stored. Otherwise the
                                    // single jwt value is stored as both tokens.
                                    if (jsonObject2.has("jwt_api")) {
                                        bestandsdaten.setJWT(jsonObject2.getString("jwt_api"), jsonObject2.getString("jwt_ws"));
                                    } else {
                                        final String string = jsonObject2.getString("jwt");
                                        bestandsdaten.setJWT(string, string);
                                    }
                                }
                            } catch (final JSONException e) {
                                Logger.log("MucrFragment", Log.ERROR, "JSON 1-2: " + e);
                            }
                        } else if ((intValue == 401) || (intValue == 403)) {
                            Logger.log("MucrFragment", Log.ERROR, "401 or 403");
                            // The stored login is cleared before the login screen is opened.
                            bestandsdaten.logoutCleanup();
                            final Intent intent = new Intent(mucrFragment.getContext(), LoginActivity.class);
                            // Needed because the start goes through the fragment's Context, which
                            // may not be an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            final Context applicationContext = mucrFragment.getContext();
                            applicationContext.startActivity(intent);
                        }
                    }
                } catch (final JSONException e) {
                    Logger.log("MucrFragment", Log.ERROR, e.toString());
                }
                break;
            }
        }
    }
}
