/*
 * Builds an ordered array of CentralMonitor from a JSON object that holds a "sorting" array of
 * keys and an "items" object keyed by them. Both constructors parse the same way; the first also
 * takes an int it never reads and logs the item count. When sorting or items is missing,
 * centralMonitors is set to an empty array rather than left null.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralMonitorObject {
    public final CentralMonitor[] centralMonitors;
    public final int ucr;

    public CentralMonitorObject(JSONObject eventsF, int ucr, int ignored) {
        this.ucr = ucr;


        CentralMonitor[] tmp;

        try {
            JSONArray sorting = eventsF.getJSONArray("sorting");
            JSONObject itemsFromApi = eventsF.getJSONObject("items");
            ArrayList<JSONObject> items = new ArrayList<>();

            String key = "";
            // Order follows sorting, and a key absent from items is logged and skipped, so sorting
            // ["3","5"] with only item "3" yields one monitor.
            for (int i = 0; i < sorting.length(); i++) {
                try {
                    key = sorting.getString(i);
                    JSONObject item = itemsFromApi.getJSONObject(key);
                    items.add(item);
                } catch (JSONException e) {
                    Logger.log("centralmonitorobject", Log.ERROR, "inner centralmonitor: " + e);
                }
            }

            Log.i("centralmonitorobject", "centralmonitor: " + items.size());
            // The array is sized after filtering, so it has no null slots.
            tmp = new CentralMonitor[items.size()];

            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.get(i);
                tmp[i] = new CentralMonitor(ucr, item);
                Log.i("centralmonitorobject", i + " cm " + tmp[i].id + " " + tmp[i].name);
            }
        } catch (JSONException e) {
            Logger.log("centralmonitorobject", Log.ERROR, "json: " + e);
            Sentry.captureException(e);
            tmp = new CentralMonitor[0];
        }

        this.centralMonitors = tmp;
    }

    public CentralMonitorObject(int ucr, JSONObject json) {
        this.ucr = ucr;

        CentralMonitor[] tmp;

        try {
            // A JSON error here, outside the per-key loop, discards all items and leaves an empty
            // array.
            JSONArray sorting = json.getJSONArray("sorting");
            JSONObject itemsFromApi = json.getJSONObject("items");
            ArrayList<JSONObject> items = new ArrayList<>();

            String key = "";
            for (int i = 0; i < sorting.length(); i++) {
                try {
                    key = sorting.getString(i);
                    JSONObject item = itemsFromApi.getJSONObject(key);
                    items.add(item);
                } catch (JSONException e) {
                    Logger.log("centralmonitorobject", Log.ERROR, "inner centralmonitor: " + e);
                }
            }

            tmp = new CentralMonitor[items.size()];

            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.get(i);
                tmp[i] = new CentralMonitor(ucr, item);
                Log.i("centralmonitorobject", i + " cm " + tmp[i].id + " " + tmp[i].name);
            }
        } catch (JSONException e) {
            Logger.log("centralmonitorobject", Log.ERROR, "json: " + e);
            Sentry.captureException(e);
            tmp = new CentralMonitor[0];
        }

        this.centralMonitors = tmp;
    }
}
