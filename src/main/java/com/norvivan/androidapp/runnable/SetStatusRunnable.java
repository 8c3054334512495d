/*
 * Posts a status change to the set-status endpoint. On success it stores the server's reply in
 * Bestandsdaten before it notifies the MainActivity listener, always with 1 as the second
 * argument. The constructor keeps the options, and run turns them into {"Status":{...}}, adding
 * each optional key only when its value is set. callServer retries with growing sleeps while no
 * reply arrives and gives up with 404 after six attempts.
 */
package com.norvivan.androidapp.runnable;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SetStatusRunnable implements Runnable {

    public final MainActivity listener;
    public final Context mContext;
    public final int id;
    public String note;
    public final int resetTo;
    public final Calendar setDate;
    public final boolean skipStatusplan;
    public final boolean skipGeofence;
    public final int vehicleId;
    public final int ucr = -99;

    public SetStatusRunnable(MainActivity listener, int id, int vehicleId, boolean skipStatusplan,
                             Calendar setDate, boolean skipGeofence, int resetTo, MainActivity context, String note) {
        Logger.log("SetStatusRunnable", Log.DEBUG,"new ");
        this.listener = listener;
        mContext = context.getApplicationContext();
        this.skipStatusplan = skipStatusplan;
        this.setDate = setDate;
        this.id = id;
        this.resetTo = resetTo;
        // The note field stays null unless a non-empty string is passed, so a null note and an
        // empty note both leave the note key out.
        if(note != null && !note.isEmpty())
            this.note = note;
        this.skipGeofence = skipGeofence;
        this.vehicleId = vehicleId;
    }

    @Override
    public final void run() {
        Logger.log("SetStatusRunnable", Log.DEBUG,"run ");
        final String TAG_STATUS = "Status";  // Objektname
        final String TAG_ID = "id";  // ResponsID
        final String TAG_RESET_DATE = "reset_date";  // Zeitpunkt des Reset
        final String TAG_RESET_TO = "reset_to";  // Zurücksetzen auf
        final String TAG_NOTE = "note";  // Statusbemerkung
        final String TAG_SKIP_STATUSPLAN = "status_skip_statusplan";
        final String TAG_SKIP_GEOFENCE = "status_skip_geofence";
        final String TAG_VEHICLE = "vehicle";

        JSONObject statusData = new JSONObject();
        JSONObject statusDataParent = new JSONObject();

        try {
            // BODY
            statusData.put(TAG_ID, id);
            // The reset time is sent as whole Unix seconds, because integer division drops the
            // milliseconds, so 90500 ms becomes 90.
            if (setDate != null) {
                // Zeitpunkt
                long dateTime = setDate.getTimeInMillis() / 1000L;
                statusData.put(TAG_RESET_DATE, dateTime);
            }

            // reset_to is sent only for positive values, and 0 or a negative value omits it.
            if (resetTo > 0) {
                statusData.put(TAG_RESET_TO, resetTo);
            }

            if(note != null) {
                statusData.put(TAG_NOTE, note);
            }

            // vehicle is sent only for a positive vehicleId, and 0 or negative omits it.
            if(vehicleId > 0) {
                statusData.put(TAG_VEHICLE, vehicleId);
            }

            // Both skip flags are sent as 1 when true and are left out entirely when false, never
            // sent as 0.
            if (skipStatusplan) {
                // statusplan ignorieren
                statusData.put(TAG_SKIP_STATUSPLAN, 1);
            }

            if (skipGeofence) {
                // geofence ignorieren
                statusData.put(TAG_SKIP_GEOFENCE, 1);
            }

            // Every status key is nested under "Status", so the posted body looks like
            // {"Status":{"id":3,"vehicle":12}}.
            statusDataParent.put(TAG_STATUS, statusData);

            Logger.log("SetStatusRunnable", Log.DEBUG,statusDataParent.toString());

            callServer(0, statusDataParent);
        } catch (JSONException e) {
            Logger.log("SetStatusRunnable", Log.ERROR,e.toString());
            // A failure while building the body reports 400 and makes no request.
            listener.onServerResponse("", 1, 400);
        }
    }

    public final void callServer(int num, JSONObject jsonObject) {
        // The attempt number goes to the log, and the log notes when no context is present.
        Logger.log("SetStatusRunnable", Log.DEBUG,"callServer " + num + (mContext == null ? " context null" : ""));
        Pair<String, Integer> logindata;
        final ServiceHandler sh = new ServiceHandler(mContext);
        if(ucr != -99) {
            logindata = sh.makeServicePostCall(ucr, "https://app.alerting-portal.example/api/v2/statusgeber/set-status", jsonObject);
        } else {
            logindata = sh.makeServicePostCall("https://app.alerting-portal.example/api/v2/statusgeber/set-status", jsonObject);
        }

        if (logindata != null) {
            // Daten empfangen
            if (logindata.second == 200) {
                try {
                    final JSONObject json = new JSONObject(logindata.first);
                    if (json.getBoolean("success")) {
                        // The reply is saved through setStatusdata before the listener is called,
                        // so the listener already sees the updated data. It is saved only when
                        // success is true.
                        final Bestandsdaten bestandsdaten = Bestandsdaten.getMiniInstance(mContext);
                        bestandsdaten.setStatusdata(logindata.first);

                        listener.onServerResponse(logindata.first, 1, 200);
                    } else {
                        // success false still forwards the body, but with 400 and without storing
                        // it.
                        listener.onServerResponse(logindata.first, 1, 400);
                    }
                } catch (JSONException e) {
                    Logger.log("SetStatusRunnable", Log.ERROR,"find success: " + e);
                    listener.onServerResponse(logindata.first, 1, 400);
                }
            } else {
                // Fehler (404, 401, ...)
                listener.onServerResponse("", 1, logindata.second);
            }
        } else {
            // Fehler bei Verbindung
            if (num > 4) {
                // Reaching num 5 without any reply ends the retries with 404.
                listener.onServerResponse("", 1, 404);
                return;
            }

            try {
                // The pauses before retries 1 to 5 are 1, 21, 41, 61 and 81 s, so a dead
                // connection holds this thread for roughly 205 s plus the time of each request.
                Thread.sleep(20000 * num + 1000);
            } catch (InterruptedException e) {
                // An interrupted sleep is logged, and the retry still happens.
                Logger.log("SetStatusRunnable", Log.ERROR,e.toString());
            }
            callServer(num + 1, jsonObject);
        }
    }
}
