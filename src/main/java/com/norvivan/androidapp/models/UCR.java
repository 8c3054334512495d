/*
 * Reads a UCR's id, user group, cluster and short name from JSON. Every key read, cluster_name
 * included, must be present or JSONException is thrown. isSuper is true only for user groups 3 and
 * 7.
 */
package com.norvivan.androidapp.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beschreibung: UCR
 */
public class UCR {
    public final int id, usergroup_id, cluster_id;
    public final String shortname;

    public UCR(JSONObject ucr) throws JSONException {
        this.id = ucr.getInt("id");
        this.usergroup_id = ucr.getInt("usergroup_id");
        this.cluster_id = ucr.getInt("cluster_id");
        String clustername = ucr.getString("cluster_name");
        this.shortname = ucr.getString("shortname");
    }

    public final boolean isSuper() {
        return this.usergroup_id == 3 || this.usergroup_id == 7;
    }

}
