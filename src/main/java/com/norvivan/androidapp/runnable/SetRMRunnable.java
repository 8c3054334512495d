/*
 * Sends a confirmation for an alarm. run builds {"Status":{"id":statusid,"note":note}} and passes
 * its serialized text to callServer, together with a confirm URL that carries the alarm id.
 * callServer sends it through ServiceHandler.makeServiceCall and reports back, always with 3 as
 * the second argument. When no reply comes at all, it retries up to five more times with growing
 * pauses.
 */
package com.norvivan.androidapp.runnable;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.OnServerResponse;
import com.norvivan.androidapp.service.ServiceHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRMRunnable implements Runnable {

    public final OnServerResponse listener;
    public final Context mContext;
    public final int alarmid;
    public final int statusid;
    public final String note;
    public final int ucr;

    public SetRMRunnable(OnServerResponse listener, int ucr, int alarmid, int statusid, String note, Context context) {
        this.ucr = ucr;
        this.listener = listener;
        this.alarmid = alarmid;
        this.statusid = statusid;
        this.note = note;
        mContext = context.getApplicationContext();
    }

    @Override
    public final void run() {
        // Rückmeldung zum Alarm senden
        Logger.log("SetRMRunnable", Log.DEBUG,"run ");
        final String TAG_STATUS = "Status";  // Objektname
        final String TAG_ID = "id";  // ResponsID
        final String TAG_NOTE = "note";  // Statusbemerkung

        JSONObject statusData = new JSONObject();
        JSONObject statusDataParent = new JSONObject();

        try {
            // BODY
            statusData.put(TAG_ID, statusid);
            // A null note leaves the note key out, while an empty string is still sent.
            if(note != null)
                statusData.put(TAG_NOTE, note);

            statusDataParent.put(TAG_STATUS, statusData);
            Logger.log("SetRMRunnable", Log.DEBUG,statusDataParent.toString());
            Bestandsdaten bestandsdaten = Bestandsdaten.getMiniInstance(mContext);
            // With multipleUCR set, ucr is added as a query parameter, so ucr 7 and alarmid 42
            // give confirm?ucr=7&id=42. Otherwise only id=42 is sent and the ucr field goes
            // unused.
            if(bestandsdaten.multipleUCR) {
                callServer( "https://app.alerting-portal.example/api/v2/alarms/confirm?ucr=" + ucr + "&id=" + alarmid, 0, statusDataParent.toString());
            } else {
                callServer("https://app.alerting-portal.example/api/v2/alarms/confirm?id=" + alarmid, 0, statusDataParent.toString());
            }
        } catch (JSONException e) {
            Logger.log("SetRMRunnable", Log.ERROR,e.toString());
            // A failure while building the body reports 400 without contacting the server.
            listener.onServerResponse("", 3, 400);
        }
    }

    public final void callServer(String url, int num, String data) {
        Logger.log("SetRMRunnable", Log.DEBUG,"callServer " + num);
        final ServiceHandler sh = new ServiceHandler(mContext);
        // The body arrives already serialized, so every retry sends exactly the same text to the
        // same url.
        final Pair<String, Integer> logindata = sh.makeServiceCall(2, url, data, true);

        if (logindata != null) {
            // Daten empfangen
            if (logindata.second == 200) {
                try {
                    final JSONObject json = new JSONObject(logindata.first);
                    // A 200 reply counts only if its JSON has success true, and success false, a
                    // missing key or a non-JSON body are all reported as 400.
                    if (json.getBoolean("success")) {
                        listener.onServerResponse(logindata.first, 3, 200);
                    } else {
                        listener.onServerResponse(logindata.first, 3, 400);
                    }
                } catch (JSONException e) {
                    Logger.log("SetRMRunnable", Log.ERROR,"find success: " + e);
                    listener.onServerResponse(logindata.first, 3, 400);
                }
            } else {
                // Fehler (404, 401, ...)
                listener.onServerResponse("", 3, logindata.second);
            }
        } else {
            // Fehler bei Verbindung
            if (num > 4) {
                // The sixth attempt without any reply (num 5) ends the retries and reports 404
                // with an empty body.
                listener.onServerResponse("", 3, 404);
                return;
            }

            try {
                // This is int arithmetic, which is fine here because num is at most 4 and the
                // largest pause is 81000 ms, far below the int limit.
                Thread.sleep(20000 * num + 1000);
            } catch (InterruptedException e) {
                // After an interrupt the method logs and still retries.
                Logger.log("SetRMRunnable", Log.ERROR,e.toString());
            }
            callServer(url, num + 1, data);
        }
    }
}
