/*
 * Runs one of several background jobs on a Bestandsdaten instance, chosen by the kind code given
 * at construction. Kinds 0 and 1 both write the websocket and API JWT values held on the instance
 * into the credentials table, retrying once after a five-second pause if SQLite throws. Kind 2
 * shows a long toast about a device token failure. Any other kind clears stored preferences for
 * five settings screens against the instance's centralClusters. The instance's database handle is
 * shared and is reopened from its helper when it is null or closed.
 */
package com.norvivan.androidapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.widget.Toast;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * Keeps no state besides these two fields, so all the work happens in run and the object can be
 * handed to a thread as a plain Runnable.
 */
public final class BestandsdatenLambda52 implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 save the JWTs, 2 shows the toast, and anything else runs
     * the preference cleanup.
     */
    public final int kind;
    /**
     * The instance whose fields are read here and whose db handle may be replaced while the job
     * runs.
     */
    public final Bestandsdaten bestandsdaten;

    public BestandsdatenLambda52(int kind, Bestandsdaten bestandsdaten) {
        this.kind = kind;
        this.bestandsdaten = bestandsdaten;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ContentValues contentValues;
        int i = this.kind;
        // credential row ids: 3 holds the websocket JWT, 4 the API JWT
        Integer apiKeyId = 4;
        Integer wsKeyId = 3;
        Bestandsdaten bestandsdaten = this.bestandsdaten;
        switch (i) {
            case 0:
                SQLiteOpenHelper dbHelper = bestandsdaten.dbHelper;
                try {
                    SQLiteDatabase db = bestandsdaten.db;
                    // Reuses the shared handle when it is open; otherwise a writable one is opened
                    // and stored back on the instance, so later jobs use it too.
                    if (db == null || !db.isOpen()) {
                        bestandsdaten.db = dbHelper.getWritableDatabase();
                    }
                    contentValues = new ContentValues();
                    contentValues.put("id", wsKeyId);
                    contentValues.put("value", bestandsdaten.jwtWS);
                    // Conflict mode 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row that clashes on
                    // a unique key, such as an existing id 3, is replaced rather than rejected.
                    bestandsdaten.db.insertWithOnConflict("credentials", null, contentValues, 5);
                    contentValues = new ContentValues();
                    contentValues.put("id", apiKeyId);
                    contentValues.put("value", bestandsdaten.jwtApi);
                    // The two writes are not in one transaction, so if this one throws, the
                    // websocket token is already saved and the retry writes both rows again.
                    bestandsdaten.db.insertWithOnConflict("credentials", null, contentValues, 5);
                    return;
                } catch (SQLiteException e) {
                    // The failure is logged and reported to Sentry, then the thread sleeps 5 s
                    // before one more attempt; an interrupt only cuts the pause short and the
                    // retry still runs.
                    Logger.log("Bestandsdaten", 6, "setJWT failed, will retry " + e);
                    Sentry.captureException(e);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie) {
                        Logger.log("Bestandsdaten", 6, "setJWT sleeper interrupted");
                    }
                }
                try {
                    // The retry opens a writable database from the helper and keeps it in a local
                    // variable, so the shared handle on the instance is left as it was.
                    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
                    contentValues = new ContentValues();
                    contentValues.put("id", wsKeyId);
                    contentValues.put("value", bestandsdaten.jwtWS);
                    writableDatabase.insertWithOnConflict("credentials", null, contentValues, 5);
                    contentValues = new ContentValues();
                    contentValues.put("id", apiKeyId);
                    contentValues.put("value", bestandsdaten.jwtApi);
                    writableDatabase.insertWithOnConflict("credentials", null, contentValues, 5);
                    return;
                } catch (SQLiteException e2) {
                    // A second failure is logged and reported, and the job ends without further
                    // attempts or any signal to the caller.
                    Logger.log("Bestandsdaten", 6, "setJWT failed finally after retry " + e2);
                    Sentry.captureException(e2);
                    return;
                }
            // Kind 1 runs the same save-and-retry steps as kind 0.
            case 1:
                SQLiteOpenHelper dbHelper2 = bestandsdaten.dbHelper;
                try {
                    SQLiteDatabase db = bestandsdaten.db;
                    if (db == null || !db.isOpen()) {
                        bestandsdaten.db = dbHelper2.getWritableDatabase();
                    }
                    contentValues = new ContentValues();
                    contentValues.put("id", wsKeyId);
                    contentValues.put("value", bestandsdaten.jwtWS);
                    bestandsdaten.db.insertWithOnConflict("credentials", null, contentValues, 5);
                    contentValues = new ContentValues();
                    contentValues.put("id", apiKeyId);
                    contentValues.put("value", bestandsdaten.jwtApi);
                    bestandsdaten.db.insertWithOnConflict("credentials", null, contentValues, 5);
                    return;
                } catch (SQLiteException e3) {
                    Logger.log("Bestandsdaten", 6, "setJWT failed, will retry " + e3);
                    Sentry.captureException(e3);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie2) {
                        Logger.log("Bestandsdaten", 6, "setJWT sleeper interrupted");
                    }
                }
                try {
                    SQLiteDatabase writableDatabase2 = dbHelper2.getWritableDatabase();
                    contentValues = new ContentValues();
                    contentValues.put("id", wsKeyId);
                    contentValues.put("value", bestandsdaten.jwtWS);
                    writableDatabase2.insertWithOnConflict("credentials", null, contentValues, 5);
                    contentValues = new ContentValues();
                    contentValues.put("id", apiKeyId);
                    contentValues.put("value", bestandsdaten.jwtApi);
                    writableDatabase2.insertWithOnConflict("credentials", null, contentValues, 5);
                    return;
                } catch (SQLiteException e4) {
                    Logger.log("Bestandsdaten", 6, "setJWT failed finally after retry " + e4);
                    Sentry.captureException(e4);
                    return;
                }
            case 2:
                SimpleDateFormat simpleDateFormat = Bestandsdaten.diveraDateFormat;
                try {
                    Context mContext = bestandsdaten.mContext;
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(mContext, mContext.getString(R.string.push_failure_devicetoken), 1).show();
                    return;
                } catch (Exception e5) {
                    // Any exception from building or showing the toast is logged with its stack
                    // and swallowed, so a toast failure does not end the calling thread.
                    Logger.log("Bestandsdaten", 6, "setDevicetoken toast failed " + e5, e5);
                    return;
                }
            // Reached by every kind other than 0, 1 and 2.
            default:
                Context context = bestandsdaten.mContext;
                if (bestandsdaten.centralClusters != null) {
                    Logger.log("Bestandsdaten", 3, "###loginSharedPrefCleanup start ###");
                    // Each call handles one settings-screen key against the same clusters and
                    // context, in the order listed.
                    Bestandsdaten.clearRequiredSharedPrefs("AlarmVolumeSettingsFragment", bestandsdaten.centralClusters, context);
                    Bestandsdaten.clearRequiredSharedPrefs("AlarmPopupSettingsFragment", bestandsdaten.centralClusters, context);
                    Bestandsdaten.clearRequiredSharedPrefs("SoundAlarmFragment", bestandsdaten.centralClusters, context);
                    Bestandsdaten.clearRequiredSharedPrefs("SoundMessageFragment", bestandsdaten.centralClusters, context);
                    Bestandsdaten.clearRequiredSharedPrefs("SoundMessengerFragment", bestandsdaten.centralClusters, context);
                    Logger.log("Bestandsdaten", 3, "### loginSharedPrefCleanup finished ###");
                    return;
                }
                // With no clusters nothing is cleared; the NullPointerException is created only to
                // attach a stack trace to the log entry and is never thrown.
                Logger.log("Bestandsdaten", 3, "loginSharedPrefCleanup centralClusters null", new NullPointerException("loginSharedPrefCleanup centralClusters null"));
                return;
        }
    }
}
