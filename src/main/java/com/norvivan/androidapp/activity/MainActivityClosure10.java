/*
 * Background thread that asks a ServiceHandler built on the application context to pull, and
 * writes an error log entry instead of letting a failure end the thread.
 */
package com.norvivan.androidapp.activity;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

class MainActivityClosure10 extends Thread {
    private final MainActivity activity;

    public MainActivityClosure10(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            new ServiceHandler(activity.getApplicationContext()).pull();
        } catch (Exception e) {
            // Any exception is caught here, so a failed pull leaves only this log line and nothing
            // is rethrown.
            Logger.log("MainActivity", Log.ERROR, "handleExtras pull: " + e);
        }
    }
}
