/*
 * Parses one planned status entry from JSON: its time span, the statuses to show during and after
 * it, and its repeat settings. Most keys are read with throwing getters, so a missing one aborts
 * the constructor with a JSONException.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statusitem
{
    public int id;
    public Status during_status_id;
    public Status after_status_id;
    public long beginTS, endTS;
    public String title;
    public boolean fullday, prio, repeat, repeat_until_bool, status_skip_geofence;
    public int repeat_type, repeat_frequency, repeat_monthly_day, repeat_untilTS, status_plan_category_id, during_status_vehicle;
    public int[] repeat_weekly_days;
    public String during_status_note;


    public Statusitem(JSONObject statusitem) throws JSONException
    {
        // A null object is logged and leaves every field at its default instead of throwing.
        if (statusitem == null)
        {
            Logger.log("Statusitem", Log.ERROR, "JSONOBJECT NULL!");
            return;
        }

        id = statusitem.getInt("id");
        title = statusitem.getString("title");
        beginTS = statusitem.getLong("beginTS");
        endTS = statusitem.getLong("endTS");
        fullday = statusitem.getBoolean("fullday");

        // Status ids are resolved through the shared Bestandsdaten.ourInstance. It must be set
        // before any Statusitem is built, or this line throws NullPointerException.
        during_status_id = Bestandsdaten.ourInstance.getStatusWithID(statusitem.getInt("during_status_id"));
        after_status_id = Bestandsdaten.ourInstance.getStatusWithID(statusitem.getInt("after_status_id"));


        prio = statusitem.getBoolean("prio");
        repeat = statusitem.getBoolean("repeat");
        repeat_type = statusitem.getInt("repeat_type");
        repeat_frequency = statusitem.getInt("repeat_frequency");

        try
        {
            // A missing or malformed weekday list is reported and becomes an empty array, rather
            // than failing the whole item.
            JSONArray tmp = statusitem.getJSONArray("repeat_weekly_days");
            repeat_weekly_days = new int[tmp.length()];
            for (int i = 0; i < tmp.length(); i++)
            {
                repeat_weekly_days[i] = tmp.getInt(i);
            }

        } catch (JSONException e)
        {
            Sentry.captureException(e);
            repeat_weekly_days = new int[0];
        }

        repeat_monthly_day = statusitem.getInt("repeat_monthly_day");
        repeat_until_bool = statusitem.getBoolean("repeat_until_bool");
        // This is the only optional scalar key: without it, the end of repetition is 0.
        repeat_untilTS = statusitem.optInt("repeat_untilTS", 0);
        status_plan_category_id = statusitem.getInt("status_plan_category_id");
        // This value is read only so that a missing or non-boolean public entry aborts parsing.
        statusitem.getBoolean("public");
        during_status_vehicle = statusitem.getInt("during_status_vehicle");
        during_status_note = statusitem.getString("during_status_note");

        status_skip_geofence = statusitem.getBoolean("status_skip_geofence");
    }
}
