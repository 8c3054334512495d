/*
 * Sends a message-channel JSON body to the server on the calling thread and reduces the outcome to
 * a Status. Both public calls go through send, which appends the active ucr, requires HTTP 200 and
 * a success flag, then pulls fresh data and broadcasts it; any exception ends as CRASH.
 */
package com.norvivan.androidapp.helper;

import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.service.ServiceHandler;

import org.json.JSONObject;

/** Blocking calls to the server for a caller's own thread; the answer as a Status. */
public class RestService {
    public enum Status { CONNECT_ERROR, CRASH, SUCCESS, OTHER_FAILURE }

    private static final String MC_URL = "https://app.messaging.example/api/v2/message-channels";

    public static Status putMessagechannel(MainActivity activity, String body) {
        try {
            // The id for the URL path comes from MessageChannel.id in the body; a missing key or
            // malformed JSON throws and returns CRASH before any request is made.
            int id = new JSONObject(body).getJSONObject("MessageChannel").getInt("id");
            return send(activity, 3, MC_URL + "/" + id, body);
        } catch (Exception e) {
            Logger.log("RestService", Log.ERROR, "putMessagechannel " + e, e);
            return Status.CRASH;
        }
    }

    public static Status postMessagechannel(MainActivity activity, String body) {
        return send(activity, 2, MC_URL, body);
    }

    private static Status send(MainActivity activity, int method, String url, String body) {
        try {
            ServiceHandler sh = new ServiceHandler(activity.getApplicationContext());
            Pair<String, Integer> resp = sh.makeServiceCall(method,
                    url + "?ucr=" + Bestandsdaten.getInstance(activity).activeUCR, body, true);
            // A null response or a missing status code is treated as no connection.
            if (resp == null || resp.second == null) return Status.CONNECT_ERROR;
            // A 200 whose JSON lacks "success": true is OTHER_FAILURE; a 200 with a body that is
            // not JSON throws and becomes CRASH.
            if (resp.second != 200 || !new JSONObject(resp.first).optBoolean("success", false)) return Status.OTHER_FAILURE;
            Intent pull = sh.pull();
            // The pulled data is broadcast only if the pull reports success; a failed pull still
            // returns SUCCESS, since the write already went through.
            if (pull != null && pull.getBooleanExtra("success", false)) activity.sendBroadcast(pull);
            return Status.SUCCESS;
        } catch (Exception e) {
            Logger.log("RestService", Log.ERROR, "send " + e, e);
            return Status.CRASH;
        }
    }
}
