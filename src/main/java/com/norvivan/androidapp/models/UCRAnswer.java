/*
 * Parses answers nested by status id and then by user id: createAnswers builds one UCRAnswer per
 * status key, and each constructor collects its users with their "ts" and optional "note". JSON
 * errors go to Sentry instead of being thrown. For {"5":{"12":{"ts":100}}} the result is one
 * answer with statusID 5, users [12] and timestamps [100].
 */
package com.norvivan.androidapp.models;

import io.sentry.Sentry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beschreibung: Antwort auf Statusplan der UCR
 */
public class UCRAnswer {
    public final int statusID, amount;
    public int[] users;
    public long[] usertimestamps;
    public String[] notes;

    public UCRAnswer(int statusID, JSONObject ucranswors) {
        this.statusID = statusID;
        JSONArray userIDs = ucranswors.names();
        // names() is null for an empty object
        amount = userIDs == null ? 0 : userIDs.length();
        // With no users the three arrays stay null rather than empty, so check amount first.
        if (amount > 0) {
            this.users = new int[amount];
            this.usertimestamps = new long[amount];
            this.notes = new String[amount];
            for (int i = 0; i < amount; i++) {
                try {
                    // A failing entry keeps the default 0 timestamp and null note at that index.
                    this.users[i] = userIDs.getInt(i);
                    JSONObject usertsn = ucranswors.getJSONObject(users[i] + "");
                    this.usertimestamps[i] = usertsn.getLong("ts");
                    this.notes[i] = usertsn.optString("note");
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }
        }
    }

    public static UCRAnswer[] createAnswers(JSONObject ucranswors) {
        if (ucranswors == null) return new UCRAnswer[0];
        JSONArray statusIDs = ucranswors.names();
        UCRAnswer[] theallAnswers = null;
        if (statusIDs != null) {
            theallAnswers = new UCRAnswer[statusIDs.length()];
            for (int i = 0; i < statusIDs.length(); i++) {
                try {
                    int sid = statusIDs.getInt(i);
                    // A failing status key leaves a null slot in the returned array.
                    theallAnswers[i] = new UCRAnswer(sid, ucranswors.getJSONObject(sid + ""));
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }
            return theallAnswers;
        } else {
            return new UCRAnswer[0];
        }
    }

}
