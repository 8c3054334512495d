/*
 * Turns one alarm record from the server's JSON into an item with plain fields. The constructor
 * calls the inherited setup first and then reads the alarm-specific keys. Keys read with get* are
 * required: if one is missing, the constructor throws, so no item comes back. Keys for vehicles,
 * clusters and the status filter fall back to empty arrays and report the error to Sentry instead.
 * getCrossUnitMeta later builds the status, cluster, group, ucr and vehicle lookups from the
 * inherited crossUnitMetaJSON, and caches the result in crossUnitMeta.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarmitem extends ANEItem
{
	public int         alarmcodeID;
	public String      foreignID;
	/**
	 * Vehicle ids from the "vehicle" array; this is empty rather than null when the array is
	 * missing or holds a non-integer.
	 */
	public int[]       vehicles;
	public boolean     closed;
	public String      report;
	public boolean     customAnswers;
	public JSONObject  ucrAnswered;

	public boolean     notificationFilterAccess;
	public boolean     notificationFilterStatus;
	public boolean     notificationFilterVehicle;
	/**
	 * Status ids for the notification filter; these are filled only when the status filter is on
	 * and the item is editable, and are otherwise empty.
	 */
	public int[]       statusFilter;

    public int         ucrSelfStatusId;
    public String      ucrSelfNote;

	public boolean     priority;
	public int         responseTime;
	public int         tsResponse;
	/**
	 * Closing time in milliseconds; it stays null unless the alarm is both closed and editable.
	 */
	public Date        tsClosed;

	/**
	 * Per-status answer counts; null when "ucr_answeredcount" is absent or any of its entries
	 * fails to parse, so readers must check for null.
	 */
	public ArrayList<UCRAnswereredCount> answereredCount;
	public boolean   dummy = false; // true, wenn ohne JSON-Daten erzeugt

	/**
	 * Lookups built lazily by getCrossUnitMeta; each map is keyed by the integer id of its entry.
	 */
	public static class CrossUnitMeta extends ANEItem.CrossUnitMeta
	{
		public ArrayList<Status> statuses;
		/**
		 * Maps a vehicle id to a Vehicle; entries whose id is 0 or less are never stored.
		 */
		public HashMap vehicleHashMap;

		public static class Vehicle{
			public int clusterID;
			public int id;
			public String name;
		}

	}
	/**
	 * Cache for getCrossUnitMeta; once set, it is returned as is, even if crossUnitMetaJSON
	 * changes later.
	 */
	public CrossUnitMeta crossUnitMeta;

	public Alarmitem(JSONObject jsonObject) throws JSONException
	{

		// A null object yields a dummy item with empty arrays instead of an exception; Alarmobject
		// checks dummy to report it.
		if (jsonObject == null){
			Logger.log("Alarmitem",Log.ERROR,"jsonObject null!");
			groups = new int[0];
			vehicles = new int[0];
			cluster = new int[0];
			unread = false;
			dummy = true;
			return;
		}

		setup(jsonObject);
		alarmcodeID = jsonObject.getInt("alarmcode_id");
		foreignID   = jsonObject.optString("foreign_id","");
		editable = jsonObject.getBoolean("editable");

        ucrSelfNote = jsonObject.optString("ucr_self_note");

		// notificationType is tested after setup(jsonObject) has run; only type 4 reads the
		// cluster relation, and a non-integer entry there becomes -1.
		if (notificationType == 4)
		{
			JSONArray jsonArray = jsonObject.getJSONArray("user_cluster_relation");
			userClusterRelation = new int[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				userClusterRelation[i] = jsonArray.optInt(i, -1);
			}
		}
		else
			userClusterRelation = new int[0];

		try {
			// Vehicles
			JSONArray jsonArray = jsonObject.getJSONArray("vehicle");
			vehicles = new int[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				vehicles[i] = jsonArray.getInt(i);
			}
		}
		catch (JSONException e) {
			Sentry.captureException(e);
			vehicles = new int[0];
		}

		customAnswers = jsonObject.optBoolean("custom_answers");
		ucrAnswered   = jsonObject.optJSONObject("ucr_answered");

		// Strips each "<br />" tag, so "a<br />b" becomes "ab".
		report = jsonObject.getString("report").replace("<br />", "");

		closed = jsonObject.getBoolean("closed");
		if (closed && editable){
			// ts_close is in seconds; multiplying by 1000 gives milliseconds for Date, so 60
			// becomes 60000.
			long epoch = jsonObject.getLong("ts_close") * 1000;
			tsClosed = new Date(epoch);
		}
		tsResponse = jsonObject.getInt("ts_response");
		responseTime = jsonObject.getInt("response_time");

		priority = jsonObject.getBoolean("priority");

		// Each key is a status id as text and each value is a count, so {"3":5} gives statusID 3
		// and amount "5". A failure anywhere discards the entries already added.
		if (jsonObject.has("ucr_answeredcount")){

			answereredCount = new ArrayList();

			try {
				JSONObject obj = jsonObject.getJSONObject("ucr_answeredcount");

				Iterator<String> iter = obj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					int amount = obj.getInt(key);
					UCRAnswereredCount ucrAnswereredCount = new UCRAnswereredCount();
					ucrAnswereredCount.statusID = Integer.parseInt(key);
					ucrAnswereredCount.amount = String.valueOf(amount);

					answereredCount.add(ucrAnswereredCount);
				}
			} catch (Exception e) {
				Logger.log("Alarmitem", 6, "ucr_answerdc " + e, e);
				answereredCount = null;
			}
		}
		else
		{
			answereredCount = null;
		}

		// Cluster
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("cluster");
			cluster = new int[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				cluster[i] = jsonArray.getInt(i);
			}
		}
		catch (JSONException e) {
			Sentry.captureException(e);
			cluster = new int[0];
		}
		notificationFilterAccess   = jsonObject.optBoolean("notification_filter_access",false);
		notificationFilterStatus   = jsonObject.optBoolean("notification_filter_status",false);
		notificationFilterVehicle  = jsonObject.optBoolean("notification_filter_vehicle",false);
		if ((notificationFilterStatus == true) && editable){
			try
			{
				JSONArray jsonArray = jsonObject.getJSONArray("notification_filter_status_ids");
				statusFilter = new int[jsonArray.length()];

				for (int a=0; a < jsonArray.length(); a++)
				{
					statusFilter[a] = jsonArray.getInt(a);
				}
			}
			catch(JSONException e){

                Sentry.captureException(e);
				statusFilter = new int[0];
			}
		}
		else{
			statusFilter = new int[0];
		}

        // This key is read last, so a missing "ucr_self_status_id" throws after every other field
        // is set, and the caller still gets no item.
        ucrSelfStatusId = jsonObject.getInt("ucr_self_status_id");
	}


	/**
	 * Returns the cached lookups, or null when there is no cross-unit JSON. Each section has its
	 * own try block, so a JSONException stops only that section and keeps the entries added before
	 * it.
	 */
	@Override
	public final CrossUnitMeta getCrossUnitMeta(){
		if (crossUnitMeta != null)
			return crossUnitMeta;
		else if (crossUnitMetaJSON == null){
			return null;
		}

		CrossUnitMeta cum = new CrossUnitMeta();

		cum.statuses = new ArrayList<>();
		if (crossUnitMetaJSON.has("status")) {
			try {

				JSONObject statusesJSON = crossUnitMetaJSON.getJSONObject("status");

				Iterator<String> iter = statusesJSON.keys();
				while (iter.hasNext()) {
					String key = iter.next();

					JSONObject statusJSON = statusesJSON.getJSONObject(key);

					 // Integer.parseInt throws NumberFormatException, not JSONException, so a
					 // non-numeric status key is not caught by this block.
					 int id = Integer.parseInt(key);
					 String status = statusJSON.getString("name");
					 int colorID = statusJSON.getInt("color_id");
					 statusJSON.getInt("cluster_id"); // wirft, falls cluster_id fehlt

					Status s = new Status();

					s.id = id;
					s.name = status;
					s.colorID = colorID;

					cum.statuses.add(s);
				}
			} catch (JSONException e) {
                Logger.log("Alarmitem", 6, "CUM iter " + e);
			}
		}

		cum.clusterHashMap = new HashMap();
		if (crossUnitMetaJSON.has("clusters")) {
			try {

				JSONObject clusterJSON = crossUnitMetaJSON.getJSONObject("clusters");

				Iterator<String> iter = clusterJSON.keys();
				while (iter.hasNext()) {
					String key = iter.next();

					JSONObject pairJSON = clusterJSON.getJSONObject(key);
					ANEItem.CrossUnitMeta.Cluster cluster = new ANEItem.CrossUnitMeta.Cluster(pairJSON);

					// Clusters, groups and ucrs with an id of 0 or less are skipped.
					if (cluster.id > 0)
						cum.clusterHashMap.put(cluster.id, cluster);
				}
			} catch (JSONException e) {
                Logger.log("Alarmitem", 6, "CUM iter " + e);
			}
		}

		cum.groupHashMap = new HashMap();
		if (crossUnitMetaJSON.has("groups")) {
			try {

				JSONObject groupJSON = crossUnitMetaJSON.getJSONObject("groups");

				Iterator<String> iter = groupJSON.keys();
				while (iter.hasNext()) {
					String key = iter.next();

					JSONObject pairJSON = groupJSON.getJSONObject(key);
					ANEItem.CrossUnitMeta.Group group = new ANEItem.CrossUnitMeta.Group(pairJSON);

					if (group.id > 0)
						cum.groupHashMap.put(group.id, group);
				}
			} catch (JSONException e) {
                Logger.log("Alarmitem", 6, "CUM iter " + e);
			}
		}
		else
		{
			cum.groupHashMap = new HashMap();
			Logger.log("Alarmitem", Log.ERROR, "CUM has no groups");
		}

        cum.ucrsHashMap = new HashMap();
        if (crossUnitMetaJSON.has("ucrs")) {
            try {

                JSONObject ucrJSON = crossUnitMetaJSON.getJSONObject("ucrs");

                Iterator<String> iter = ucrJSON.keys();
                while (iter.hasNext()) {
                    String key = iter.next();

                    JSONObject pairJSON = ucrJSON.getJSONObject(key);
                    ANEItem.CrossUnitMeta.UCR ucr = new ANEItem.CrossUnitMeta.UCR(pairJSON);

                    if (ucr.id > 0)
                        cum.ucrsHashMap.put(ucr.id, ucr);
                }
            } catch (JSONException e) {
                Logger.log("Alarmitem", 6, "CUM iter " + e);
            }
        }

		cum.vehicleHashMap = new HashMap();
		if (crossUnitMetaJSON.has("vehicles")) {
			try {

				JSONObject vehicles = crossUnitMetaJSON.getJSONObject("vehicles");

				Iterator<String> iter = vehicles.keys();
				while (iter.hasNext()) {
					String key = iter.next();

					JSONObject vehicleJSON = vehicles.getJSONObject(key);

					CrossUnitMeta.Vehicle vehicle = new CrossUnitMeta.Vehicle();

					if (vehicleJSON != null) {
						vehicle.id = vehicleJSON.getInt("id");
						vehicle.clusterID = vehicleJSON.getInt("cluster_id");
						vehicle.name = vehicleJSON.getString("name");
					}

					if (vehicle.id > 0)
						cum.vehicleHashMap.put(vehicle.id, vehicle);
				}
			} catch (JSONException e) {
                Logger.log("Alarmitem", 6, "CUM iter " + e);
			}
		}

		// The cache is stored even when some sections failed partway, so later calls do not retry
		// them.
		crossUnitMeta = cum;

		return cum;
	}

	@Override
	public final String toString() {
		return "Alarmitem{" +
				"id=" + id +
				", title='" + title + '\'' +
				'}';
	}
}
