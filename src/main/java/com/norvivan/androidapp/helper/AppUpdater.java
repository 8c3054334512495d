/*
 * Runs the in-app update flow through the Play update service and shows its progress on the main
 * activity. It shows download progress in megabytes on a snackbar, then shows a snackbar whose
 * action installs the downloaded update. It also shows or hides the activity's update FAB and
 * starts flexible updates. The install-state and success listeners call back into these methods,
 * so progressSnackbar, previousProgress and installStateUpdatedListener persist between calls.
 * appUpdateManager starts as null and must be assigned before startFlexibleUpdate runs or a
 * completeUpdate click arrives.
 */
package com.norvivan.androidapp.helper;

import android.content.IntentSender;
import android.util.Log;


import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;

import io.sentry.Sentry;

public class AppUpdater {
    public final MainActivity mainActivity;
    public InstallStateUpdatedListener installStateUpdatedListener = null;
    public AppUpdateManager appUpdateManager = null;
    /**
     * Created on the first progress state that has an anchor view, then reused so later states
     * only change its text; dismissed in popupSnackbarForCompleteUpdate.
     */
    public Snackbar progressSnackbar;
    /**
     * Last megabyte value shown, compared against each new state so a repeated state does not
     * touch the snackbar again.
     */
    public double previousProgress = 0;

    public AppUpdater(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }


    /**
     * shows the download progress to the user on a snackbar
     *
     * @param installState install state from the update service
     */
    public final void downloadingProgress(InstallState installState) {
        long curr = installState.bytesDownloaded();
        long total = installState.totalBytesToDownload();
        // Multiplying by 1.0 makes this a floating-point division, so fractions survive, e.g.
        // 5,767,168 bytes / 1,048,576 = 5.5 MB rather than 5.
        double progressShort = (curr * 1.0) / (1024 * 1024);

        // progressShort is not rounded, so any change in the byte count passes this check; only
        // states with an identical byte count are skipped.
        if (progressShort != previousProgress) {
            Logger.log("AppUpdater", Log.DEBUG, progressShort + " update downloading: " + curr + "/" + total);
            previousProgress = progressShort;
            if (progressSnackbar == null) { // create new snackbar with progress
                Log.i("AppUpdater", "no progressSnackbar, creating new one");
                if (mainActivity.snackbarposition != null) {
                    // Both values are printed with one decimal in the default locale, e.g. "5.5"
                    // of "12.0"; LENGTH_INDEFINITE keeps the snackbar up until it is dismissed
                    // explicitly.
                    progressSnackbar = Snackbar.make(mainActivity.snackbarposition, mainActivity.getString(R.string.app_update_progress, String.format("%.1f", progressShort), String.format("%.1f", (1.0 * total) / (1024 * 1024))), Snackbar.LENGTH_INDEFINITE);
                    progressSnackbar.show();
                } else {
                    // No snackbar is made here, so progressSnackbar stays null and the next
                    // progress state tries to create it again.
                    Logger.log("AppUpdater", Log.ERROR, "snackbarpostion == null on popupSnackbarForCompleteUpdate()");
                }

            } else { // update progress text
                Log.i("AppUpdater", "progressSnackbar, setting text");
                // setText errors are logged and sent to Sentry instead of propagating into the
                // install-state listener that called this method.
                try {
                    progressSnackbar.setText(mainActivity.getString(R.string.app_update_progress, String.format("%.1f", progressShort), String.format("%.1f", (1.0 * total) / (1024 * 1024))));
                } catch (Exception e) {
                    Logger.log("AppUpdater", Log.ERROR, "progress snackbar update exception");
                    Sentry.captureException(e);
                }
            }
        } else {
            Logger.log("AppUpdater", Log.DEBUG, progressShort + " update downloading same progress: " + curr + "/" + total);
        }
    }

    /**
     * inform user via snackbar that the downloaded update is ready to be installed
     */
    public final void popupSnackbarForCompleteUpdate() {
        // disable progressSnackbar first
        if (progressSnackbar != null) {
            // The indefinite progress snackbar is dismissed first so it does not remain alongside
            // the completion snackbar; a dismiss failure is only logged.
            try {
                progressSnackbar.dismiss();
            } catch (Exception e) {
                Logger.log("AppUpdater", Log.ERROR, "popupSnackbarForCompleteUpdate: dismissing progressnackbar failed " + e, e);
            }
        }

        if(mainActivity.snackbarposition != null)
        {
            Snackbar snackbar = Snackbar.make(
                    mainActivity.snackbarposition,
                    mainActivity.snackbarposition.getResources().getText(R.string.app_update_completed),
                    Snackbar.LENGTH_INDEFINITE);
            // Id 0 makes the click listener call completeUpdate on this updater's
            // appUpdateManager, which installs the downloaded update.
            snackbar.setAction(R.string.app_update_action, new AppUpdaterClickListener(0, this));
            snackbar.show();
        }
        else
        {
            Logger.log("AppUpdater", Log.ERROR, "snackbarpostion == null on popupSnackbarForCompleteUpdate()");
        }
    }

    /**
     * show or hide FAB button for flexible update
     * @param show true to show the button, false to hide it
     */
    public final void setVisibilityFAB(boolean show)
    {
        // The FAB may be absent on the activity; in that case nothing is shown or hidden and the
        // call only logs.
        if(mainActivity.appUpdateFAB != null) {
            if (show) {
                mainActivity.appUpdateFAB.show();
            } else {
                mainActivity.appUpdateFAB.hide();
            }
        }
        else
        {
            Logger.log("AppUpdater", Log.ERROR,"setVisibleFAB fab null!");
        }
    }

    /**
     * start Flexible Update
     * this is called when checking for an update or when the update FAB is pressed
     * @param appUpdateInfo the current AppupdateInfo object
     */
    public final void startFlexibleUpdate(AppUpdateInfo appUpdateInfo)
    {
        // Must register listener before attempting update
        installStateUpdatedListener = new AppUpdaterInstallStateListener(this, 0);
        // Registering before starting the flow ensures no state is missed; id 0 sends DOWNLOADING
        // states to downloadingProgress and DOWNLOADED to popupSnackbarForCompleteUpdate.
        appUpdateManager.registerListener(installStateUpdatedListener);
        try {
            // The success listener with id 2 serves as the IntentSenderForResultStarter, so the
            // update screen is launched from the main activity with request code 0.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, new AppUpdaterSuccessListener(this, 2), AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(), 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.log("AppUpdater",Log.ERROR, "update intent " + e);
            Sentry.captureException(e);
        }
    }

}
