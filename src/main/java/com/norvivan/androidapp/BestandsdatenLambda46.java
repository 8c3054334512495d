/*
 * Inserts a list of ContentValues as rows of the table named by type.toString(), replacing rows
 * that conflict on a unique key. classId 0 writes at once through the shared db handle and retries
 * once after a random pause under 500 ms; any other value waits 5 seconds and makes a single
 * attempt on a freshly opened handle. SQLite failures are logged and reported to Sentry, not
 * rethrown.
 */
package com.norvivan.androidapp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norvivan.androidapp.constants.T;
import com.norvivan.androidapp.helper.DiveraException;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Random;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public final class BestandsdatenLambda46 implements Runnable{
    public final int classId;
    public final Bestandsdaten bestandsdaten;
    public final ArrayList<ContentValues> valuesList;
    public final T.Type type;

    public BestandsdatenLambda46(Bestandsdaten classInstance, ArrayList<ContentValues> contentValues, T.Type typ,int classNo){
        classId = classNo;
        bestandsdaten = classInstance;
        valuesList = contentValues;
        type = typ;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0:
                putValueString(valuesList, type);
                break;
            default:
                putValueStringFinallyWithRetry(valuesList, type);
                break;
        }
    }

    private void putValueString(ArrayList<ContentValues> alistcont, T.Type objectType) {
        SQLiteDatabase db;
        SQLiteOpenHelper dbHWR = bestandsdaten.dbHelper;
        try {
            if ((bestandsdaten.db == null) || (! bestandsdaten.db.isOpen())) {
                bestandsdaten.db = dbHWR.getWritableDatabase();
            }
            // Rechecks after opening; if the handle is still closed, the batch is dropped after
            // reporting, with no retry.
            if(bestandsdaten.db.isOpen()) {
                for (ContentValues element: alistcont){
                    // There is no transaction, so a failure midway leaves earlier rows written;
                    // the retry inserts the whole list again, and replace overwrites those rows
                    // instead of failing on them.
                    bestandsdaten.db.insertWithOnConflict(objectType.toString(), null, element, 5);
                }
            } else {
                Logger.log("Bestandsdaten",Log.ERROR,"db not open!");
                Sentry.captureException(new DiveraException("DB not open"));
            }
        } catch (SQLiteException SQLE) {
            Logger.log("Bestandsdaten", Log.ERROR, "putValueString SQLE, will retry: " + SQLE);
            try {
                Thread.sleep(new Random().nextInt(500));
            } catch (InterruptedException ie) {
                Logger.log("Bestandsdaten", Log.ERROR, "putValueString  " + SQLE);
            }
            try {
                // The retry handle is not stored in the shared field.
                db = dbHWR.getWritableDatabase();
                for (ContentValues cv : alistcont){
                    db.insertWithOnConflict(objectType.toString(), null, cv, 5);
                }
            }        catch(SQLiteException SQLEd){
                Logger.log("Bestandsdaten",Log.ERROR,"putValueString SQLed AGAIN");
                Sentry.captureException(SQLEd);
            }
        }
    }

    private void putValueStringFinallyWithRetry(ArrayList<ContentValues> contentValuesList, T.Type typ) {

        SimpleDateFormat diveraDateFormat = Bestandsdaten.diveraDateFormat;

        try {
            // Fixed 5 s delay; an interrupt is only logged and the write goes ahead at once.
            Thread.sleep(5000);
        } catch (InterruptedException ie) {
            Logger.log("Bestandsdaten", Log.ERROR, "putValueString sleeper interrupted");
        }

        try {
            // Opens its own handle and leaves the shared field untouched; a failure here is final.
            SQLiteDatabase db = bestandsdaten.dbHelper.getWritableDatabase();
            for(ContentValues cv : contentValuesList) {
                db.insertWithOnConflict(typ.toString(), null, cv, 5);
            }
        }   catch(SQLiteException SQLE){
            Logger.log("Bestandsdaten",Log.ERROR,"putvalueString failed finally after retry " + SQLE);
            Sentry.captureException(SQLE);
        }
    }
}
