/*
 * Runs one of three database jobs on a shared Bestandsdaten instance, chosen by classId: 0 stores
 * the credentials JSON as one row, 1 deletes rows matching a where clause from a fixed list of
 * tables, and any other value writes JSON strings per ucr into tables derived from their object
 * type. All jobs use the instance's SQLCipher helper and its shared db field, opening the handle
 * when it is null or closed. The delete and item jobs retry once after a random pause under 500 ms
 * and report a second failure to Sentry; the credentials job has no retry.
 */
package com.norvivan.androidapp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public final class BestandsdatenLambda44 implements Runnable{
    public final int classId;
    public final Bestandsdaten bestandsdaten;
    /**
     * Must be a String for classId 0 and 1, and otherwise a HashMap from ucr to type-to-JSON maps;
     * a mismatch throws ClassCastException in run.
     */
    public final Serializable payload;

    public BestandsdatenLambda44(Bestandsdaten classInstance, Serializable object, int classid) {
        classId = classid;
        bestandsdaten = classInstance;
        payload = object;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0:
                putCredentials((String) payload);
                break;
            case 1:
                deleteUCRdata((String) payload);
                break;
            default:
                // The cast is unchecked: generics are erased, so only the HashMap type is verified
                // here, and wrong key or value types fail later inside putItems.
                putItems((HashMap<String, Map<Bestandsdaten.Objecttype, String>>) payload);
                break;

        }
    }

    /**
     * Has no try/catch, so a SQLiteException propagates out of run to the executing thread.
     */
    private void putCredentials(String json) {
        SQLiteOpenHelper dbHWR = bestandsdaten.dbHelper;
        if ((bestandsdaten.db == null) || (!bestandsdaten.db.isOpen())) {
            bestandsdaten.db = dbHWR.getWritableDatabase();
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", 1);
        contentValues.put("value", json);
        // Conflict algorithm 5 is replace: when the row conflicts on a unique key such as id, the
        // old value is overwritten instead of the insert failing.
        bestandsdaten.db.insertWithOnConflict("credentials", null, contentValues, 5);
    }

    /**
     * There is no transaction, so if a delete fails midway the earlier tables are already cleared;
     * the retry starts again from the first table, which is harmless because repeating a delete
     * removes nothing more. A null where clause empties every listed table.
     */
    private void deleteUCRdata(String where) {
        SQLiteDatabase db;
        SQLiteOpenHelper dbHWR = bestandsdaten.dbHelper;
        try {
            if ((bestandsdaten.db == null) || (!bestandsdaten.db.isOpen())) {
                bestandsdaten.db = dbHWR.getWritableDatabase();
            }
            bestandsdaten.db.delete("localmonitor", where, null);
            bestandsdaten.db.delete("newssorting", where, null);
            bestandsdaten.db.delete("newsitem", where, null);
            bestandsdaten.db.delete("alarmsorting", where, null);
            bestandsdaten.db.delete("alarmitem", where, null);
            bestandsdaten.db.delete("messagechannelsorting", where, null);
            bestandsdaten.db.delete("dmsorting", where, null);
            bestandsdaten.db.delete("eventsorting", where, null);
            bestandsdaten.db.delete("eventitem", where, null);
            bestandsdaten.db.delete("ucrobj", where, null);
            bestandsdaten.db.delete("user", where, null);
            bestandsdaten.db.delete("status", where, null);
            bestandsdaten.db.delete("cluster", where, null);
            bestandsdaten.db.delete("monitor", where, null);
            bestandsdaten.db.delete("localmonitor", where, null);
            bestandsdaten.db.delete("local_geofence", where, null);
            bestandsdaten.db.delete("consumer", where, null);
            bestandsdaten.db.delete("DM", where, null);
            bestandsdaten.db.delete("dmsorting", where, null);
            bestandsdaten.db.delete("phonenumbers", where, null);
            bestandsdaten.db.delete("qualification", where, null);
            bestandsdaten.db.delete("statusplanitem", where, null);
            bestandsdaten.db.delete("statusplansorting", where, null);
            bestandsdaten.db.delete("MESSAGE_CHANNEL", where, null);        } catch (SQLiteException SQLE) {
            Logger.log("Bestandsdaten", Log.ERROR, "deleteitemsupdateItems, SQLE will retry " + SQLE);
            try {
                Thread.sleep(new Random().nextInt(500));
            } catch (InterruptedException ie) {
                Logger.log("Bestandsdaten", Log.ERROR, "putitem " + SQLE);
            }
            try {
                // The retry always reopens the database and stores the new handle in the shared
                // field, unlike the putItems retry.
                db = bestandsdaten.db = dbHWR.getWritableDatabase();
                db.delete("localmonitor", where, null);
                db.delete("newssorting", where, null);
                db.delete("newsitem", where, null);
                db.delete("alarmsorting", where, null);
                db.delete("alarmitem", where, null);
                db.delete("messagechannelsorting", where, null);
                db.delete("dmsorting", where, null);
                db.delete("eventsorting", where, null);
                db.delete("eventitem", where, null);
                db.delete("ucrobj", where, null);
                db.delete("user", where, null);
                db.delete("status", where, null);
                db.delete("cluster", where, null);
                db.delete("monitor", where, null);
                db.delete("localmonitor", where, null);
                db.delete("local_geofence", where, null);
                db.delete("consumer", where, null);
                db.delete("DM", where, null);
                db.delete("dmsorting", where, null);
                db.delete("phonenumbers", where, null);
                db.delete("qualification", where, null);
                db.delete("statusplanitem", where, null);
                db.delete("statusplansorting", where, null);
                db.delete("MESSAGE_CHANNEL", where, null);

            } catch (SQLiteException SQLEd) {
                Logger.log("Bestandsdaten", Log.ERROR, "deleteUCRdata SQLed AGAIN");
                Sentry.captureException(SQLEd);
            }
        }
    }

    /**
     * Writes one row per ucr and object type: an entry for ucr u1 holding two types produces two
     * rows, each with ucr u1 and its JSON, one in each type's table, and each replaces a
     * conflicting row.
     */
    private void putItems(HashMap<String, Map<Bestandsdaten.Objecttype, String>> items) {
        SQLiteDatabase db;
        SQLiteOpenHelper dbHWR = bestandsdaten.dbHelper;
        try {
            if ((bestandsdaten.db == null) || (!bestandsdaten.db.isOpen())) {
                bestandsdaten.db = dbHWR.getWritableDatabase();
            }
            for (Map.Entry<String, Map<Bestandsdaten.Objecttype, String>> objects : items.entrySet()) {
                String ucr = objects.getKey();
                Map<Bestandsdaten.Objecttype, String> object = objects.getValue();
                for (Map.Entry<Bestandsdaten.Objecttype, String> current : object.entrySet()) {
                    String json = current.getValue();
                    Bestandsdaten.Objecttype type = current.getKey();
                    // Each row has its own retry, so one failing row does not stop the rest of the
                    // loop.
                    try {
                        String table = Bestandsdaten.typeToTable(type);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("ucr", ucr);
                        contentValues.put("json", json);
                        bestandsdaten.db.insertWithOnConflict(table, null, contentValues, 5);
                    } catch (SQLiteException SQLE) {
                        Logger.log("Bestandsdaten", Log.ERROR, "putItems updateString() SQLE, will retry: " + SQLE);
                        try {
                            Thread.sleep(new Random().nextInt(500));
                        } catch (InterruptedException ie) {
                            Logger.log("Bestandsdaten", Log.ERROR, "updatestring " + SQLE);
                        }
                        try {
                            // The retry handle stays local and is not written back to the shared
                            // field.
                            db = dbHWR.getWritableDatabase();
                            String table = Bestandsdaten.typeToTable(type);

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("ucr", ucr);
                            contentValues.put("json", json);
                            db.insertWithOnConflict(table, null, contentValues, 5);
                        } catch (SQLiteException SQLE2) {
                            Logger.log("Bestandsdaten", Log.ERROR, "putItems updateString SQLed AGAIN");
                            Sentry.captureException(SQLE2);
                        }
                    }
                }
            }
        } catch (SQLiteException SQLE) {
            Logger.log("Bestandsdaten", Log.ERROR, "putItems, no retry left " + SQLE);
            Sentry.captureException(SQLE);
        }
    }
}
