/*
 * Builds one local monitor's settings from a JSON object, and filters a list of statuses by the
 * IDs it configures. The constructor reads each key in a fixed order with the throwing getters, so
 * the first missing or mistyped key stops parsing. Fields read before that key keep their values,
 * later ones stay at Java defaults, and the error is logged and sent to Sentry. getStatuses then
 * picks either the details or the compact status ID array and maps those IDs onto Status objects
 * supplied by the caller.
 */
package com.norvivan.androidapp.models;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diese Klasse enthält die Lokalmonitore und deren Konfiguration.
 */
public class Localmonitor extends AbstractMonitor {
    /**
     * The constructor never sets these; Localmonitorobject copies them over from an earlier
     * monitor with the same id.
     */
    public NameMonitor nameMonitor;
    public NumberMonitor numberMonitor;

    /**
     * Parsed from "type"; Localmonitorobject only builds a Localmonitor for types 1, 2 and 3.
     */
    public int type;
    public boolean showAlarmVehicleFmsStatus;
    /**
     * Falls back to 0 when "show_alarm_countdown" is absent, unlike most keys here, which are
     * required.
     */
    public int showAlarmCountdown;
    public int showAlarmDuration;
    public int userOrder;
    public int userFormatName;
    public int statusCompactMode;
    public boolean showVehicleFMS;
    public boolean showCrewtarget;

    public boolean statusDetailsShowUpdate;
    public boolean statusDetailsShowNote;
    public boolean statusDetailsShowVehicle;

    public int statusDetailsMode;

    /**
     * Read from "show_vehicle_note" with optBoolean, so a missing key yields false instead of
     * stopping the parse.
     */
    public boolean showVehicleFMSNote;

    //group filtering
    public int[] groups;
    /**
     * Vehicle IDs are copied in JSON array order; a parse failure before this key leaves the field
     * null.
     */
    public int[] vehicles;

    //statuses
    public int[] statusCompactStatus;
    public int[] statusCompactQualification;

    public int[] statusDetailsStatus;
    public int[] statusDetailsQualification;


