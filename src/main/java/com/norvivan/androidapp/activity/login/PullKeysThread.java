package com.norvivan.androidapp.activity.login;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

/**
 * Thread that calls ServiceHandler.pullKeys with the application context; exceptions end it
 * quietly.
 */
class PullKeysThread extends Thread {
    public final LoginActivity activity;

    public PullKeysThread(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        try {
            // The application context is used so the work does not depend on the activity, which
            // finishes right after starting this thread.
            new ServiceHandler(this.activity.getApplicationContext()).pullKeys();
        } catch (Exception e) {
            // Any exception is logged at level 6 and the thread ends without rethrowing.
            Logger.log("LoginActivity", 6, "launchactivity keys: " + e);
        }
    }
}
