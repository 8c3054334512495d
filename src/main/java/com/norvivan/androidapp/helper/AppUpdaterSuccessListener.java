/*
 * Handles the AppUpdateInfo delivered by an update check and also launches the Play update screen
 * from MainActivity. Id 0 resumes: it shows the install snackbar for a finished download and
 * restarts an immediate flow already in progress. Any other id decides a new update. Priority 4 or
 * higher starts an immediate update. Being stale 14 or more days with flexible allowed starts a
 * flexible one; otherwise the FAB is shown for a manual start. When no update is available, the
 * FAB is hidden. Instances with id 2 are passed as the starter to startUpdateFlowForResult.
 */
package com.norvivan.androidapp.helper;

import android.content.IntentSender;
import android.util.Log;

import com.norvivan.androidapp.activity.MainActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.common.IntentSenderForResultStarter;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import io.sentry.Sentry;

/**
 * onSuccessListener to start AppInnerUpdate, it checks available update and number of days available
 */
public final class AppUpdaterSuccessListener implements OnSuccessListener, IntentSenderForResultStarter {
    private final AppUpdater updater;
    private final int classId;

    public AppUpdaterSuccessListener(AppUpdater updater, int id) {
        this.classId = id;
        this.updater = updater;
    }

    @Override
    public void onSuccess(Object o) {
        switch (classId) {
            case 0 -> {
                AppUpdateInfo appUpdateInfo = (AppUpdateInfo) o;
                // These two checks are independent, not else-if, so one result can trigger both
                // the snackbar and the restarted flow.
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    updater.popupSnackbarForCompleteUpdate();
                }
                // Calling startUpdateFlowForResult with IMMEDIATE again brings the running
                // update's screen back to the foreground.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) { // resume an update that is already in progress
                    try {
                        updater.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, new AppUpdaterSuccessListener(updater, 2), AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), 0);
                    } catch (IntentSender.SendIntentException e) {
                        Logger.log("AppUpdater", Log.ERROR, "update intent " + e);
                        Sentry.captureException(e);
                    }

                }
            }
            default -> {
                // trigger AppUpdate
                AppUpdateInfo appUpdateInfo = (AppUpdateInfo) o;
                MainActivity activity = updater.mainActivity;
                // Every other availability value, including an update already in progress, falls
                // to the else branch and hides the FAB.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    Logger.log("AppUpdater", Log.DEBUG, "update available");
                    // fetch count of days
                    java.lang.Integer mnrOfDays = appUpdateInfo.clientVersionStalenessDays();


                    // check if immediate update is allowed
                    AppUpdateOptions options = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build();
                    // Priority ranges from 0 to 5, so only 4 and 5 qualify; e.g. priority 3 skips
                    // the immediate flow even when it is allowed.
                    if ((appUpdateInfo.updatePriority() >= 4) && appUpdateInfo.isUpdateTypeAllowed(options)) {
                        Logger.log("AppUpdater", Log.DEBUG, "Starting immediate update!");
                        // hide button, deactivate
                        updater.setVisibilityFAB(false);
                        // Must register listener before attempting update
                        updater.installStateUpdatedListener = new AppUpdaterInstallStateListener(updater, 1);
                        // Id 1 selects the listener's default (immediate) branch; this replaces
                        // any listener reference stored earlier on the updater.
                        updater.appUpdateManager.registerListener(updater.installStateUpdatedListener);

                        try {
                            updater.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, new AppUpdaterSuccessListener(updater, 2), AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), 0);
                        } catch (IntentSender.SendIntentException e) {
                            Logger.log("AppUpdater", Log.ERROR, "update intent " + e);
                            Sentry.captureException(e);
                        }
                    }


                    Logger.log("AppUpdater", Log.DEBUG, "14 stalenessdays " + ((mnrOfDays == null) ? "null" : mnrOfDays.toString())); // days since last update was available
                    // clientVersionStalenessDays is null when the store does not know the
                    // staleness, so null never starts a flexible update. This is not an else of
                    // the immediate check: priority 4 with 20 stale days requests both flows,
                    // while 10 stale days shows the FAB instead.
                    if (mnrOfDays != null && mnrOfDays >= 14 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE).build()))
                    {
                        Logger.log("AppUpdater", Log.DEBUG, "Starting flexible Update");
                        updater.startFlexibleUpdate(appUpdateInfo);
                    } else if(activity.appUpdateFAB != null){
                        // set button visible
                        updater.setVisibilityFAB(true);
                        // Each check installs a new click listener holding the latest
                        // AppUpdateInfo, replacing the previous one.
                        activity.appUpdateFAB.setOnClickListener(new AppUpdaterActionListener(updater, 0, appUpdateInfo));
                    }
                } else {
                    // hide button, app is up to date
                    Logger.log("AppUpdater", Log.DEBUG, "no update available");
                    updater.setVisibilityFAB(false);
                }
            }
        }
    }

    /** the update flow's screen is started from the main activity */
    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, android.content.Intent fillInIntent, int flagsMask,
                                           int flagsValues, int extraFlags, android.os.Bundle options) throws IntentSender.SendIntentException {
        // Delegating to the activity delivers the flow's result to MainActivity with the request
        // code given by the caller, 0 at every call site in this file.
        updater.mainActivity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }
}
