/*
 * Runs one of three background jobs on a shared Bestandsdaten, chosen by classId, with first and
 * second holding that job's inputs. Id 0 writes a batch of JSON items for a ucr into their item
 * table, reusing the database handle opened on demand and retrying the whole batch once after an
 * SQLiteException. Id 1 posts a month request to the calendar endpoint and merges the returned
 * calendar into the ucr's central Calendarobject, creating it if absent. Any other id fetches
 * number and name monitor data for each local monitor of the ucr. The calendar job always ends
 * with a broadcast, and the monitor job does too unless no local monitor object exists.
 */
package com.norvivan.androidapp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Calendarobject;
import com.norvivan.androidapp.models.Localmonitor;
import com.norvivan.androidapp.models.Localmonitorobject;
import com.norvivan.androidapp.models.NameMonitor;
import com.norvivan.androidapp.models.NumberMonitor;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BestandsdatenLambda50 implements Runnable {
    /**
     * Selects the branch of run(): 0 stores items, 1 fetches a calendar month, and any other value
     * fetches local monitors.
     */
    public final int classId;
    public final Bestandsdaten bestandsdaten;
    /**
     * The types depend on the branch: Itemtype and JSONObject[] for 0, Date and ServiceHandler for
     * 1, and a possibly null Alarmitem with a ServiceHandler otherwise. run() casts to these
     * types, so a mismatch throws ClassCastException.
     */
    public final Object first;
    public final Object second;
    /**
     * The item job stores this ucr in every row, and the calendar and monitor jobs use it as their
     * lookup key.
     */
    public final int ucr;

    /**
     * Fixes classId to 2, which run() handles in its default branch, the local monitor fetch.
     */
    public BestandsdatenLambda50(Bestandsdaten bestandsdaten, int ucr, Alarmitem alarmitem, ServiceHandler serviceHandler) {
        this.classId = 2;
        this.bestandsdaten = bestandsdaten;
        this.ucr = ucr;
        this.first = alarmitem;
        this.second = serviceHandler;
    }

    public BestandsdatenLambda50(Bestandsdaten bestandsdaten, Object first, Object second, int ucr, int classId) {
        this.classId = classId;
        this.bestandsdaten = bestandsdaten;
        this.first = first;
        this.second = second;
        this.ucr = ucr;
    }

    @Override
    public final void run() {
        int ucr = this.ucr;
        Bestandsdaten bestandsdaten = this.bestandsdaten;
        switch (this.classId) {
            case 0: {
                Bestandsdaten.Itemtype itemtype = (Bestandsdaten.Itemtype) this.first;
                JSONObject[] objects = (JSONObject[]) this.second;
                SQLiteOpenHelper dbHelper = bestandsdaten.dbHelper;
                try {
                    SQLiteDatabase db = bestandsdaten.db;
                    // The shared handle is opened and stored only when it is missing or closed, so
                    // consecutive jobs reuse it.
                    if (db == null || !db.isOpen()) {
                        bestandsdaten.db = dbHelper.getWritableDatabase();
                    }
                    String table = Bestandsdaten.typeToTable(itemtype);
                    int length = objects.length;
                    int index = 0;
                    while (index < length) {
                        JSONObject object = objects[index];
                        // A null entry is logged and skipped. An object whose "id" is missing or
                        // not convertible to an int throws JSONException, which skips only that
                        // object and sends the error to Sentry.
                        if (object != null) {
                            try {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("ucr", Integer.valueOf(ucr));
                                contentValues.put("id", Integer.valueOf(object.getInt("id")));
                                contentValues.put("json", object.toString());
                                // Conflict algorithm 5 is CONFLICT_REPLACE, so rows clashing on a
                                // unique key are replaced. This lets the retry below rewrite rows
                                // stored before the error without a conflict failure.
                                bestandsdaten.db.insertWithOnConflict(table, (String) null, contentValues, 5);
                            } catch (JSONException e) {
                                Sentry.captureException(e);
                            }
                        } else {
                            Logger.log("Bestandsdaten", 6, "putItems: jsonobject null " + ucr + " " + itemtype);
                        }
                        index++;
                    }
                    // Returning here keeps the success path out of the retry code below.
                    return;
                } catch (SQLiteException e) {
                    Logger.log("Bestandsdaten", 6, " putitem, will retry: " + e);
                    try {
                        Thread.sleep((long) new Random().nextInt(500));
                    } catch (InterruptedException e2) {
                        Logger.log("Bestandsdaten", 6, "putitem " + e);
                    }
                    try {
                        // Unlike the first attempt, the retry always fetches a new handle and
                        // stores it on bestandsdaten.
                        bestandsdaten.db = dbHelper.getWritableDatabase();
                        String retryTable = Bestandsdaten.typeToTable(itemtype);
                        int retryLength = objects.length;
                        int retryIndex = 0;
                        while (retryIndex < retryLength) {
                            JSONObject object = objects[retryIndex];
                            if (object != null) {
                                try {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("ucr", Integer.valueOf(ucr));
                                    contentValues.put("id", Integer.valueOf(object.getInt("id")));
                                    contentValues.put("json", object.toString());
                                    bestandsdaten.db.insertWithOnConflict(retryTable, (String) null, contentValues, 5);
                                } catch (JSONException e4) {
                                    Sentry.captureException(e4);
                                }
                            } else {
                                Logger.log("Bestandsdaten", 6, "putItems: jsonobject null " + ucr + " " + itemtype);
                            }
                            retryIndex++;
                        }
                    } catch (SQLiteException e5) {
                        Logger.log("Bestandsdaten", 6, "putitem SQLed AGAIN");
                        Sentry.captureException(e5);
                    }
                    return;
                }
            }
            case 1: {
                Date date = (Date) this.first;
                ServiceHandler serviceHandler = (ServiceHandler) this.second;
                try {
                    // The body asks for a month view. The year uses four digits and the month has
                    // no leading zero, so month 3 is sent as "3", not "03".
                    JSONObject request = new JSONObject();
                    request.put("init", "false");
                    request.put("view", "month");
                    request.put("year", new SimpleDateFormat("yyyy").format(date));
                    request.put("month", new SimpleDateFormat("M").format(date));
                    String body = request.toString();
                    Bestandsdaten handlerBestandsdaten = serviceHandler.bestandsdaten;
                    Pair<String, Integer> pair;
                    try {
                        // When the handler's bestandsdaten has multiple ucrs, its activeUCR is
                        // appended as a query parameter.
                        if (handlerBestandsdaten.multipleUCR) {
                            String url = "https://app.alarmserver.example/api/getcalendar?ucr=" + handlerBestandsdaten.activeUCR;
                            pair = serviceHandler.makeServiceCall(2, url, body, true);
                        } else {
                            pair = serviceHandler.makeServiceCall(2, "https://app.alarmserver.example/api/getcalendar", body, true);
                        }
                    } catch (Exception e7) {
                        Sentry.captureException(e7);
                        pair = null;
                    }
                    // Only HTTP 200 is parsed. A null pair, another status, success false or a
                    // parse error all fall through to the broadcast whose last flag is false.
                    if (pair != null && ((Integer) pair.second).intValue() == 200) {
                        try {
                            JSONObject response = new JSONObject((String) pair.first);
                            if (response.getBoolean("success")) {
                                JSONObject data = response.getJSONObject("data");
                                Calendarobject centralCalendarobject = bestandsdaten.getCentralCalendarobject(ucr);
                                // If this ucr has no calendar yet, a new Calendarobject is built
                                // and stored at the array slot from
                                // getCentralStatusobjectPosition. Its key uses "M-yy", so month 3
                                // with two-digit year 25 gives "3-25".
                                if (centralCalendarobject == null) {
                                    int centralStatusobjectPosition = bestandsdaten.getCentralStatusobjectPosition(ucr);
                                    Calendarobject[] calendarobjects = bestandsdaten.centralCalendarobject;
                                    JSONArray calendar = data.getJSONArray("calendar");
                                    int activeUCR = bestandsdaten.activeUCR;
                                    String monthKey = new SimpleDateFormat("M-yy").format(date);
                                    calendarobjects[centralStatusobjectPosition] = new Calendarobject(calendar, activeUCR, bestandsdaten, monthKey);
                                    bestandsdaten.broadcast(false, true, true);
                                    return;
                                }
                                JSONArray calendar = data.getJSONArray("calendar");
                                int activeUCR = bestandsdaten.activeUCR;
                                new SimpleDateFormat("M-yy").format(date);
                                // An existing calendar gets the returned entries added to it
                                // instead of being replaced.
                                centralCalendarobject.addObjects(calendar, activeUCR, bestandsdaten);
                                bestandsdaten.broadcast(false, true, true);
                                return;
                            }
                        } catch (Exception e9) {
                            Logger.log("Bestandsdaten", 6, "FetchCalendar: " + e9);
                            Sentry.captureException(e9);
                        }
                    }
                } catch (JSONException e8) {
                    Logger.log("Bestandsdaten", 6, "FetchCalendar json: " + e8);
                    Sentry.captureException(e8);
                }
                // Every failure path of the calendar job reaches this line; successful paths
                // return after their own broadcast.
                bestandsdaten.broadcast(false, true, false);
                return;
            }
            default: {
                Alarmitem alarmitem = (Alarmitem) this.first;
                ServiceHandler serviceHandler = (ServiceHandler) this.second;
                Localmonitorobject localmonitorobject = bestandsdaten.getLocalmonitorobject(ucr);
                // With no local monitor object for ucr the job stops early and sends no broadcast.
                if (localmonitorobject == null) {
                    Log.e("lmo fetchM", "fetchMontor, lmo null!");
                    Logger.log("Bestandsdaten", 6, "fetchMontor, lmo null!");
                    return;
                }
                Localmonitor[] localmonitors = localmonitorobject.localmonitors;
                Log.i("Bestandsdaten", "lmo fetchMonitorDate " + localmonitors.length);
                // Requests run one after another on this thread, one per monitor; a failed request
                // affects only that monitor and the loop goes on.
                for (Localmonitor localmonitor : localmonitors) {
                    Logger.log("Bestandsdaten", 3, "lmo fetchMonitor: " + localmonitor.id);
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(new Pair("id", String.valueOf(localmonitor.id)));
                    // The alarm id is sent only when an Alarmitem was given, so a null Alarmitem
                    // sends just the monitor id.
                    if (alarmitem != null) {
                        arrayList.add(new Pair("alarm_id", String.valueOf(alarmitem.id)));
                    }
                    Pair<String, Integer> response = serviceHandler.makeServiceCallWithParams(1, "https://app.alarmserver.example/api/getlocalmonitor", arrayList);
                    // A null response is skipped silently, while a non-200 status is logged with
                    // the response body.
                    if (response != null) {
                        if (((Integer) response.second).intValue() != 200) {
                            Logger.log("Bestandsdaten", 6, response.second + " lmo server error " + ((String) response.first));
                        } else {
                            try {
                                JSONObject result = new JSONObject((String) response.first);
                                if (result.getBoolean("success")) {
                                    JSONObject data = result.getJSONObject("data");
                                    // Entry "1" of data becomes the NumberMonitor and entry "2"
                                    // the NameMonitor. If building the name monitor throws, the
                                    // new number monitor is already assigned while the old name
                                    // monitor stays.
                                    localmonitor.numberMonitor = new NumberMonitor(localmonitor.id, data.getJSONObject("1"));
                                    localmonitor.nameMonitor = new NameMonitor(localmonitor.id, data.getJSONObject("2"));
                                    Logger.log("Bestandsdaten", 3, "lmo numberMonitor: " + localmonitor.numberMonitor.localMonitorId);
                                } else {
                                    Logger.log("Bestandsdaten", 6, "lmo success false! " + result);
                                }
                            } catch (Exception e) {
                                Logger.log("Bestandsdaten", 6, e + " fetchMonitor: " + ((String) response.first));
                                Sentry.captureException(e);
                            }
                        }
                    }
                }
                // One broadcast follows all monitors, whatever their individual outcomes.
                bestandsdaten.broadcast(true, false, false);
                return;
            }
        }
    }
}
