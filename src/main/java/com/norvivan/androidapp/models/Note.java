/*
 * Holds one note read from JSON and converts its timestamp from seconds to milliseconds; name is
 * left for callers to set.
 */
package com.norvivan.androidapp.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Note {

    public final int id;
    public final long ts;
    public final String note;
    public String name;

    public Note(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        this.ts = jsonObject.getLong("ts") * 1000;
        this.note = jsonObject.getString("note");
    }
}
