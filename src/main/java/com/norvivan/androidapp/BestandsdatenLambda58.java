/*
 * Runs one of three background jobs on a Bestandsdaten instance, selected by kind, using an int id
 * and a payload whose type depends on the kind. Kind 0 upserts a string value under that id into
 * the KEYS table. Kind 1 waits for an access token of at least eight characters, then sends the
 * string to the device-token endpoint for a positive registration id. Kind 2 writes each geofence
 * in an array as a row tagged with the id. The database kinds share the instance's db handle and
 * reopen it from the helper when it is null or closed.
 */
package com.norvivan.androidapp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;

import com.norvivan.androidapp.helper.DiveraException;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.GeoFence;

import io.sentry.Sentry;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Random;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public final class BestandsdatenLambda58 implements Runnable {
    public final int kind;
    public final Bestandsdaten bestandsdaten;
    /**
     * The row key for kind 0, the registration id appended to the URL for kind 1, and the ucr
     * value stored with every fence row for kind 2.
     */
    public final int id;
    /**
     * Holds a String for kinds 0 and 1 and a GeoFence array for kind 2; run casts it according to
     * kind.
     */
    public final Serializable payload;

    /**
     * Takes kind from the caller; used for the two string-based jobs.
     */
    public BestandsdatenLambda58(Bestandsdaten bestandsdaten, int id, String value, int kind) {
        this.kind = kind;
        this.bestandsdaten = bestandsdaten;
        this.id = id;
        this.payload = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        int id = this.id;
        Serializable payload = this.payload;
        Bestandsdaten bestandsdaten = this.bestandsdaten;
        ContentValues contentValues;
        switch (i) {
            case 0:
                String value = (String) payload;
                SimpleDateFormat simpleDateFormat = Bestandsdaten.diveraDateFormat;
                try {
                    SQLiteDatabase db = bestandsdaten.db;
                    if (db == null || !db.isOpen()) {
                        bestandsdaten.db = bestandsdaten.dbHelper.getWritableDatabase();
                    }
                    contentValues = new ContentValues();
                    contentValues.put("id", Integer.valueOf(id));
                    contentValues.put("value", value);
                    // Conflict mode 5 replaces a row that clashes on a unique key, so if id is
                    // unique, saving id 12 twice leaves only the later value.
                    bestandsdaten.db.insertWithOnConflict("KEYS", null, contentValues, 5);
                    return;
                } catch (SQLiteException e) {
                    Logger.log("Bestandsdaten", 6, "updateValueString, no retry implemented " + e);
                    Sentry.captureException(e);
                    return;
                }
            case 1:
                String str = (String) payload;
                SimpleDateFormat simpleDateFormat2 = Bestandsdaten.diveraDateFormat;
                int regId = id;
                // Polls once a minute until getAccessToken returns at least eight characters; an
                // interrupt only ends the current pause and the loop keeps waiting, so this blocks
                // its thread for as long as no such token exists.
                while (bestandsdaten.getAccessToken().length() < 8) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e2) {
                        Logger.log("Bestandsdaten", 6, e2.toString());
                    }
                }
                // Only positive ids reach the server; 0 or a negative id is logged and reported as
                // a DiveraNPException, and no request is made.
                if (regId > 0) {
                    // The id is appended to the path, so 42 gives .../user-device-tokens/42; a
                    // null reply is logged and reported, and the job ends the same way as after an
                    // answer.
                    if (bestandsdaten.serverCall(3, 0, "https://app.example/api/v2/user-device-tokens/" + regId, str) == null) {
                        Logger.log("Bestandsdaten", 6, "deactivatedecivetoken: received no answer, maybe device already deleted?");
                        Sentry.captureException(new DiveraException("deactivatedecivetoken: received no answer, maybe device already deleted?"));
                        return;
                    }
                    return;
                }
                Logger.log("Bestandsdaten", 6, "deactivatedecivetoken: regID issue! " + regId);
                Sentry.captureException(new DiveraNPException("regid", 0));
                return;
            default:
                GeoFence[] fences = (GeoFence[]) payload;
                SQLiteOpenHelper dbHelper = bestandsdaten.dbHelper;
                try {
                    SQLiteDatabase db = bestandsdaten.db;
                    if (db == null || !db.isOpen()) {
                        bestandsdaten.db = dbHelper.getWritableDatabase();
                    }
                    int length = fences.length;
                    int i2 = 0;
                    // Writes one row per fence: with ucr 7 and fences with ids 1 and 2, rows (7,
                    // 1, text) and (7, 2, text) are written, each replacing any clash; there is no
                    // transaction, so a failure midway leaves the earlier rows in place.
                    while (i2 < length) {
                        GeoFence geoFence = fences[i2];
                        contentValues = new ContentValues();
                        contentValues.put("ucr", Integer.valueOf(id));
                        contentValues.put("id", Integer.valueOf(geoFence.id));
                        contentValues.put("text", geoFence.text);
                        bestandsdaten.db.insertWithOnConflict("local_geofence", null, contentValues, 5);
                        i2++;
                    }
                    return;
                } catch (SQLiteException e3) {
                    Logger.log("Bestandsdaten", 6, "addUCR() SQLE, will retry: " + e3);
                    try {
                        // Waits a random 0 to 499 ms before the single retry.
                        Thread.sleep(new Random().nextInt(500));
                    } catch (InterruptedException e4) {
                        Logger.log("Bestandsdaten", 6, "addUCR " + e3);
                    }
                    try {
                        // The retry uses a local handle from the helper and rewrites every fence
                        // from the start, so fences written before the failure are written again.
                        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
                        int length2 = fences.length;
                        int i2 = 0;
                        while (i2 < length2) {
                            GeoFence geoFence2 = fences[i2];
                            contentValues = new ContentValues();
                            contentValues.put("ucr", Integer.valueOf(id));
                            contentValues.put("id", Integer.valueOf(geoFence2.id));
                            contentValues.put("text", geoFence2.text);
                            writableDatabase.insertWithOnConflict("local_geofence", null, contentValues, 5);
                            i2++;
                        }
                        return;
                    } catch (SQLiteException e5) {
                        // A second failure ends the job after reporting; the first exception is
                        // only logged and is never sent to Sentry.
                        Logger.log("Bestandsdaten", 6, "addUCR SQLed AGAIN");
                        Sentry.captureException(e5);
                        return;
                    }
                }
        }
    }

    /**
     * Fixes kind to 2, so run takes the geofence branch with ucr as the id.
     */
    public BestandsdatenLambda58(Bestandsdaten bestandsdaten, GeoFence[] fences, int ucr) {
        this.kind = 2;
        this.bestandsdaten = bestandsdaten;
        this.payload = fences;
        this.id = ucr;
    }
}
