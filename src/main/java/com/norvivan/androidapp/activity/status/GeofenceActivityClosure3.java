/*
 * Background thread that sends one service request for the geofence whose id it was built with,
 * then reports the outcome on the activity's UI thread. On status 200 or 204 it calls
 * handler.pull() and posts the success runnable; on any other status it posts the failure
 * runnable. An exception is only logged, so no UI callback runs.
 */
package com.norvivan.androidapp.activity.status;

import android.util.Pair;


import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.ArrayList;

class GeofenceActivityClosure3 extends Thread {
    public final int id;
    public final GeofenceActivity activity;

    public GeofenceActivityClosure3(GeofenceActivity geofenceActivity, int i) {
        this.id = i;
        this.activity = geofenceActivity;
    }

    public final void run() {
        final GeofenceActivity geofenceActivity = this.activity;
        try {
            ServiceHandler handler = new ServiceHandler(geofenceActivity.getApplicationContext());
            ArrayList arrayList = new ArrayList();
            Pair makeServiceCallWithParams = handler.makeServiceCallWithParams(4, "https://app.alarm-service.example/api/v2/user-cluster-relation-geofences/" + this.id, arrayList);
            // The second element of the returned pair is read as the HTTP status, and both 200 and
            // 204 count as success.
            if (((Integer) makeServiceCallWithParams.second).intValue() == 200 || ((Integer) makeServiceCallWithParams.second).intValue() == 204) {
                handler.pull();
                geofenceActivity.runOnUiThread(new GeofenceActivityRunnable(this, 0));
                return;
            }
            geofenceActivity.runOnUiThread(new GeofenceActivityRunnable(this, 1));
        } catch (Exception e) {
            Logger.log("GeofenceActivity", 6, "DELETE Exception in Worker thread: " + e, e);
        }
    }
}
