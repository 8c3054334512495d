/*
 * Sends a report to Sentry with the message and all entries of the "DIVERA" shared preferences
 * attached as extras. It then captures a CrashReport exception carrying the message and logs it
 * with the activity name. Exceptions raised inside the try are caught and logged, not passed to
 * the caller.
 */
package com.norvivan.androidapp.helper;

import android.content.Context;
import android.util.Log;

import io.sentry.Sentry;

import java.util.Map;

public class Crashreport {

    /**
     * this is either used for crashes and reports
     *
     * @param activity activity name converted to human readable String
     */
    public static void reportCrash(Context context, String message, String activity)
    {
        try {


            Sentry.setExtra("AA message", message);

            for(Map.Entry<String, ?> entry: context.getSharedPreferences("DIVERA",  Context.MODE_PRIVATE).getAll().entrySet() ){
                try{
                   // A null value makes toString throw; catching it per entry still attaches the
                   // remaining entries.
                   Sentry.setExtra(entry.getKey(), entry.getValue().toString());

                }
                catch (NullPointerException e){
                    Sentry.captureException(e);

                }
            }



            // Wrapping the message in an exception makes Sentry record it as an error event with a
            // stack trace.
            Sentry.captureException(new CrashReport(message));


            Logger.log("Crashreport", Log.INFO, activity + ": " + message);
        } catch (Exception e) {
            Logger.log("Crashreport", Log.ERROR, e.toString());
        }

    }

    public static class CrashReport extends java.lang.Exception {
        public CrashReport(String text) {
            super(text);
        }
    }
}
