/*
 * Updates a batch of rows in the table named by type.toString(): the ContentValues at each index
 * apply to the rows whose single whereClause placeholder matches whereArgs at the same index. When
 * whereArgs is null or its length differs from valuesList, nothing is updated and only a log entry
 * is written. A SQLiteException triggers one retry on a freshly opened handle after a random pause
 * under 500 ms, and a second failure is reported to Sentry.
 */
package com.norvivan.androidapp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norvivan.androidapp.constants.T;
import com.norvivan.androidapp.helper.DiveraException;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Random;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public final class BestandsdatenLambda45 implements Runnable{
    public final Bestandsdaten bestandsdaten;
    public final String[] whereArgs;
    public final ArrayList<ContentValues> valuesList;
    public final T.Type type;
    /**
     * Needs exactly one ? placeholder, since each update binds a one-element argument array; "id =
     * ?" with whereArgs {"7", "9"} applies the first ContentValues to id 7 and the second to id 9.
     */
    public final String whereClause;

    public BestandsdatenLambda45(Bestandsdaten classInstance, String[] whereArgs, ArrayList<ContentValues> valuesList, T.Type objectType, String whereClause){
        bestandsdaten = classInstance;
        this.whereArgs = whereArgs; // may be null, but must be same length as valuesList, otherways error
        this.valuesList = valuesList;
        type = objectType;
        this.whereClause = whereClause;
    }

    @Override
    public void run() {
        SQLiteDatabase db;
        SQLiteOpenHelper dbHWR = bestandsdaten.dbHelper;
        try {
            if ((bestandsdaten.db == null) || (! bestandsdaten.db.isOpen())) {
                bestandsdaten.db = dbHWR.getWritableDatabase();
            }
            // The check runs before any update, so a mismatch leaves the table untouched rather
            // than half-updated.
            if (whereArgs != null && whereArgs.length == valuesList.size()) {
                for (int a = 0; a < valuesList.size(); a++) {
                    ContentValues cv = valuesList.get(a);
                    String wa = whereArgs[a];
                    String[] wap = {wa};
                    // Conflict algorithm 4 is ignore, so an update that would break a constraint
                    // is skipped without an exception.
                    bestandsdaten.db.updateWithOnConflict(type.toString(), cv, whereClause, wap, 4);
                }
            } else {
                Logger.log(
                        "Bestandsdaten",
                        Log.ERROR,
                        "updateValueString error "
                        +
                        (
                                (whereArgs == null)
                                        ?
                                        " whereARgs null "
                                        :
                                        (whereArgs.length + " " + valuesList.size())
                        )
                );
            }
        } catch (SQLiteException SQLE) {
            Logger.log("Bestandsdaten", Log.ERROR, "updateValueString SQLE, will retry: " + SQLE);
            try {
                Thread.sleep(new Random().nextInt(500));
            } catch (InterruptedException ie) {
                Logger.log("Bestandsdaten", Log.ERROR, "updateValueString  " + SQLE);
            }
            // There is no transaction, so the retry restarts at index 0 and rewrites any rows
            // already updated with the same values; its handle is not stored in the shared field.
            try {
                db = dbHWR.getWritableDatabase();
                if (whereArgs != null && whereArgs.length == valuesList.size()) {
                    for (int a = 0; a < valuesList.size(); a++) {
                        ContentValues cv = valuesList.get(a);
                        String wa = whereArgs[a];
                        String[] wap = {wa};
                        db.updateWithOnConflict(type.toString(), cv, whereClause, wap, 4);
                    }
                } else {
                    Logger.log(
                            "Bestandsdaten",
                            Log.ERROR,
                            "updateValueString error "
                            +
                            (
                                    (whereArgs == null)
                                            ?
                                            " whereARgs null "
                                            :
                                            (whereArgs.length + " " + valuesList.size())
                            )
                    );
                    // Only reachable when the first attempt threw while opening the database,
                    // since a mismatch there is logged without throwing.
                    Sentry.captureException(new DiveraException("updateValueStrings"));
                }
            } catch (SQLiteException SQLEd) {
                Logger.log("Bestandsdaten", Log.ERROR, "updateValueString SQLed AGAIN");
                Sentry.captureException(SQLEd);
            }
        }
    }
}
