/*
 * Forwards install-state updates from the Play update service to an AppUpdater. DOWNLOADING states
 * go to downloadingProgress and DOWNLOADED states to popupSnackbarForCompleteUpdate; any other
 * status is only logged. Id 0 is used for flexible updates and any other id for immediate ones.
 * Both branches behave the same and differ only in their log text.
 */
package com.norvivan.androidapp.helper;

import android.util.Log;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

/**
 * for updates of playstore state, receives an InstallState as parameter for successful setup
 * and download updates of immediate and flexible update
 */
public final class AppUpdaterInstallStateListener implements InstallStateUpdatedListener {
    private final AppUpdater updater;
    private final int classId;

    public AppUpdaterInstallStateListener(AppUpdater updater, int id) {
        this.classId = id;
        this.updater = updater;
    }

    @Override
    public final void onStateUpdate(InstallState o) {
        // The arrow-form switch does not fall through, so case 0 never also runs the default
        // branch.
        switch (classId) {
            case 0 -> {//onStateUpdate FLEXIBLE
                InstallState temp = (InstallState) o;
                Logger.log("AppUpdater", Log.DEBUG,"flex update onStateUpdate " + temp);
                if (temp.installStatus() == InstallStatus.DOWNLOADED) {
                    updater.popupSnackbarForCompleteUpdate();
                } else if (temp.installStatus() == InstallStatus.DOWNLOADING) {
                    updater.downloadingProgress(temp);
                }
            }
            default -> { //onStateUpdate IMMEDIATE
                InstallState temp = (InstallState) o;
                Logger.log("AppUpdater", Log.DEBUG,"immediate update onStateUpdate " + temp);
                if (temp.installStatus() == InstallStatus.DOWNLOADED) {
                    updater.popupSnackbarForCompleteUpdate();
                } else if (temp.installStatus() == InstallStatus.DOWNLOADING) {
                    updater.downloadingProgress(temp);
                }
            }
        }
    }
}
