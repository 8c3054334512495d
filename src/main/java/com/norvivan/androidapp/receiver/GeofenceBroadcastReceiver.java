/*
 * Receives geofence transition broadcasts from Play services. For each enter or exit it appends a
 * millisecond timestamp to a JSON array stored under geofence_log in the DIVERA_LOCALSETTINGS
 * preferences. Whenever an event can be read, it then forwards the same intent to
 * GeoFenceTransistionsIntentService. When no event can be read, it appends an error entry through
 * putLogMsg instead. Both writers read the whole array, append one entry and write it back, so the
 * entries stay in arrival order.
 */
package com.norvivan.androidapp.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.login.LoginActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.GeoFenceTransistionsIntentService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONArray;

public class GeofenceBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.log("GeofenceReceiver", Log.DEBUG, "Received");
        // Logs the raw error code and transition extras; the negative defaults appear only when an
        // extra is absent.
        Log.i("GeofenceReceiver", intent.getIntExtra("gms_error_code", -42) + " " + intent.getIntExtra("com.google.android.location.intent.extra.transition", -32));
        //Geofence stuff

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if(geofencingEvent!=null)
        {
            int transition = geofencingEvent.getGeofenceTransition();
            Log.i("GeofenceReceiver","geo: " + transition);
            // Other transitions, such as dwell, are only logged, but the intent is still forwarded
            // to the service below.
            if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT)
            {
                Logger.log("GeofenceReceiver", Log.ERROR, "event neither enter or exit!");
            }
            else
            {
                //generate locallog
                try
                {
                    // Runs before the read so that any migration of the stored log is done before
                    // this receiver appends to it.
                    LoginActivity.migrateGeofenceLogsIfNeeded(context);
                    SharedPreferences sp = context.getSharedPreferences("DIVERA_LOCALSETTINGS", 0);

                    // A stored value that is not valid JSON throws and is caught below, so nothing
                    // is written for that event.
                    JSONArray array = new JSONArray(sp.getString("geofence_log", "[]"));
                    array.put(String.valueOf(System.currentTimeMillis()));
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("geofence_log", array.toString());
                    editor.apply();
                }
                catch (Exception e)
                {
                    Logger.log("GeofenceReceiver", Log.ERROR, "sp log e: " + e, e);
                }
            }

            // Redirects the original intent, with its geofence extras, to the service; the second
            // parse only logs whether the event can still be read from it.
            intent.setComponent(new ComponentName(context, GeoFenceTransistionsIntentService.class));
            final GeofencingEvent geofencingEvent2 = GeofencingEvent.fromIntent(intent);
            if (geofencingEvent2 != null)
                Log.i("GeofenceReceiver", "geo2: " + geofencingEvent2.getGeofenceTransition());

            // From Android O on, a service started from the background must use
            // startForegroundService, and that service has to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        }
        else
        {
            Logger.log("GeofenceReceiver", Log.ERROR, "geofencingEvent null");

            putLogMsg(context, R.string.geofence_log_no_event);
        }
    }

    /**
     * Appends the string resource's text prefixed with "E: ", which sets error entries apart from
     * the bare timestamp entries; any failure is only logged.
     */
    public static void putLogMsg(Context context, int resId)
    {
        try
        {
            SharedPreferences sp = context.getSharedPreferences("DIVERA_LOCALSETTINGS", 0);

            JSONArray array = new JSONArray(sp.getString("geofence_log", "[]"));
            array.put("E: " + context.getString(resId));
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("geofence_log", array.toString());
            editor.apply();
        }
        catch (Exception e)
        {
            Logger.log("GeofenceReceiver", Log.ERROR, "putLogMsg " + e, e);
        }
    }
}
