/*
 * Turns one JSON status record into final fields, tagged with the ucr and position given by the
 * caller. Each element of "status_changes" becomes a StatusHistory with a Date and an active flag.
 * The keys status_id, status_set_date, status_reset_id and ts are required and throw
 * JSONException. A bad change list falls back to an empty array, and a missing status_reset_date
 * falls back to 0.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eine Statusmeldung in einer UCR je Einsatzmittel
 */
public class Statusobject {
    public final int status_id;
    /**
     * Same unit as each change's "ts", since the two are compared directly to mark the active
     * entry.
     */
    public final long status_set_date;
    public final StatusHistory[] statusChanges;
    public final int status_reset_id;
    public final long status_reset_date;
    public final String note;
    public final int vehicle;
    public final int ucr;
    public final int position;

    public Statusobject(JSONObject statusObject, int ucr, int position) throws JSONException {
        Logger.log("models.Statusobject", Log.DEBUG, statusObject.toString());
        this.status_id = statusObject.getInt("status_id");
        this.status_set_date = statusObject.getLong("status_set_date");
        this.ucr = ucr;
        this.position = position;
        StatusHistory[] changesArray;
        try {
            JSONArray changes = statusObject.getJSONArray("status_changes");
            ArrayList<StatusHistory> allChanges = new ArrayList<>(changes.length() + 4);
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.getJSONObject(i);
                int event = change.getInt("event");
                int setStatus = change.optInt("status", 0);
                // ts is treated as seconds and multiplied by 1000 for Date, so ts 60 gives 60000
                // ms after the epoch.
                long eventDate = change.getInt("ts");
                int type = change.getInt("type");
                // Only exact equality counts: with status_set_date 100, the change with ts 100 is
                // active and one with ts 99 is not.
                boolean isActiv = (this.status_set_date == eventDate);
                String note = change.optString("note");
                int vehicle = change.optInt("vehicle");
                StatusHistory newHist = new StatusHistory();
                newHist.timestamp = new Date(eventDate * 1000);
                newHist.statusID = setStatus;
                newHist.type = type;
                newHist.active = isActiv;
                newHist.note = note;
                newHist.vehicle = vehicle;
                allChanges.add(newHist);
            }
            changesArray = allChanges.toArray(new StatusHistory[allChanges.size()]);
        } catch (JSONException e) {
            Sentry.captureException(e);
            changesArray = new StatusHistory[0];
        }
        this.statusChanges = changesArray;
        this.status_reset_id = statusObject.getInt("status_reset_id");
        long sresd;
        try {
            sresd = statusObject.getLong("status_reset_date");
        } catch (JSONException e) {
            sresd = 0;
        }
        this.status_reset_date = sresd;
        int reported = statusObject.getInt("ts");
        this.note = statusObject.optString("note");
        this.vehicle = statusObject.optInt("vehicle");


    }

}
