/*
 * Parses one geofence from JSON into mostly final fields. id, title, address, lat, lng, radius and
 * the hidden, alarm_skip and statusplan_skip flags are required, and a missing one throws
 * JSONException. The status ids, reset times, reset targets and cluster geofence id default to 0,
 * while editable and deactivatable default to true. address, lat and lng stay mutable after
 * construction.
 */
package com.norvivan.androidapp.models;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFence {
    final public int id;
    final public String text;
    public String address;
    public double lat;
    public double lng;
    final public int radius;
    final public int entryStatusID;
    final public int entryStatusTime;
    final public int exitStatusID;
    final public int exitStatusTime;
    final public boolean hidden;
    final public boolean skipAlarm;
    final public boolean skipStatusplan;
    final public int entryStatusTo;
    final public int exitStatusTo;
    final public int clusterGeofenceId;
    final public boolean editable;
    final public boolean deactivatable;


    public GeoFence(JSONObject jsonobj) throws JSONException {
        id = jsonobj.getInt("id");
        text = jsonobj.getString("title");
        address = jsonobj.getString("address");
        lat = jsonobj.getDouble("lat");
        lng = jsonobj.getDouble("lng");
        radius = jsonobj.getInt("radius");
        // optInt gives 0 when the key is absent or not numeric, so 0 stands for no status here.
        entryStatusID = jsonobj.optInt("entry_status_id");
        entryStatusTime = jsonobj.optInt("entry_reset_time");
        exitStatusID = jsonobj.optInt("exit_status_id");
        exitStatusTime = jsonobj.optInt("exit_reset_time");

        hidden = jsonobj.getBoolean("hidden");
        skipAlarm = jsonobj.getBoolean("alarm_skip");
        skipStatusplan = jsonobj.getBoolean("statusplan_skip");

        entryStatusTo= jsonobj.optInt("entry_reset_to");
        exitStatusTo= jsonobj.optInt("exit_reset_to");

        clusterGeofenceId = jsonobj.optInt("cluster_geofence_id");

        // Both flags are true unless the JSON sets them otherwise.
        editable = jsonobj.optBoolean("editable",true);
        deactivatable = jsonobj.optBoolean("deactivatable",true);
    }
}
