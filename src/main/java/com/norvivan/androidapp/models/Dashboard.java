/*
 * Parses a dashboard list response into Dashboard monitors and stores them on Bestandsdaten.
 * jsonToObject reads ucr and the timestamp, then walks the sorting array and looks each id up in
 * the items object, so the list keeps the sorting order. Each Dashboard is marked as a dashboard
 * and not central.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends AbstractMonitor {
    public int dashboardAmount;

    /**
     * A missing id becomes -1 and a missing name "N/A Name"; config_id is set only when a config
     * object is present.
     */
    public Dashboard(int ucr, JSONObject params) {
        this.isCentral=false;
        this.isDashboard = true;
        this.id = params.optInt("id", -1);
        this.ucr = ucr;
        this.name = params.optString("name", "N/A Name");
        JSONObject config = params.optJSONObject("config");
        if (config != null) {
            this.config_id = config.optString("id");
        }
    }

    public static void jsonToObject(Bestandsdaten problems, JSONObject response) {

        ArrayList<Dashboard> dashboardList = new ArrayList<>();

        try {
            if (response.optBoolean("success")) {
                int ucr = response.getInt("ucr");
                // The timestamp is stored before data is parsed, so it is updated even if a later
                // required key is missing and the dashboards are not replaced.
                problems.dashboard_ts = response.getLong("ts");
                JSONObject data = response.getJSONObject("data");
                JSONArray sorting = data.getJSONArray("sorting");
                if (sorting.length() > 0) {
                    JSONObject items = data.getJSONObject("items");
                    for (int dashboard = 0; dashboard < sorting.length(); dashboard++) {
                        // A failing entry is logged, sent to Sentry and skipped, while the other
                        // dashboards are still added.
                        try {
                            // optInt yields 0 for a non-integer entry, which then looks up the key
                            // "0".
                            JSONObject item = items.getJSONObject(String.valueOf(sorting.optInt(dashboard)));
                            dashboardList.add(new Dashboard(ucr,item));
                        } catch (Exception e) {
                            Logger.log("Dashboard",Log.ERROR, "jsonToObject error: " + dashboard + " e: " + e);
                            Sentry.captureException(e);
                        }
                    }
                }
                // Replaces the list even when sorting is empty, leaving an empty list.
                problems.dashboards = dashboardList;
            } else {
                Logger.log("Dashboard",Log.ERROR, "jsonToObject no success "+response);
            }
        } catch (JSONException e) {
            Logger.log("Dashboard",Log.ERROR, "jstonToObject " + e, e);
        }

    }

    public Dashboard() {}
}
