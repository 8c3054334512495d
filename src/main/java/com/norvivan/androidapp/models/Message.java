/*
 * Turns the server's JSON for a message into public fields and moves messages between that JSON
 * and the database. Reading goes through createFromJson, which runs one SQL condition against the
 * MESSAGES and PARENTS tables and parses each stored value back into a Message. Writing goes the
 * other way: pullToJSON and putToJSON hand the JSON to a MessageLambda0, which calls rows to build
 * one ContentValues per message and passes them to Bestandsdaten.putValueString. The pull runs on
 * a new thread, the put on the caller's.
 */
package com.norvivan.androidapp.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.constants.T;
import com.norvivan.androidapp.helper.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A messenger message; the MESSAGES table keeps its server JSON. */
public class Message {
    public int id;
    public int messageChannelId;
    public int parentID;
    public int authorID;
    public int threadMessageCount;
    public int attachmentCount;
    public int flags;
    public String text;
    public Attachment[] attachments = new Attachment[0];
    public Date tsCreate;
    public Date tsUpdate;
    public boolean deleted;
    public boolean thread;
    /** a placeholder carrying only a date (an empty list shows it) */
    public boolean dateDummy;

    /**
     * Only "id" is required, and a message without it throws JSONException; every other key falls
     * back to 0, an empty string or false.
     */
    public Message(JSONObject json, boolean thread) throws JSONException {
        this.thread = thread;
        id = json.getInt("id");
        messageChannelId = json.optInt("message_channel_id");
        parentID = json.optInt("parent_id");
        authorID = json.optInt("author_id");
        threadMessageCount = json.optInt("thread_message_count");
        flags = json.optInt("flags");
        text = json.optString("text");
        deleted = json.optBoolean("deleted");
        long created = json.optLong("ts_create");
        // Server timestamps are in seconds and are scaled to milliseconds; 0, a negative or a
        // missing value leaves the date null, which the string methods turn into an empty string.
        tsCreate = created > 0 ? new Date(created * 1000) : null;
        long updated = json.optLong("ts_update");
        tsUpdate = updated > 0 ? new Date(updated * 1000) : null;
        JSONArray files = json.optJSONArray("attachments");
        if (files != null) {
            attachments = new Attachment[files.length()];
            for (int i = 0; i < files.length(); i++) {
                attachments[i] = new Attachment(files.getJSONObject(i));
            }
        }
        // An explicit attachment_count wins; without it the count is the number of parsed
        // attachments, so three entries in the array and no count key give 3.
        attachmentCount = json.optInt("attachment_count", attachments.length);
    }

    /**
     * Every other field stays at its default: text is null and attachments is the empty array.
     */
    public Message(Date date) {
        tsCreate = date;
        dateDummy = true;
    }

    /** the day of the message; with a context as the user reads it */
    public String returnDayString(Context context) {
        if (tsCreate == null) return "";
        return context == null ? Bestandsdaten.diveraDayFormat.format(tsCreate)
                : DateUtils.formatDateTime(context, tsCreate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    public String returnDateString() {
        return tsCreate == null ? "" : Bestandsdaten.diveraHourDateFormat.format(tsCreate);
    }

    /** the stored messages and parents the SQL condition selects, oldest first */
    public static Pair<List<Message>, List<Message>> createFromJson(Bestandsdaten bestandsdaten, String where) {
        // The same condition runs against both tables, and both are ordered by message_id, so it
        // may name only columns the two tables share.
        return new Pair<>(read(bestandsdaten, T.Type.MESSAGES, where), read(bestandsdaten, T.Type.PARENTS, where));
    }

    private static List<Message> read(Bestandsdaten bestandsdaten, T.Type table, String where) {
        List<Message> messages = new ArrayList<>();
        try (Cursor cursor = Bestandsdaten.getDatabase(bestandsdaten.mContext, false)
                .rawQuery("SELECT value FROM " + table + " WHERE " + where + " ORDER BY message_id", null)) {
            while (cursor.moveToNext()) {
                try {
                    // A stored value that is not valid JSON or has no id is logged and skipped, so
                    // the list can be shorter than the row count.
                    messages.add(new Message(new JSONObject(cursor.getString(0)), true));
                } catch (JSONException e) {
                    Logger.log("Message", Log.ERROR, "createFromJson " + e);
                }
            }
        }
        return messages;
    }

    /** stores the messages of a pull ({"items":{id:message}}) off the calling thread */
    public static void pullToJSON(Bestandsdaten bestandsdaten, JSONObject pulled) {
        // Returns before the rows are written, so a read right after the call may not see them
        // yet.
        new Thread(new MessageLambda0(0, bestandsdaten, pulled)).start();
    }

    /** stores messages given as {id:message} */
    public static void putToJSON(Bestandsdaten bestandsdaten, JSONObject messages) {
        new MessageLambda0(1, bestandsdaten, messages).run();
    }

    public static ArrayList<ContentValues> rows(JSONObject messages) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        Iterator<String> keys = messages.keys();
        while (keys.hasNext()) {
            try {
                // The object's own keys are not stored; message_id comes from the message's "id"
                // field, and an entry without one is logged and skipped.
                JSONObject json = messages.getJSONObject(keys.next());
                Message message = new Message(json, true);
                ContentValues row = new ContentValues();
                row.put("message_id", message.id);
                row.put("message_channel_id", message.messageChannelId);
                row.put("parent_id", message.parentID);
                row.put("value", json.toString());
                rows.add(row);
            } catch (JSONException e) {
                Logger.log("Message", Log.ERROR, "putToJSON " + e);
            }
        }
        return rows;
    }
}
