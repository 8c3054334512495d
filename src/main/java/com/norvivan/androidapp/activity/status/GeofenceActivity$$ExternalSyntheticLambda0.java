/*
 * Click listener that chooses one of four behaviours by $r8$classId. Id 0 opens the geofence
 * dialog in GeofenceActivity for a map position. Id 1 re-checks location permissions for
 * GeofenceSettingFragment. Id 2 applies a picked time in StatusDetailDialogFragment. Any other id
 * starts a background thread for a Sponsor in StatusgeberActivityFragment. Each constructor stores
 * an owner in f$0 and an argument in f$2, and onClick casts both to the types its branch expects,
 * so the id and the stored objects must match or a ClassCastException follows.
 */
package com.norvivan.androidapp.activity.status;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.DrawableUtil;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Sponsor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.GregorianCalendar;

public final /* synthetic */ class GeofenceActivity$$ExternalSyntheticLambda0 implements View.OnClickListener {
    /**
     * Selects the onClick branch: 0, 1, 2, or any other value for the default branch.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$2;

    /**
     * Map-click constructor: it keeps the activity and the clicked position and fixes the id at 0,
     * so onClick takes the first branch.
     */
    public /* synthetic */ GeofenceActivity$$ExternalSyntheticLambda0(GeofenceActivity geofenceActivity, int classId, LatLng latLng) {
        this.$r8$classId = 0;
        this.f$0 = geofenceActivity;
        this.f$2 = latLng;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0: {
                GeofenceActivity geofenceActivity = (GeofenceActivity) this.f$0;
                LatLng latLng = (LatLng) this.f$2;
                // The position goes into the static bestandsdaten, shared by every
                // GeofenceActivity instance, before showGeofenceDialog is called.
                GeofenceActivity.bestandsdaten.clickLatLng = latLng;
                geofenceActivity.showGeofenceDialog();
                return;
            }
            case 1: {
                GeofenceSettingFragment geofenceSettingFragment = (GeofenceSettingFragment) this.f$0;
                FragmentActivity fragmentActivity = (FragmentActivity) this.f$2;
                Log.i("GF_Set_Fragment", "click on checkbackground");
                // A result of 0 is PackageManager.PERMISSION_GRANTED. Coarse location is checked
                // first, and the background check is reached only when it passes.
                if (ContextCompat.checkSelfPermission(fragmentActivity, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    // Below API 29 there is no separate background permission, so foreground
                    // access is reported as enough and the permission button is hidden (8 is
                    // View.GONE).
                    if (Build.VERSION.SDK_INT < 29) {
                        Toast.makeText(geofenceSettingFragment.getContext(), R.string.geofence_checklist_background_foreground, 1).show();
                        DrawableUtil.checkChange(geofenceSettingFragment.checkBackground, true, fragmentActivity);
                        geofenceSettingFragment.checkBackground.setText(R.string.geofence_checklist_background_foreground);
                        geofenceSettingFragment.permission.setVisibility(8);
                    } else if (ContextCompat.checkSelfPermission(fragmentActivity, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
                        DrawableUtil.checkChange(geofenceSettingFragment.checkBackground, true, fragmentActivity);
                        Toast.makeText(geofenceSettingFragment.getContext(), R.string.geofence_checklist_background, 1).show();
                        geofenceSettingFragment.checkBackground.setText(R.string.geofence_checklist_background);
                        geofenceSettingFragment.permission.setVisibility(8);
                    } else {
                        // Background access is missing, so the permission button is shown (0 is
                        // View.VISIBLE) and wired to GeofenceSettingFragmentOnClickListener with
                        // id 1.
                        geofenceSettingFragment.permission.setVisibility(0);
                        DrawableUtil.checkChange(geofenceSettingFragment.checkBackground, false, fragmentActivity);
                        geofenceSettingFragment.checkBackground.setText(R.string.geofence_checklist_background_missing_background);
                        Logger.log("GF_Set_Fragment", 3, "missing background, putting up perm button.");
                        geofenceSettingFragment.permission.setOnClickListener(new GeofenceSettingFragmentOnClickListener(geofenceSettingFragment, 1));
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    geofenceSettingFragment.foreground = true;
                    geofenceSettingFragment.checkBackground.setText(R.string.geofence_checklist_background_missing);
                    DrawableUtil.checkChange(geofenceSettingFragment.checkBackground, false, fragmentActivity);
                    geofenceSettingFragment.activityResultLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
                    Logger.log("GF_Set_Fragment", 3, "missing foreground, asking for it Q");
                } else {
                    geofenceSettingFragment.foreground = false;
                    geofenceSettingFragment.checkBackground.setText(R.string.geofence_checklist_background_missing);
                    DrawableUtil.checkChange(geofenceSettingFragment.checkBackground, false, fragmentActivity);
                    geofenceSettingFragment.activityResultLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
                    Logger.log("GF_Set_Fragment", 3, "missing foreground, asking for it");
                }
                return;
            }
            case 2: {
                StatusDetailDialogFragment statusDetailDialogFragment = (StatusDetailDialogFragment) this.f$0;
                MaterialTimePicker materialTimePicker = (MaterialTimePicker) this.f$2;
                // The picked hour and minute overwrite fields 11 (HOUR_OF_DAY) and 12 (MINUTE) of
                // the static calendar while its date stays as stored. For example, today's date
                // with 09:30 picked at 10:00 lands in the past.
                int hour = materialTimePicker.getHour();
                int minute = materialTimePicker.getMinute();
                StatusDetailDialogFragment.calendar.set(11, hour);
                StatusDetailDialogFragment.calendar.set(12, minute);
                // A past time only raises a warning: setTime below runs in either case, so the
                // past value is still applied.
                if (StatusDetailDialogFragment.calendar.before(new GregorianCalendar())) {
                    Logger.log("statusdetaildialog", 3, "Date is before now!");
                    View inflatedView = statusDetailDialogFragment.inflated_view;
                    if (inflatedView != null) {
                        // Duration 0 is Snackbar.LENGTH_LONG. The action has a null listener, so
                        // it only shows its label.
                        Snackbar snackbar = Snackbar.make(inflatedView, inflatedView.getResources().getText(R.string.hint_date_past), 0);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    } else {
                        // Without the inflated view there is nothing to anchor the Snackbar to, so
                        // only a log line is written.
                        Logger.log("rootview");
                    }
                }
                statusDetailDialogFragment.setTime();
                return;
            }
            // Any other id runs the sponsor work through PlannerEditFragmentLambda14 with id 1 on
            // a new Thread, off the UI thread.
            default: {
                StatusgeberActivityFragment statusgeberActivityFragment = (StatusgeberActivityFragment) this.f$0;
                Sponsor sponsor = (Sponsor) this.f$2;
                new Thread(new PlannerEditFragmentLambda14(statusgeberActivityFragment, sponsor, 1)).start();
                return;
            }
        }
    }

    /**
     * General constructor: the owner fragment goes in f$0 and the branch argument in f$2, and the
     * caller picks the id.
     */
    public /* synthetic */ GeofenceActivity$$ExternalSyntheticLambda0(Fragment fragment, Object argument, int classId) {
        this.$r8$classId = classId;
        this.f$0 = fragment;
        this.f$2 = argument;
    }
}
