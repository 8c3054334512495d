package com.norvivan.androidapp.helper;

import android.view.View;

import com.norvivan.androidapp.activity.monitor.MonitorFragment;
import com.norvivan.androidapp.models.Sponsor;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import io.sentry.Scopes$$ExternalSyntheticLambda0;

/**
 * click listener for the update FAB button, sponsors and snackbar actions
 */
public final class AppUpdaterActionListener implements View.OnClickListener {
    private final int classId;
    private final Object target;
    private final Object payload;

    public AppUpdaterActionListener(Object target, int id, Object payload) {
        this.classId = id;
        this.target = target;
        this.payload = payload;

    }

    @Override
    public void onClick(View view) {
        switch (classId) {

            case 0 -> { // FAB button push, trigger FlexibleUpdate!
                AppUpdater updater = (AppUpdater) target;
                updater.startFlexibleUpdate((AppUpdateInfo) payload);
                updater.setVisibilityFAB(false);
            }
            case 1 -> { // handle the sponsor on a background thread
                MonitorFragment fragment = (MonitorFragment) target;
                Sponsor sponsor = (Sponsor) payload;
                new Thread(new Scopes$$ExternalSyntheticLambda0(fragment, 19, sponsor)).start();
            }
            default -> { // run the snackbar action, then dismiss the snackbar
                Snackbar snackbar = (Snackbar) target;
                View.OnClickListener original = (View.OnClickListener) payload;
                original.onClick(view);
                snackbar.dispatchDismiss(BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION);
            }
        }
    }
}
