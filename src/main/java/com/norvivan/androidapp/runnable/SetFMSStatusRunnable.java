/*
 * Builds a vehicle status message from the constructor values, posts it to the FMS endpoint and
 * reports the result to an OnServerResponse listener, always with 5 as the second argument. run
 * assembles the JSON and calls callServer at attempt 0. When no reply arrives, callServer retries
 * up to five more times with growing sleeps, like the other runnables in this package.
 */
package com.norvivan.androidapp.runnable;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.OnServerResponse;
import com.norvivan.androidapp.service.ServiceHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFMSStatusRunnable implements Runnable {

    public final OnServerResponse listener;
    public final Context mContext;

    public final int id;
    public final int vehicle_id;

    public final String meldung;

    public final double lat, lng;



    public SetFMSStatusRunnable(OnServerResponse listener, int id, int vehicle_id, String meldung, double lat, double lng, Context context) {
        Logger.log("SetFMSRunnable", Log.DEBUG,"new ");
        this.listener = listener;
        this.id = id;
        this.vehicle_id = vehicle_id;
        this.meldung = meldung;
        this.lat = lat;
        this.lng = lng;
        mContext = context.getApplicationContext();
    }

    @Override
    public final void run() {
        Logger.log("SetFMSRunnable", Log.DEBUG,"run ");
        JSONObject jsonObject = new JSONObject();
        try {
            // An id of -99 leaves status_id out of the body, and any other value is sent.
            if (id != -99)
                jsonObject.put("status_id", id);
            jsonObject.put("vehicle_id", vehicle_id);
            // The note is sent unless meldung equals "VehiclePositionService", in which case
            // status_note is left out.
            if (!meldung.equals("VehiclePositionService"))
                jsonObject.put("status_note", meldung);
            // Coordinates are sent only when both are nonzero, so lat 52.1 with lng 0 sends
            // neither of them.
            if (lat != 0 && lng != 0) {
                jsonObject.put("lat", lat);
                jsonObject.put("lng", lng);
            }
            Logger.log("SetFMSRunnable", Log.DEBUG,jsonObject.toString());
            // A JSONException while building the body, such as a NaN coordinate that org.json's
            // put rejects, skips the server call and reports 400.
            callServer(0, jsonObject);
        } catch (JSONException e) {
            Logger.log("SetFMSRunnable", Log.ERROR,e.toString());
            listener.onServerResponse("" ,5 ,400);
        }
    }


    public final void callServer(int num, JSONObject jsonObject) {
        final ServiceHandler sh = new ServiceHandler( mContext);
        final Pair<String, Integer> logindata = sh.makeServicePostCall("https://app.alerting-portal.example/api/fms", jsonObject);

        // Hauptskript informieren
        if (logindata != null) {
            // Only a 200 reply is parsed: success true gives 200, while success false, a missing
            // key or an unparsable body gives 400 together with the body.
            if (logindata.second == 200) {
                try {
                    JSONObject json = new JSONObject(logindata.first);
                    if (json.getBoolean("success")) {
                        listener.onServerResponse(logindata.first, 5, 200);
                    } else   {
                        listener.onServerResponse(logindata.first, 5, 400);
                    }
                } catch (JSONException e) {
                    Logger.log("SetFMSRunnable", Log.ERROR,"find success: " + e);
                    listener.onServerResponse(logindata.first, 5, 400);
                }
            } else {
                // Fehler (404, 401, ...)
                listener.onServerResponse("", 5, logindata.second);
            }
        } else {
            // Fehler bei Verbindung
            if (num > 4) {
                // On the sixth failed connection (num 5), the listener gets 404 with an empty
                // body.
                listener.onServerResponse("", 5, 404);
                return;
            }
            try {
                // The sleeps before retries 1 to 5 are 1, 21, 41, 61 and 81 s.
                Thread.sleep(20000L * num + 1000L);
            } catch (InterruptedException e) {
                // An interrupt is logged and does not stop the next attempt.
                Logger.log("SetFMSRunnable", Log.ERROR,e.toString());
            }
            callServer(num + 1, jsonObject);
        }
    }
}
