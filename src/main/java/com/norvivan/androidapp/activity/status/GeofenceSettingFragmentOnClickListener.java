/*
 * A single click listener class whose behaviour is chosen by the action id passed at construction,
 * each action working on the owning settings fragment. Id 0 opens onboarding while the shared
 * geofenceHint flag is set, clears that flag, and opens the geofence screen on later taps. Ids 1
 * and 2 request background location. Id 3 enqueues a repair run of GeoFenceManager, and any other
 * id opens the help page.
 */
package com.norvivan.androidapp.activity.status;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.service.GeoFenceManager;

public final class GeofenceSettingFragmentOnClickListener implements View.OnClickListener {

    public GeofenceSettingFragmentOnClickListener(GeofenceSettingFragment fragment, int actionId) {
        this.actionId = actionId;
        this.owner = fragment;
    }

    private final int actionId;
    private final GeofenceSettingFragment owner;

    @Override
    public final void onClick(View viewId) {
        switch (actionId) {
            case 0:
                // Clearing geofenceHint after the first launch sends later taps to
                // GeofenceActivity instead.
                if (owner.bestandsdaten.geofenceHint) {
                    Intent intent = new Intent(owner.getContext(), GFOnboardingActivity.class); // launcht in neuer task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    owner.startActivity(intent);
                    owner.bestandsdaten.geofenceHint = false;
                } else {
                    Intent intent = new Intent(owner.getContext(), GeofenceActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    owner.startActivity(intent);
                }
                return;
            case 1:
                owner.foreground = false;
                owner.askBackground();
                return;
            case 2:
                owner.foreground = false;
                owner.askBackground();
                return;
            case 3:
                // A repair run uses the same ACTION_GEOACTIVITY action plus repair=true. Because
                // it shares the unique name and REPLACE policy, it cancels any pending geofence
                // work, including a delete queued by the switch.
                Data repair = new Data.Builder().putString("ACTION_KEY", "ACTION_GEOACTIVITY").putBoolean("repair", true).build();
                OneTimeWorkRequest oneTimeWorkRequestGF = new OneTimeWorkRequest.Builder(GeoFenceManager.class).setInputData(repair).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
                WorkManager.getInstance(owner.getContext()).enqueueUniqueWork(GeoFenceManager.WORK_TAG, ExistingWorkPolicy.REPLACE, oneTimeWorkRequestGF);
                Toast.makeText(owner.getContext(), R.string.push_setting_geofencereset_toast, Toast.LENGTH_LONG).show();
                return;
            default:
                owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/x/KAAJAQ")));
                return;
        }
    }
}
