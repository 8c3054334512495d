/*
 * Holds a monitor's id and name read from JSON, together with the ucr value it was built for.
 * config_id defaults to an empty string, and the constructor with JSON sets both flags to false.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import org.json.JSONException;
import org.json.JSONObject;

public class AbstractMonitor {

    public String name;
    public int id, ucr;
    public boolean isCentral, isDashboard;
    public String config_id = "";

    public AbstractMonitor(){

    }

    public AbstractMonitor(int ucr, JSONObject json){
        this.ucr = ucr;
        this.isCentral = false;
        this.isDashboard = false;
        try{
            // A null object gives id -1 and a null name. A JSONException is logged and reported,
            // leaving id at 0 if id was missing, or the parsed id with a null name if only name
            // was missing.
            if(json == null){
                Logger.log("AbstractMonitor", Log.ERROR," jsonobject null "+ ucr);
                this.id = -1;
            }else {
                this.id = json.getInt("id");
                this.name = json.getString("name");
            }
        }catch(JSONException e){
            Logger.log("AbstractMonitor", Log.ERROR,"json exception "+ json + " e: " + e);
            Sentry.captureException(e);
        }
    }
}
