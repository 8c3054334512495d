/*
 * Builds an event from its JSON object. The parent's setup runs first, then the constructor reads
 * start and end times, reminder settings, response settings, participation lists and counts,
 * clusters and notes. Required keys are read with get methods, and a missing one throws
 * JSONException out of the constructor. The participation, cluster and note sections fall back to
 * empty arrays or counts of -1 instead. Times arrive in seconds and are multiplied by 1000 for
 * Date, e.g. 60 becomes 60000 ms.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import androidx.annotation.NonNull;

import com.norvivan.androidapp.helper.Logger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Eventitem extends ANEItem {
    final public Date start;
    final public Date end;
    public Note[] notes;
    public int[] yesIDs;
    public int[] noIDs;
    public int[] unsureIDs;
    public int yesCount;
    public int noCount;
    public int unsureCount;
    final public int showResultCount;
    final public int showResultNames;
    final public int responseType;
    final public boolean fullday;
    final public int participation;
    final public int days;
    final public boolean responseUntil;
    final public long tsResponse;
    final public String note;
    final public boolean customAnswers;

    final public boolean sendReminder;
    final public boolean reminderSendPush;
    final public boolean reminderSendEmail;
    final public int reminderNotificationFilter;
    final public Date reminderDate;

    public Eventitem(JSONObject jsonobj) throws JSONException {
        super();
        setup(jsonobj);
        Logger.log("Eventitem",Log.DEBUG, "reminderobj main: "+jsonobj);
        start = new Date(1000L * jsonobj.getLong("start"));
        end = new Date(1000L * jsonobj.getLong("end"));

        // user_cluster_relation is read only when notificationType is 4, with non-integer entries
        // stored as -1; every other type gets an empty array.
        if (this.notificationType == 4) {

            JSONArray userClusterIndex = jsonobj.getJSONArray("user_cluster_relation");
            userClusterRelation = new int[userClusterIndex.length()];
            for (int j = 0; j < userClusterIndex.length(); j++) {
                userClusterRelation[j] = userClusterIndex.optInt(j, -1);
            }

        } else {
            userClusterRelation = new int[]{};
        }

        sendReminder = jsonobj.optBoolean("send_reminder", false);
        // Without send_reminder, the reminder date is now, with push on, email off and filter 1.
        // With it, a missing ts gives Date(0) and a missing reminder object throws.
        if (sendReminder) {
            JSONObject reminderObj = jsonobj.getJSONObject("reminder");
            Logger.log("Eventitem",Log.DEBUG, "reminderObj "+reminderObj);
            reminderDate = new Date(1000L * reminderObj.optLong("ts", 0));
            reminderSendPush = reminderObj.optBoolean("send_push", false);
            reminderSendEmail = reminderObj.optBoolean("send_mail", false);
            reminderNotificationFilter = reminderObj.optInt("notification_filter", 1);
        } else {
            reminderDate = new Date();
            reminderSendPush = true;
            reminderSendEmail = false;
            reminderNotificationFilter = 1;
        }


        // These keys are required; any missing one throws and no item is built.
        address = jsonobj.getString("address");
        responseUntil = jsonobj.getBoolean("response_until");
        tsResponse = jsonobj.getLong("ts_response");
        fullday = jsonobj.getBoolean("fullday");
        days = jsonobj.getInt("days");
        participation = jsonobj.getInt("participation");

        Logger.log("Eventitem",Log.DEBUG," id "+id+" "+participation);

        showResultCount = jsonobj.getInt("show_result_count");
        showResultNames = jsonobj.getInt("show_result_names");

        responseType = jsonobj.getInt("response_type");

        // responseType 0 or below skips participation entirely and sets every count to -1. A value
        // of 1 reads yes (key "1") and no (key "3") only, and a value above 1 also reads unsure
        // (key "2").
        if (responseType > 0) {
            try {
                JSONObject participationlist = jsonobj.getJSONObject("participationlist");
                try {
                    // Each list is caught on its own, so one missing or malformed list becomes
                    // empty while the others are kept.
                    JSONArray yesIDsArray = participationlist.getJSONArray("1");
                    yesIDs = new int[yesIDsArray.length()];
                    for (int i = 0; i < yesIDsArray.length(); i++) {
                        yesIDs[i] = yesIDsArray.getInt(i);
                    }
                } catch (JSONException e) {
                    yesIDs = new int[]{};
                }
                if (responseType > 1) {
                    try {
                        JSONArray unsureIDsArray = participationlist.getJSONArray("2");
                        unsureIDs = new int[unsureIDsArray.length()];
                        for (int i = 0; i < unsureIDsArray.length(); i++) {
                            unsureIDs[i] = unsureIDsArray.getInt(i);
                        }
                    } catch (JSONException e) {
                        unsureIDs = new int[]{};
                    }
                } else {
                    unsureIDs = new int[]{};
                }
                try {
                    JSONArray noIDsArray = participationlist.getJSONArray("3");
                    noIDs = new int[noIDsArray.length()];
                    for (int i = 0; i < noIDsArray.length(); i++) {
                        noIDs[i] = noIDsArray.getInt(i);
                    }
                } catch (JSONException e) {
                    noIDs = new int[]{};
                }
            } catch (JSONException e) {
                // No participationlist at all leaves all three lists empty.
                yesIDs = new int[]{};
                noIDs = new int[]{};
                unsureIDs = new int[]{};
            }

            try {
                // Any missing count resets all three to -1, even ones already read: {"1":4}
                // without "3" ends with yesCount -1.
                JSONObject participationCount = jsonobj.getJSONObject("participationcount");
                yesCount = participationCount.getInt("1");
                if (responseType > 1) {
                    unsureCount = participationCount.getInt("2");
                } else {
                    unsureCount = -1;
                }
                noCount = participationCount.getInt("3");
            } catch (JSONException e) {
                yesCount = -1;
                unsureCount = -1;
                noCount = -1;
            }

        } else {
            yesIDs = new int[]{};
            noIDs = new int[]{};
            unsureIDs = new int[]{};
            yesCount = -1;
            unsureCount = -1;
            noCount = -1;
        }


        // A missing or malformed cluster array becomes empty, and a partly filled array is
        // dropped.
        if (jsonobj.has("cluster")) {
            try {
                JSONArray clusterIDsArray = jsonobj.getJSONArray("cluster");
                cluster = new int[clusterIDsArray.length()];
                for (int i = 0; i < clusterIDsArray.length(); i++) {
                    cluster[i] = clusterIDsArray.getInt(i);
                }
            } catch (JSONException ignored) {
                cluster = new int[]{};
            }
        } else {
            cluster = new int[]{};
        }

        // notes stays null when the key is absent, but becomes an empty array when it is present
        // and malformed.
        if (jsonobj.has("participationnotes")) {

            try {
                JSONArray notesArray = jsonobj.getJSONArray("participationnotes");
                notes = new Note[notesArray.length()];
                for (int i = 0; i < notesArray.length(); i++) {
                    notes[i] = new Note(notesArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                Logger.log("Eventitem",Log.ERROR, "notes: "+ e);
                notes = new Note[]{};
            }

        }
        // Read last, so a missing note or custom_answers still throws after everything else has
        // been parsed.
        note = jsonobj.getString("note");
        customAnswers = jsonobj.getBoolean("custom_answers");

    }

    @NonNull
    @Override
    public final String toString() {
        // Shows id, title and start, for logs.
        return (id + " " + title + " " + start);
    }
}
