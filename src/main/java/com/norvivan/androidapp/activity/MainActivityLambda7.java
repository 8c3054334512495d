/*
 * Runs one of several MainActivity refresh tasks chosen by kind. Kinds 0 and 1 fetch data with
 * ServiceHandler.pull, then either broadcast the resulting Intent or call pwexpired. pwexpired is
 * called only when the result's pw_expired extra is set, no expiry dialog is open, and no 24-hour
 * postponement in the local settings is still running. Kinds 2 through 6 and the default refresh
 * the news or event message fragments (or both), or the direct-message view and bottom menu.
 */
package com.norvivan.androidapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.activity.home.DMFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.Date;

public final class MainActivityLambda7 implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityLambda7(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        MainActivity mainActivity = this.activity;
        Bestandsdaten.Itemtype eventType = Bestandsdaten.Itemtype.EVENT;
        Bestandsdaten.Itemtype newsType = Bestandsdaten.Itemtype.NEWS;
        switch (kind) {
            case 0:
                Bestandsdaten bestandsdaten = MainActivity.bestandsdaten;
                Logger.log("MainActivity", 3, "restart pull");
                Intent pull = new ServiceHandler(mainActivity.getApplicationContext()).pull();
                if (pull == null) {
                    Logger.log("MainActivity", 6, "Pull failed!");
                } else if (mainActivity.pwExpiredDialog != null || !pull.getBooleanExtra("pw_expired", false)) {
                    if (pull.getBooleanExtra("success", false)) {
                        Logger.log("MainActivity", 3, "sending broadcast!");
                        mainActivity.sendBroadcast(pull);
                    }
                } else {
                    // setPackage limits the broadcast to receivers in this app. expired_skip holds
                    // seconds, hence the multiplication by 1000. The prompt appears when the value
                    // is 0 or more than 86,400,000 ms (24 hours) old. For example, expired_skip
                    // 1,000,000 becomes 1,000,000,000 ms, so the prompt returns once the clock
                    // passes 1,086,400,000 ms.
                    pull.setPackage(mainActivity.getPackageName());
                    SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("DIVERA_LOCALSETTINGS", 0);
                    long skipTime = sharedPreferences.getLong("expired_skip", 0);
                    if (skipTime == 0 || new Date(skipTime * 1000).getTime() < System.currentTimeMillis() - 86400000) {
                        // Returning here means this pull sends no broadcast, even when it
                        // succeeded.
                        mainActivity.pwexpired(skipTime, sharedPreferences);
                        return;
                    } else if (pull.getBooleanExtra("success", false)) {
                        Logger.log("MainActivity", 3, "sending broadcast!");
                        mainActivity.sendBroadcast(pull);
                    }
                }
                return;
            case 1:
                Bestandsdaten bestandsdaten2 = MainActivity.bestandsdaten;
                // An interrupt is checked only before the pull starts. Once the pull has begun,
                // the rest of the cycle runs regardless.
                if (!Thread.currentThread().isInterrupted()) {
                    Logger.log("MainActivity", 3, "scheduled pull");
                    Intent pull2 = new ServiceHandler(mainActivity.getApplicationContext()).pull();
                    if (pull2 == null) {
                        Logger.log("MainActivity", 6, "Pull failed!");
                    } else if (mainActivity.pwExpiredDialog != null || !pull2.getBooleanExtra("pw_expired", false)) {
                        if (pull2.getBooleanExtra("success", false)) {
                            Logger.log("MainActivity", 3, "sending broadcast!");
                            // In this branch the successful broadcast is also limited to the app's
                            // package, as it is in the expiry branch.
                            pull2.setPackage(mainActivity.getPackageName());
                            mainActivity.sendBroadcast(pull2);
                        }
                    } else {
                        pull2.setPackage(mainActivity.getPackageName());
                        SharedPreferences sharedPreferences2 = mainActivity.getSharedPreferences("DIVERA_LOCALSETTINGS", 0);
                        long skipTime2 = sharedPreferences2.getLong("expired_skip", 0);
                        if (skipTime2 == 0 || new Date(skipTime2 * 1000).getTime() < System.currentTimeMillis() - 86400000) {
                            mainActivity.pwexpired(skipTime2, sharedPreferences2);
                            return;
                        } else if (pull2.getBooleanExtra("success", false)) {
                            Logger.log("MainActivity", 3, "sending broadcast!");
                            mainActivity.sendBroadcast(pull2);
                        }
                    }
                } else {
                    Logger.log("MainActivity", 3, "scheduled pull should - interrupted!");
                }
                return;
            case 2:
                mainActivity.updateMessageFragments();
                return;
            case 3:
                Bestandsdaten bestandsdaten3 = MainActivity.bestandsdaten;
                // News is refreshed before events.
                mainActivity.updateMessageFragments(newsType);
                mainActivity.updateMessageFragments(eventType);
                return;
            case 4:
                DMFragment dmFragment = mainActivity.dmFragment;
                if (dmFragment != null) {
                    dmFragment.updateView();
                }
                // setBottomMenu runs only once no direct messages are unread. setBottomMenuTo then
                // reselects the current page in either case.
                if (!MainActivity.bestandsdaten.unreadDMs()) {
                    mainActivity.setBottomMenu();
                }
                mainActivity.setBottomMenuTo(mainActivity.currentPage);
                return;
            case 5:
                Bestandsdaten bestandsdaten4 = MainActivity.bestandsdaten;
                mainActivity.updateMessageFragments(newsType);
                return;
            case 6:
                Bestandsdaten bestandsdaten5 = MainActivity.bestandsdaten;
                mainActivity.updateMessageFragments(eventType);
                return;
            // Any kind above 6 behaves like kind 3, refreshing news and then events.
            default:
                Bestandsdaten bestandsdaten6 = MainActivity.bestandsdaten;
                mainActivity.updateMessageFragments(newsType);
                mainActivity.updateMessageFragments(eventType);
                return;
        }
    }
}
