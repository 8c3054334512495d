/*
 * Holds the alarm list of one ucr along with a count of unread alarms. The first constructor takes
 * the ordered ids plus the alarm objects the server sent, keyed by id. For ids without an object
 * it uses the Bestandsdaten store, and for ids the store also lacks it starts a RequestThread that
 * fills the slot later. The second constructor rebuilds the list from the store alone.
 * appendAlarm, getAlarm, filter and confirmAlert then work on this same array and counter, and
 * they skip null slots.
 */
package com.norvivan.androidapp.models;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarmobject
{
	public Alarmitem lastAlarmitem;
	public Alarmitem[] alarmitems;
	public int unread;
	public int ucr;

	/**
	 * Items sent in jsonObject are built and then written back to the store through updateItems.
	 * Any missing or failing item marks the store's data as faulty.
	 */
	public Alarmobject(JSONArray arr, JSONObject jsonObject, int ucr, Context context)
	{
		Bestandsdaten b;
		b = Bestandsdaten.getMiniInstance(context);

		int i;

		unread = 0;
		this.ucr = ucr;
		if (arr.length() > 0){
			boolean faulty = false;
			alarmitems = new Alarmitem[arr.length()];

			int[] ids = new int[arr.length()];
			// Sized by the number of sent objects but filled from slot 0 only for ids listed in
			// arr, so unused trailing slots stay null.
			JSONObject[] addUpdate = new JSONObject[jsonObject.length()];
			int a =0;
			for (i = 0; i < arr.length(); i++)
			{
				try
				{
					String key = arr.getString(i);
					ids[i] = arr.getInt(i);

					if (jsonObject.has(key))
					{
						JSONObject jobj = jsonObject.getJSONObject(key);
						alarmitems[i] = new Alarmitem(jobj);

						if (alarmitems[i] != null && alarmitems[i].unread)
							unread++;
						else if (alarmitems[i] != null && alarmitems[i].dummy)
						{
							Logger.log("models.Alarmobject", Log.ERROR, "dummy: " + key);
							Sentry.captureException(new NullPointerException("jsonobject, retrieve from server"));
						}
						addUpdate[a] = jobj;
						a++;
					}
					else
					{
						JSONObject jobj = b.getItemObject(Bestandsdaten.Itemtype.ALARM, ids[i], ucr);

						if (jobj != null){
							alarmitems[i] = new Alarmitem(jobj);
							if (alarmitems[i] != null && alarmitems[i].unread)
								unread++;
						}
						else
						{
							Logger.log("models.Alarmobject",Log.ERROR,"jsonobject null! " + ids[i]);
							// The slot stays null until the thread succeeds; getAlarm and filter
							// skip it meanwhile.
							new RequestThread(context,i, ids[i]).start();
							faulty = true;
						}
					}
				} catch (Exception e)
				{
					Logger.log("models.Alarmobject", 6, "2-1: " + e);
					faulty = true;
				}

			}



			if (faulty) {
				b.faultyData();
			}

			// Runs even when faulty is set, so the objects that did arrive are still stored.
			b.updateItems(Bestandsdaten.Itemtype.ALARM, ids, addUpdate,ucr);

		}
		else{
			Logger.log("models.Alarmobject",Log.ERROR,"no alarmitems!");
			alarmitems = new Alarmitem[0];
		}

	}



	public Alarmobject()
	{

	}

	/**
	 * Reads every id from the store. A missing object becomes a dummy item, while an exception
	 * leaves the slot null and resets the pull timestamp to 0. A null or empty arr leaves
	 * alarmitems null.
	 */
	public Alarmobject(JSONArray arr, int ucr, Bestandsdaten b)
	{

		int i;

		this.ucr = ucr;
		if (arr != null && arr.length() > 0)
		{
			alarmitems = new Alarmitem[arr.length()];
			unread = 0;

			for (i = 0; i < arr.length(); i++)
			{
				try
				{
					JSONObject jsonObject = b.getItemObject(Bestandsdaten.Itemtype.ALARM, arr.getInt(i), ucr);
					if (jsonObject == null)
						Logger.log("models.Alarmobject", Log.ERROR, "Alarmobject 1: json object null " + arr.getInt(i));
					alarmitems[i] = new Alarmitem(jsonObject);
					if (alarmitems[i] != null && alarmitems[i].unread)
						unread++;
				} catch (Exception e)
				{
					Logger.log("models.Alarmobject", 6, "1-1: " + e);
					b.setPullTimestamp(0L);
				}
			}
		}

	}

	/**
	 * Puts the alarm first, so [A,B] becomes [new,A,B]; the list is one longer, so toArray
	 * allocates a new array. On the null path, editable is not set.
	 */
	public final void appendAlarm(Alarmitem alarm) {

		if (alarmitems == null) {
			alarmitems = new Alarmitem[1];
			alarmitems[0] = alarm;
			Logger.log("models.Alarmobject", Log.ERROR, "appendAlarm alarmitems was null");

			return;
		}

		ArrayList<Alarmitem> list = new ArrayList<>(Arrays.asList(alarmitems));

		alarm.editable = true;

		list.add(0, alarm);
		alarmitems = list.toArray(alarmitems);
	}

	/**
	 * unread is raised before the dummy check, and a dummy item is counted but not added. Returns
	 * the new id, or -1 when parsing throws.
	 */
	public final int appendAlarm(JSONObject jsonObject) {
		try {
			Alarmitem alarm = new Alarmitem(jsonObject);

			alarm.unread = true;
			alarm.editable = true;
			unread++;

			if (!alarm.dummy)
				appendAlarm(alarm);

			return alarm.id;
		} catch (JSONException e) {
			Logger.log("models.Alarmobject", 6, "appendALarm: " + e, e);
		}

		return -1;
	}

	/**
	 * Linear scan that returns the first item with a matching id, or null.
	 */
	public final Alarmitem getAlarm(int alarmID)
	{
		if (alarmitems != null)
		{
			for (Alarmitem alarm : alarmitems)
			{
				if (alarm == null)
					continue;
				if (alarm.id == alarmID)
					return alarm;
			}
		}

		return null;
	}

	/**
	 * Returns only the unread items, in list order, and an empty array when there is no list.
	 */
	public final Alarmitem[] filter()
	{
		if (alarmitems != null)
		{
			ArrayList result = new ArrayList(alarmitems.length);

			for(Alarmitem alarmitem: alarmitems)
			{
				if(alarmitem != null)
					if (alarmitem.unread) {
						result.add(alarmitem);
					}
			}

			return (Alarmitem[]) result.toArray(new Alarmitem[result.size()]);
		}
		else
		{
			return (Alarmitem[]) new Alarmitem[0];
		}
	}

	/** The link that marks all alarms of this unit read (AlarmFragment's "mark all read"). */
	public final String[] getUnreadLinks() {
		return new String[]{"https://app.messaging.example/api/v2/alarms/read-all?ucr=" + ucr};
	}

	/** The server took "mark all read": the list shows every alarm read. */
	public final void confirmAlert(Context context, Cluster cluster) {
		// Only the in-memory flags and counter change here.
		if (alarmitems != null)
			for (Alarmitem alarmitem : alarmitems)
				if (alarmitem != null)
					alarmitem.unread = false;
		unread = 0;
	}

	/**
	 * As an inner class, it writes into the enclosing object's alarmitems, unread and ucr.
	 */
	public class RequestThread extends Thread {

		public final Context context;
		public final int position;
		public final int mAlarmID;

		public RequestThread(final Context context, final int position, final int alarmID) {
			this.context = context;
			this.position = position;
			this.mAlarmID = alarmID;
		}

		@Override
		public final void run() {
			final int position = this.position;
			final Context context = this.context;
			if (context == null)
				return;
			final ServiceHandler sh = new ServiceHandler(context);

			Bestandsdaten b = Bestandsdaten.getMiniInstance(context);

			ArrayList params = new ArrayList<>();
			final Pair<String, Integer> resp = sh.makeServiceCallWithParams(1, "https://app.alarm-platform.example/api/v2/alarms/" + mAlarmID, params);
			if (resp != null) {
				Logger.log("models.Alarmobject", Log.DEBUG, resp.second + " " + ((resp.first != null) ? resp.first : "resp.first null"));
				// Only a 200 response with a body and "success" true fills the slot and stores the
				// item. Every other outcome is only logged, and the slot stays null.
				if (resp.second == 200 && resp.first != null) {

					try {
						JSONObject a = new JSONObject(resp.first);

						if (a.optBoolean("success", false)){
							JSONObject jsonObject = a.getJSONObject("data");
							alarmitems[position] = new Alarmitem(jsonObject);

							if (alarmitems[position] != null && alarmitems[position].unread)
								unread = unread + 1;

							b.putItems(Bestandsdaten.Itemtype.ALARM, new JSONObject[]{jsonObject}, ucr);

						}
					} catch (JSONException e) {
						Sentry.captureException(e);
						return;
					}
				} else {
					Logger.log("models.Alarmobject",Log.ERROR, resp.second + " RequestItem response " + ((resp.first != null) ? resp.first : ""));
				}
			} else {
				Logger.log("Resp pair!");
			}
		}
	}
}
