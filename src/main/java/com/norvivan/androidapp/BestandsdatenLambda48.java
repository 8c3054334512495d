/*
 * Writes one JSON string for a ucr key into the table picked by the object type, as a Runnable for
 * a background thread. The database handle kept on the shared Bestandsdaten is opened only when
 * needed. The insert replaces any row it clashes with. On an SQLiteException the write is tried
 * once more after a short random pause, and if that also fails it is only logged and reported to
 * Sentry.
 */
package com.norvivan.androidapp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.Random;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public final class BestandsdatenLambda48 implements Runnable {
    public final Bestandsdaten bestandsdaten;
    public final Bestandsdaten.Objecttype objecttype;
    public final String json;
    public final String ucr;

    public BestandsdatenLambda48(Bestandsdaten bestandsdaten, Bestandsdaten.Objecttype objecttype, String ucr, String json) {
        this.bestandsdaten = bestandsdaten;
        this.objecttype = objecttype;
        this.ucr = ucr;
        this.json = json;
    }

    @Override
    public final void run() {
        Bestandsdaten.Objecttype objecttype = this.objecttype;
        String ucr = this.ucr;
        String json = this.json;
        Bestandsdaten bestandsdaten = this.bestandsdaten;
        SQLiteOpenHelper dbHelper = bestandsdaten.dbHelper;
        try {
            SQLiteDatabase db = bestandsdaten.db;
            // A missing or closed handle is reopened and stored back on bestandsdaten so later
            // writers reuse it.
            if (db == null || !db.isOpen()) {
                bestandsdaten.db = dbHelper.getWritableDatabase();
            }
            String table = Bestandsdaten.typeToTable(objecttype);
            ContentValues contentValues = new ContentValues();
            contentValues.put("ucr", ucr);
            contentValues.put("json", json);
            // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row clashing on a
            // unique key is replaced, not rejected.
            bestandsdaten.db.insertWithOnConflict(table, (String) null, contentValues, 5);
        } catch (SQLiteException e) {
            Logger.log("Bestandsdaten", 6, "updateString() SQLE, will retry: " + e);
            try {
                // A random pause of 0 to 499 ms spreads out retries from writers that failed at
                // the same moment.
                Thread.sleep((long) new Random().nextInt(500));
            } catch (InterruptedException e2) {
                Logger.log("Bestandsdaten", 6, "updatestring " + e);
            }
            try {
                // The retry writes through a freshly fetched handle held only in this local, so
                // bestandsdaten.db is left as it was.
                SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
                String retryTable = Bestandsdaten.typeToTable(objecttype);
                ContentValues retryValues = new ContentValues();
                retryValues.put("ucr", ucr);
                retryValues.put("json", json);
                writableDatabase.insertWithOnConflict(retryTable, (String) null, retryValues, 5);
            } catch (SQLiteException e3) {
                Logger.log("Bestandsdaten", 6, "updateString SQLed AGAIN");
                Sentry.captureException(e3);
            }
        }
    }
}
