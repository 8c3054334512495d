/*
 * Builds a central, non-dashboard monitor from its JSON object, taking its id and name. A null
 * object sets id to -1 as a marker. A JSON error keeps the fields read so far and reports the
 * exception to Sentry instead of throwing.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import org.json.JSONException;
import org.json.JSONObject;

public class CentralMonitor extends AbstractMonitor {

    public CentralMonitor(int ucr, JSONObject centralMonitorObject) {
        super();
        this.isCentral = true;
        this.isDashboard = false;

        try {
            this.ucr = ucr;
            if (centralMonitorObject == null) {
                Logger.log("Centralmonitor", Log.ERROR, " jsonobject null " + ucr);
                this.id = -1;
                return;
            }
            this.id = centralMonitorObject.getInt("id");
            this.name = centralMonitorObject.getString("name");

        } catch (JSONException e) {
            Logger.log("Centralmonitor", Log.ERROR, "json exception " + centralMonitorObject + " e: " + e);
            Sentry.captureException(e);
        }
    }

}
