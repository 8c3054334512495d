/*
 * Maps one JSON message item to public fields; id, title, text, date and new are required and
 * throw JSONException when missing.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DMitem {
    public int id;
    public String title;
    public String text;

    public int authorId;
    public Date date;
    public boolean unread;

    public boolean action;
    public String actionTitle;
    public String actionLink;
    public boolean actionInternal;

    public boolean editable;

    public DMitem(JSONObject json) throws JSONException {
        // A null object leaves every field at its default, such as id 0 and date null.
        if (json == null) {
            Logger.log("DMitem", Log.ERROR, "JSON OBJECT NULL on CREATE");
            return;
        }
        this.id = json.getInt("id");
        this.title = json.getString("title");
        this.text = json.getString("text");
        this.action = json.optBoolean("action");
        this.actionTitle = json.optString("action_title");
        this.actionLink = json.optString("action_url");
        this.actionInternal = "internal".equals(json.optString("action_type"));
        // The date arrives in seconds and Date expects milliseconds; authorId defaults to -1 when
        // absent.
        this.date = new Date(json.getLong("date") * 1000);
        this.unread = json.getBoolean("new");
        this.authorId = json.optInt("author_id", -1);
        json.optInt("level");
        json.optInt("foreign_id");
        json.optString("foreign_type");
        this.editable = json.optBoolean("editable", false);
    }
}
