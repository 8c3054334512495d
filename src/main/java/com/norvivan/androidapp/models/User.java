/*
 * Builds a user profile from one JSON object. Required fields are read with get calls that throw
 * JSONException, and optional ones with opt calls that fall back to defaults. Nested phone
 * numbers, access rights and geofences are then decoded, each with its own fallback to empty
 * arrays. The access block is assembled field by field into a fresh Access instance. Afterwards
 * getLocalgeofences turns the parsed GeoFence array into Play services Geofence objects, while
 * showPriority and combinedNameWithStatus only read the parsed fields.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.location.Geofence;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public boolean alarmbehaviour;

	public final int position;
	public final String email;
	public final String firstname;
	public final String lastname;
	public final int statusDefault;

	public final boolean pushAlarm;
	public final boolean pushMessage;
	public final boolean pushMessageChannel;
	public final boolean pushStatuschange;

	public Phonenumber[] phonenumbers;

	public final Access access;
	public GeoFence[] geoFences;

	public final int ucr;

	/**
	 * Throws JSONException when email, status_default, hide_name_in_monitor, push_alarm,
	 * push_message, push_statuschange or ts is missing or of the wrong type; ucr and position are
	 * stored exactly as passed in.
	 */
	public User(JSONObject j, int ucr, int position) throws JSONException {
		this.email = j.getString("email");
		this.firstname = j.optString("firstname", "NN");
		this.lastname = j.optString("lastname", "LN");

		this.statusDefault = j.getInt("status_default");
		// The value is not stored; the call only makes the key required, so construction aborts
		// without it.
		j.getBoolean("hide_name_in_monitor");

		this.pushAlarm = j.getBoolean("push_alarm");
		this.pushMessage = j.getBoolean("push_message");
		// Unlike the other push flags this one is optional and reads as false when absent.
		this.pushMessageChannel = j.optBoolean("push_message_channel");
		this.pushStatuschange = j.getBoolean("push_statuschange");
		this.ucr = ucr;
		this.position = position;

		try{
			JSONObject o = j.getJSONObject("phonenumbers");
			if (o.length() > 0) {
				Iterator<String> i = o.keys();
				int index = 0;
				String t;
				// Sized from the key count up front, so an entry that fails below leaves a null
				// element that callers may meet.
				this.phonenumbers = new Phonenumber[o.length()];
				while (i.hasNext()) {
					t = i.next();
					try {
						// entry is only validated, its contents are not kept
						o.getString(t);
						Phonenumber number = new Phonenumber();
						// A key that is not a decimal integer throws here and skips the assignment
						// on the next line.
						Integer.parseInt(t);
						this.phonenumbers[index] = number;
					} catch (Exception e) {
						Log.e("models.User", "phonenumber iterator: " + e);
					}
					// a failed entry still takes its slot
					index++;
				}
			} else {
				this.phonenumbers = new Phonenumber[0];
			}
		} catch (JSONException e) {
			// A missing or non-object phonenumbers value gives an empty array instead of failing
			// the whole user.
			Log.d("models.User", "no phonenumbers " + e);
			this.phonenumbers = new Phonenumber[0];
		}

		// Without an access object every right keeps the default of a fresh Access instance, and
		// the nested actions, fields and status actions are not assigned here.
		JSONObject a = j.optJSONObject("access");
		Access access = new Access();
		if (a != null) {
			access.messages = a.optBoolean("messages",false);

			access.alarm = a.optBoolean("alarm",false);
			access.alarmActions = new Access.Actions(a.optJSONObject("alarm_actions"));
			access.alarmFields = new Access.Fields(a.optJSONObject("alarm_fields"));

			access.news = a.optBoolean("news",false);
			access.newsActions = new Access.Actions(a.optJSONObject("news_actions"));
			access.newsFields = new Access.Fields(a.optJSONObject("news_fields"));

			access.event = a.optBoolean("event",false);
			access.eventActions = new Access.Actions(a.optJSONObject("event_actions"));
			access.eventFields = new Access.Fields(a.optJSONObject("event_fields"));

			access.report = a.optBoolean("report",false);

			JSONObject vReportActions = a.optJSONObject("report_actions");
			Access.ReportActions reportActions = new Access.ReportActions();
			if (vReportActions != null) {
				reportActions.insert = vReportActions.optBoolean("insert",false);
				reportActions.manage = vReportActions.optBoolean("manage",false);
			}
			access.reportActions = reportActions;

			access.status = a.optBoolean("status",false);
			access.statusGeofence = a.optBoolean("status_geofence",false);

			access.statusManual = a.optBoolean("status_manual",false);

			access.statusPlaner = a.optBoolean("status_planer",false);
			JSONObject vStatusActions = a.optJSONObject("status_actions");
			Access.StatusActions statusActions = new Access.StatusActions();
			if (vStatusActions == null) {
				// Without status_actions only vehicleIds is filled, as an empty array.
				statusActions.vehicleIds = new int[0];
			} else {
				// alle Fahrzeuge oder nur bestimmte taggen
				vStatusActions.optBoolean("set_all", false);

				// Statuus Rechte
				try {
					// A missing or non-array set_ids is logged, sent to Sentry and replaced by an
					// empty array; non-numeric elements become 0 through optInt.
					JSONArray vehice = vStatusActions.getJSONArray("set_ids");
					statusActions.setIds = new int[vehice.length()];
					for (int loopPos=0; loopPos < vehice.length(); loopPos++) {
						statusActions.setIds[loopPos] = vehice.optInt(loopPos, 0);
					}
				} catch (JSONException jage) {
					Logger.log("Access", Log.ERROR, "acccess "+jage+" j: "+vStatusActions);
					Sentry.captureException(jage);
					statusActions.setIds = new int[0];
				}
				statusActions.vehicleAll = vStatusActions.optBoolean("vehicle_all", false);

				try {
					// Same handling for vehicle_ids, so [4, "x", 7] becomes {4, 0, 7}.
					JSONArray vehice = vStatusActions.getJSONArray("vehicle_ids");
					statusActions.vehicleIds = new int[vehice.length()];
					for (int loopPos=0; loopPos < vehice.length(); loopPos++) {
						statusActions.vehicleIds[loopPos] = vehice.optInt(loopPos, 0);
					}
				} catch (JSONException jage) {
					Logger.log("Access", Log.ERROR, "acccess "+jage+" j: "+vStatusActions);
					Sentry.captureException(jage);
					statusActions.vehicleIds = new int[0];
				}
			}
			access.statusActions = statusActions;

			access.localmonitor = a.optBoolean("localmonitor",false);
			access.localmonitorShowNames = a.optBoolean("localmonitor_show_names",false);
			access.management = a.optBoolean("management",false);
			access.statusVehicle = a.optBoolean("status_vehicle",false);
			access.messageChannel = a.optBoolean("message_channel",false);
			access.messageChannelActions = new Access.Actions(a.optJSONObject("message_channel_actions"));
			access.crossUnit = a.optBoolean("cross_unit",false);
			new Access.Fields(a.optJSONObject("message_channel_fields"));
			access.dashboard = a.optBoolean("dashboard", false);
			Log.i("Access", access.dashboard ? "dashboard true" : "dashboard false");

			// The three sub-objects are read in the order alarm, event, news, so if one is missing
			// the earlier ones stay assigned and the later ones are left unset.
			if (access.crossUnit) {
				try {
					JSONObject cu = a.getJSONObject("cross_unit_fields");
				    JSONObject alarm = cu.getJSONObject("alarm");
					access.crossUnitFieldsAlarm=new Access.CrossUnitFields(alarm);

					JSONObject event = cu.getJSONObject("event");
					access.crossUnitFieldsEvent=new Access.CrossUnitFields(event);

					JSONObject news = cu.getJSONObject("news");
					access.crossUnitFieldsNews=new Access.CrossUnitFields(news);
				} catch (JSONException e) {
					Log.e("Access", "cross unit: " + e, e);
				}
			}
		}
		this.access = access;

		try {
			JSONArray g = j.getJSONArray("geofences");
			// A GeoFence whose constructor throws leaves a null slot, which getLocalgeofences
			// skips.
			this.geoFences = new GeoFence[g.length()];
			for (int i = 0; i < g.length(); i++) {
				try {
					JSONObject jGeoFence = g.optJSONObject(i);
					GeoFence tempFence = new GeoFence(jGeoFence);
					this.geoFences[i] = tempFence;
				} catch (Exception e) {
					Logger.log("models.User", Log.DEBUG, "Geofences e: "+e);
				}
			}
		} catch (JSONException e) {
			// A missing geofences array is reported to Sentry and gives an empty array.
			Sentry.captureException(e);
			this.geoFences = new GeoFence[0];
		}

		Log.d("models.User", "geofences Length: "+geoFences.length);

		// Makes ts required; without it the constructor throws after everything else has been
		// parsed.
		j.getInt("ts");
	}

	/**
	 * Returns one never-expiring Play services Geofence for each non-null, visible fence whose
	 * entry and exit status IDs add up to more than 0, keyed by a fixed prefix plus the fence id.
	 */
	public final ArrayList<Geofence> getLocalgeofences() {
		if (geoFences == null) {
			return new ArrayList<>(0);
		}
		ArrayList<Geofence> localGeofences=new ArrayList<>(geoFences.length);
		for (GeoFence localGeofence: geoFences) {
			if (localGeofence==null){
				continue;
			}
			int id=localGeofence.id;
			if (localGeofence.hidden) {
				continue;
			}
			// The transition type follows which IDs are positive: entry 3 and exit 0 give ENTER,
			// entry 0 and exit 5 give EXIT, and both positive give ENTER|EXIT. Because of the sum
			// test, entry -2 and exit 1 is skipped entirely.
			if (localGeofence.entryStatusID + localGeofence.exitStatusID > 0) {
				int transitiontype = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
				if (localGeofence.entryStatusID > 0 && localGeofence.exitStatusID <= 0) {
					transitiontype = Geofence.GEOFENCE_TRANSITION_ENTER;
				} else {
					if (localGeofence.entryStatusID <= 0 && localGeofence.exitStatusID > 0) {
						transitiontype = Geofence.GEOFENCE_TRANSITION_EXIT;
					}
				}
				Geofence geofence = new Geofence.Builder()
						.setRequestId("DIVERA" + id)
						.setCircularRegion(
								localGeofence.lat,
								localGeofence.lng,
								localGeofence.radius
						)
						.setExpirationDuration(Geofence.NEVER_EXPIRE)
						.setTransitionTypes(transitiontype)
						.build();
				localGeofences.add(geofence);
			} else {
				Log.d("models.User", "getLocalgeofences: neither entry nor exit "+id);
			}
		}
		return localGeofences;
	}

	/**
	 * Returns false whenever check is false. Otherwise alarm field priority 2 always shows the
	 * priority, priority 1 defers to pw2, and any other value hides it.
	 */
	public final boolean showPriority(boolean check, boolean pw2) {
		if (!check) {
				return false;
		}
		if (this.access.alarmFields.priority == 2) {
				return true;
		}
		if (this.access.alarmFields.priority == 1) {
				return pw2;
		}
		return false;
	}

	public static class Phonenumber {
	}

	/**
	 * A user parsed without names and with status_default 3 gives "NN LN (S3)".
	 */
	public final String combinedNameWithStatus() {
		return firstname + " " + lastname + " (S" + statusDefault + ")";
	}
}
