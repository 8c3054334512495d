/*
 * Routes a click to one of three actions picked by the id given at construction: 0 starts a
 * flexible update and hides the FAB, 1 reports a sponsor click and opens its link, and any other
 * id runs a wrapped listener and dismisses its snackbar. Target and payload are cast to whatever
 * types that id expects.
 */
package com.norvivan.androidapp.helper;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvivan.androidapp.models.Sponsor;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;


/**
 * click listener for the update FAB button, sponsors and snackbar actions
 */
public final class AppUpdaterActionListener implements View.OnClickListener {
    /**
     * Any value other than 0 or 1 falls through to the snackbar branch.
     */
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
            case 1 -> { // count the sponsor click on a background thread, then open the sponsor's page
                Fragment fragment = (Fragment) target;
                Sponsor sponsor = (Sponsor) payload;
                // The service call and the page launch run in order on one background thread, so
                // the page opens after the call returns.
                new Thread(() -> {
                    new ServiceHandler(fragment.requireContext()).makeServiceCall(2, "https://app.service.example/api/ad-tracking", "{\"Ad\":" + sponsor.logo.id + "}", true);
                    // A blank or whitespace-only target opens nothing, but the click has already
                    // been reported.
                    if (!sponsor.logo.target.trim().isEmpty()) fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sponsor.logo.target)));
                }).start();
            }
            default -> { // run the snackbar action, then dismiss the snackbar
                Snackbar snackbar = (Snackbar) target;
                View.OnClickListener original = (View.OnClickListener) payload;
                // The wrapped listener gets the same view, and the snackbar is dismissed after it
                // returns.
                original.onClick(view);
                snackbar.dismiss();
            }
        }
    }
}
