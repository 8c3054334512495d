/*
 * Splits a server JSON payload of monitors into local monitors and other monitors, keeping the
 * server's order. The "sorting" array lists keys into the "items" object. Each referenced item
 * goes to localmonitors when its "type" is 1, 2 or 3, and to webMonitors otherwise. A bad single
 * entry is logged and skipped, while a missing "sorting" or "items" leaves both arrays empty. The
 * three-argument constructor also copies the name and number monitors from a previous instance
 * when the monitor at the same index has the same id.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Localmonitorobject {

    /**
     * Passed on to every monitor built from this payload.
     */
    public final int ucr;

    // monitors of type 1, 2 or 3 are local monitors, all others are web monitors
    public Localmonitor[] localmonitors;
    public AbstractMonitor[] webMonitors;

    /**
     * tempMonitor is the previous instance; its localmonitors array is read below, so it must be
     * non-null.
     */
    public Localmonitorobject(JSONObject jsonObject, int ucr, Localmonitorobject tempMonitor){
        this.ucr = ucr;
        try {
            final JSONArray sorting = jsonObject.getJSONArray("sorting");
            final JSONObject items = jsonObject.getJSONObject("items");

            final ArrayList<JSONObject> lmo = new ArrayList<>();
            final ArrayList<JSONObject> webmonitors = new ArrayList<>();

            // Example: sorting ["b", "a"], with item b of type 2 and item a of type 5, gives
            // localmonitors [b] and webMonitors [a].
            for (int i = 0; i < sorting.length(); i++){
                try {
                    // A sorting key with no matching item, or an item without an integer "type",
                    // throws here, and only that entry is dropped.
                    JSONObject monitor = items.getJSONObject(sorting.getString(i));
                    int type = monitor.getInt("type");
                    if(type == 1 || type == 2 || type == 3){
                        lmo.add(monitor);
                        continue;
                    }
                    webmonitors.add(monitor);
                } catch (JSONException e) {
                    Logger.log("Localmonitorobject", Log.ERROR, "inner localmonitor: " + e);
                }
            }
            Log.i("Localmonitorobject", "localmonitor: " + lmo.size());
            localmonitors = new Localmonitor[lmo.size()];
            for (int i = 0; i < lmo.size(); i++){
                JSONObject var = lmo.get(i);
                localmonitors[i] = new Localmonitor(ucr, var);
                // Matching is by position first and then confirmed by id. If monitors were
                // reordered or inserted, the ids at that index differ and nothing is carried over.
                if(tempMonitor.localmonitors.length > i){
                    final Localmonitor tempData = tempMonitor.localmonitors[i];
                    if(tempData != null && localmonitors[i] != null && tempData.id == localmonitors[i].id){
                        // same monitor as before: keep its name and number monitors
                        localmonitors[i].nameMonitor = tempData.nameMonitor;
                        localmonitors[i].numberMonitor = tempData.numberMonitor;
                    }else{
                        // This only logs, so the new monitor keeps null name and number monitors.
                        Logger.log("Localmonitorobject", Log.ERROR, tempData == null ? "tempMonitor null" : localmonitors[i] == null ? " localmonitors[i] null " : tempData.id + " monitor ids not equal " + localmonitors[i].id);
                    }
                }
            }

            webMonitors = new AbstractMonitor[webmonitors.size()];
            for(int i = 0; i < webmonitors.size(); i++){
                final JSONObject var = webmonitors.get(i);
                webMonitors[i] = new AbstractMonitor(ucr, var);
            }
        } catch (JSONException e) {
            Logger.log("Localmonitorobject", Log.ERROR, "json: " + e);
            Sentry.captureException(e);
            // Both arrays become empty rather than null, so callers can iterate them without null
            // checks.
            localmonitors = new Localmonitor[0];
            webMonitors = new AbstractMonitor[0];
        }
    }

    /**
     * Performs the same split as the other constructor, but carries nothing over from an earlier
     * instance.
     */
    public Localmonitorobject(int ucr, JSONObject jsonObject){
        this.ucr = ucr;
        try {
            final JSONArray sorting = jsonObject.getJSONArray("sorting");
            final JSONObject items = jsonObject.getJSONObject("items");

            final ArrayList<JSONObject> lmo = new ArrayList<>();
            final ArrayList<JSONObject> webmonitors = new ArrayList<>();

            for (int i = 0; i < sorting.length(); i++){
                try {
                    JSONObject monitor = items.getJSONObject(sorting.getString(i));
                    int type = monitor.getInt("type");
                    if(type == 1 || type == 2 || type == 3){
                        lmo.add(monitor);
                        continue;
                    }
                    webmonitors.add(monitor);
                } catch (JSONException e) {
                    Logger.log("Localmonitorobject", Log.ERROR, "inner localmonitor: " + e);
                }
            }
            Log.i("Localmonitorobject", "localmonitor: " + lmo.size());

            localmonitors = new Localmonitor[lmo.size()];
            for (int i = 0; i < lmo.size(); i++){
                JSONObject var = lmo.get(i);
                localmonitors[i] = new Localmonitor(ucr, var);
            }

            webMonitors = new AbstractMonitor[webmonitors.size()];
            for(int i = 0; i < webmonitors.size(); i++){
                final JSONObject var = webmonitors.get(i);
                webMonitors[i] = new AbstractMonitor(ucr, var);
            }
        } catch (JSONException e) {
            Logger.log("Localmonitorobject", Log.ERROR, "json: " + e);
            Sentry.captureException(e);
            localmonitors = new Localmonitor[0];
            webMonitors = new AbstractMonitor[0];
        }
    }

    /**
     * Searches only localmonitors, not webMonitors, and returns null for an unknown id. A monitor
     * built from a null object has id -1, so a lookup for -1 can return it.
     */
    public Localmonitor getLocalmonitor(int id){
        for (Localmonitor localmonitor : localmonitors){
            if(localmonitor.id == id){
                return localmonitor;
            }
        }
        return null;
    }
}
