/*
 * Pairs a category id chosen by the caller with the "name" string of its JSON item; a missing name
 * throws JSONException.
 */
package com.norvivan.androidapp.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Statuskategorie im Statusplan
 */
public class StatusplanCategories {
    public final String title;
    public final int id;

    public StatusplanCategories(int cat, JSONObject item) throws JSONException {
        String descr;
        this.id = cat;
        descr = item.getString("name");
        this.title = descr;
    }

}
