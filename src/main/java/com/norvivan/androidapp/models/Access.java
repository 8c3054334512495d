/*
 * Holds flags and nested option sets read from JSON: cross-unit field switches, actions per item
 * type with editable group and UCR id lists, and field levels per item type. Access itself has no
 * parsing. Fields, Actions and CrossUnitFields each read their own JSON object, while
 * StatusActions and ReportActions are plain holders with no constructor logic.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Access {
    public boolean alarm, event, news, dashboard, localmonitor, localmonitorShowNames, status, statusManual, statusGeofence, statusVehicle, statusPlaner, management, report, messageChannel, messages, crossUnit;
    public CrossUnitFields crossUnitFieldsAlarm;
    public Actions alarmActions, messageChannelActions, newsActions, eventActions;
    public ReportActions reportActions;
    public StatusActions statusActions;
    public Fields alarmFields, newsFields, eventFields;
    public CrossUnitFields crossUnitFieldsEvent;
    public CrossUnitFields crossUnitFieldsNews;

    /**
     * The vehicle and set id arrays stay null until assigned.
     */
    public static class StatusActions {

        public boolean vehicleAll;
        public int[] vehicleIds, setIds;
    }

    public static class CrossUnitFields {

        public final boolean recipients;
        public final boolean responseCount;
        public final boolean responseNames;

        /**
         * json must not be null. Each switch is false when its key is missing.
         */
        public CrossUnitFields(JSONObject json){
            this.recipients = json.optBoolean("recipients", false);
            this.responseCount = json.optBoolean("response_count", false);
            this.responseNames = json.optBoolean("response_names", false);
        }
    }

    public static class Fields {
       public int author, priority, read, recipients, report, responseCount, responseNames, messageChannel;

        /**
         * A null object leaves every level at 0. Otherwise, each missing key also reads as 0.
         */
        public Fields(JSONObject json){

            if(json == null)
                return;
            json.optInt("address",0);
            this.author = json.optInt("author",0);
            json.optInt("files",0);
            this.priority = json.optInt("priority",0);
            this.read = json.optInt("read",0);
            this.recipients = json.optInt("recipients", 0);
            this.report = json.optInt("report", 0);
            json.optInt("text", 0);
            json.optInt("title", 0);
            this.responseCount = json.optInt("response_count", 0);
            this.responseNames = json.optInt("response_names", 0);
            this.messageChannel = json.optInt("message_channel", 0);

        }
    }

    public static class Actions{

        public int[] editGroups, editUcrs;
        public boolean edit, editAll, report, attach;

        /**
         * A null object yields empty id arrays and false switches, so editGroups and editUcrs can
         * be iterated without a null check.
         */
        public Actions(JSONObject json) {
            if(json == null){
                this.editGroups = new int[0];
                this.editUcrs = new int[0];
                return;
            }
            this.edit = json.optBoolean("edit",false);
            this.editAll = json.optBoolean("edit_all",false);
            json.optBoolean("comment",false);
            this.report = json.optBoolean("report",false);
            this.attach = json.optBoolean("attach",false);
            // A missing edit_groups array is logged, reported to Sentry and becomes empty. An
            // element that is not a number reads as 0 instead of failing.
            try{
                JSONArray jsonarray = json.getJSONArray("edit_groups");
                this.editGroups = new int[jsonarray.length()];
                for(int a = 0; a < jsonarray.length(); a++){
                    this.editGroups[a] = jsonarray.optInt(a, 0);
                }
            }catch(JSONException e){
                Logger.log("Access",Log.ERROR,"acccess " + e + " j: " + json);
                Sentry.captureException(e);
                this.editGroups = new int[0];
            }
            // edit_ucrs follows the same rules as edit_groups.
            try{
                JSONArray jsonarray = json.getJSONArray("edit_ucrs");
                this.editUcrs = new int[jsonarray.length()];
                for(int a = 0; a < jsonarray.length(); a++){
                    this.editUcrs[a] = jsonarray.optInt(a, 0);
                }
            }catch(JSONException e){
                Logger.log("Access",Log.ERROR,"acccess " + e + " j: " + json);
                Sentry.captureException(e);
                this.editUcrs = new int[0];
            }

        }
    }

    /**
     * Plain holder in which both flags default to false.
     */
    public static class ReportActions {
        public boolean insert, manage;
    }
}
