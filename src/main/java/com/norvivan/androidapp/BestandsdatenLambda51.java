/*
 * Runs one of several small jobs chosen by classId, and value and target mean something different
 * for each job. Id 0 sends a server call to the device-token URL ending in value. Id 2 runs a
 * wrapped Runnable at thread priority value. Id 4 requests a fresh JWT for ucr value and stores
 * it, and any other id does nothing.
 */
package com.norvivan.androidapp;

import android.app.Activity;
import android.util.Pair;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class BestandsdatenLambda51 implements Runnable {
    public final int classId;
    public final Object target;
    public final int value;

    /**
     * This constructor always selects the priority wrapper, id 2.
     */
    public BestandsdatenLambda51(int value, Runnable runnable) {
        this.classId = 2;
        this.value = value;
        this.target = runnable;
    }

    public BestandsdatenLambda51(int value, int classId, Object target) {
        this.classId = classId;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int value = this.value;
        Object target = this.target;
        switch (this.classId) {
            case 0: {
                Bestandsdaten bestandsdaten = (Bestandsdaten) target;
                bestandsdaten.serverCall(4, 0, "https://app.alarmserver.example/api/v2/user-device-tokens/" + value, "");
                return;
            }
            case 2: {
                Runnable runnable = (Runnable) target;
                // The priority is set on the thread running this job, so it still applies to that
                // thread after runnable returns.
                android.os.Process.setThreadPriority(value);
                runnable.run();
                return;
            }
            case 4: {
                Activity mainActivity = (Activity) target;
                // A new ServiceHandler is built from the application context, and its own
                // bestandsdaten supplies the access key and receives the token.
                ServiceHandler serviceHandler = new ServiceHandler(mainActivity.getApplicationContext());
                Bestandsdaten bestandsdaten = serviceHandler.bestandsdaten;
                Logger.log("MainActivity", 3, "proactive jwt refresh for ucr: " + value);
                try {
                    JSONObject request = new JSONObject();
                    request.put("accesskey", bestandsdaten.getAccessToken());
                    String url = "https://app.alarmserver.example/api/v2/auth/jwt?ucr=" + value;
                    Pair<String, Integer> response = serviceHandler.makeServiceCall(2, url, request.toString(), false);
                    // A null response, a non-200 status or success false all leave the stored JWT
                    // as it was.
                    if (!(response == null || ((Integer) response.second).intValue() != 200)) {
                        try {
                            JSONObject result = new JSONObject((String) response.first);
                            if (result.getBoolean("success")) {
                                bestandsdaten.setJWT(result.getJSONObject("data"));
                            }
                        } catch (JSONException e2) {
                            Logger.log("MainActivity", 6, "proactive jwt JSON error: " + e2);
                        }
                    }
                    return;
                } catch (JSONException e3) {
                    Logger.log("MainActivity", 6, e3.toString());
                    return;
                }
            }
            default:
                return;
        }
    }
}