    public Localmonitor(int ucr, JSONObject details){
        isDashboard = false;
        isCentral = false;
        try{
            this.ucr = ucr;
            // A null object leaves id at -1 and skips all parsing, so every array field stays
            // null.
            if(details == null){
                Logger.log("Localmonitor", android.util.Log.ERROR, "lmo localmonitor jsonobject null " + ucr);
                id = -1;
                return;
            }
            // getInt and getString throw JSONException on a missing key or a wrong type, which
            // ends parsing at that point.
            id = details.getInt("id");
            name = details.getString("name");
            type = details.getInt("type");

            final JSONArray localgroups = details.getJSONArray("groups");
            // Each array is sized from its JSON length, so [4, 7] becomes {4, 7} and [] becomes a
            // zero-length array.
            groups = new int[localgroups.length()];
            for(int i = 0; i < localgroups.length(); i++){
                groups[i] = localgroups.getInt(i);
            }

            final JSONArray localvehicles = details.getJSONArray("vehicles");
            vehicles = new int[localvehicles.length()];
            for(int i = 0; i < localvehicles.length(); i++){
                vehicles[i] = localvehicles.getInt(i);
            }

            // The value is discarded, yet the call still throws if the key is missing or not a
            // boolean, so the key remains required.
            details.getBoolean("show_alarm"); //TODO not used yet
            showAlarmVehicleFmsStatus = details.getBoolean("show_alarm_vehicle_fms_status");
            // optInt returns 0 when the key is absent or not a number.
            showAlarmCountdown = details.optInt("show_alarm_countdown", 0);
            details.getBoolean("show_alarm_group");
            details.getBoolean("show_alarm_response");
            showAlarmDuration = details.getInt("show_alarm_duration");
            userOrder = details.getInt("user_order");
            userFormatName = details.getInt("user_format_name");
            statusCompactMode = details.getInt("status_compact_mode");
            details.getInt("status_details_layout"); //TODO not used yet

            final JSONArray localStatusCompactStatus = details.getJSONArray("status_compact_status");
            statusCompactStatus = new int[localStatusCompactStatus.length()];
            for(int i = 0; i < localStatusCompactStatus.length(); i++){
                statusCompactStatus[i] = localStatusCompactStatus.getInt(i);
            }

            final JSONArray localStatusCompactQualification = details.getJSONArray("status_compact_qualification");
            statusCompactQualification = new int[localStatusCompactQualification.length()];
            for(int i = 0; i < localStatusCompactQualification.length(); i++){
                statusCompactQualification[i] = localStatusCompactQualification.getInt(i);
            }

            final JSONArray localStatusDetailsStatus = details.getJSONArray("status_details_status");
            statusDetailsStatus = new int[localStatusDetailsStatus.length()];
            for(int i = 0; i < localStatusDetailsStatus.length(); i++){
                statusDetailsStatus[i] = localStatusDetailsStatus.getInt(i);
            }

            final JSONArray localStatusDetailsQualification = details.getJSONArray("status_details_qualification");
            statusDetailsQualification = new int[localStatusDetailsQualification.length()];
            for(int i = 0; i < localStatusDetailsQualification.length(); i++){
                statusDetailsQualification[i] = localStatusDetailsQualification.getInt(i);
            }

            // Required like the keys above; a missing value skips the remaining flags, leaving
            // them false.
            statusDetailsMode = details.getInt("status_details_mode");
            details.getBoolean("status_details_group"); // TODO not used yet
            showVehicleFMS = details.getBoolean("show_vehicle_fms");
            showVehicleFMSNote = details.optBoolean("show_vehicle_note", false);
            showCrewtarget = details.getBoolean("show_crewtarget");
            details.getInt("show_alarm_vehicle"); //TODO not used yet

            statusDetailsShowUpdate = details.getBoolean("status_details_show_update");
            statusDetailsShowNote = details.getBoolean("status_details_show_note");
            statusDetailsShowVehicle = details.getBoolean("status_details_show_vehicle");
        }catch (JSONException e){
            Logger.log("Localmonitor", android.util.Log.ERROR, "json exception " + details + " e: " + e);
            Sentry.captureException(e);
        }
    }

    /**
     * details=true selects statusDetailsStatus and false selects statusCompactStatus. The result
     * follows the order of that array, not the order of statuses. Example: IDs {3, 1} checked
     * against statuses with ids 1, 2, 3 return [status 3, status 1], and an ID with no match is
     * skipped.
     */
    public final ArrayList<Status> getStatuses(ArrayList<Status> statuses, boolean details){
        final int[] status = details ? statusDetailsStatus : statusCompactStatus;
        // A null or empty input returns a new empty list, never null.
        if(statuses == null || statuses.isEmpty()){
            Logger.log("Localmonitor", android.util.Log.ERROR, ((statuses == null) ? "getStatuses, status null returning empty list" : "getStatuses, status empty returning empty list"));
            return new ArrayList<>();
        }
        final ArrayList<Status> returnStatuses = new ArrayList<>();
        // decide which looping to use (both ways return statuses of "status" in normal order)
        if(status.length > statuses.size()){
            // status set: go through list of status and look if it is set in local monitor
            for(int statusId : status){
                for(Status stat: statuses){
                    // Null entries in statuses are skipped instead of compared.
                    if(stat != null){
                        if(stat.id == statusId){
                            returnStatuses.add(stat);
                            // The break stops at the first Status with this ID, so duplicates in
                            // statuses add one entry. A repeated ID in the configured array adds
                            // the same Status twice.
                            break;
                        }
                    }
                }
            }
        }else{
            for(int statusId : status){
                for(Status stat: statuses){
                    if(stat != null){
                        if(stat.id == statusId){
                            returnStatuses.add(stat);
                            break;
                        }
                    }
                }
            }
        }
        return returnStatuses;
    }
}
