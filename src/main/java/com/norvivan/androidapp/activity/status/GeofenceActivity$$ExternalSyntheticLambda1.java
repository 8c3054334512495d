/*
 * Shared callback for GeofenceSettingFragment's activity results and GeofenceActivity's map info
 * windows, with owner and argument stored in f$0 and f$1. With id 1 it handles a
 * location-permission result. If the fragment's foreground flag is set on API 29+, it clears the
 * flag and asks for background access; otherwise it refreshes the checklist row and the permission
 * button. Any other id treats the result as an ActivityResult and, on success, marks the
 * fragment's hibernation view as checked. The info-window path forwards the marker and stored
 * LatLng to GeofenceActivity.onInfoWindowClick.
 */
package com.norvivan.androidapp.activity.status;

import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.DrawableUtil;
import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public final /* synthetic */ class GeofenceActivity$$ExternalSyntheticLambda1 implements ActivityResultCallback, GoogleMap.OnInfoWindowClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ GeofenceActivity$$ExternalSyntheticLambda1(Object owner, int classId, Object argument) {
        this.$r8$classId = classId;
        this.f$0 = owner;
        this.f$1 = argument;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        // Both casts run before the switch, so this method needs a GeofenceSettingFragment owner
        // and a FragmentActivity argument whatever the id. A GeofenceActivity owner suits only
        // onInfoWindowClick.
        GeofenceSettingFragment geofenceSettingFragment = (GeofenceSettingFragment) this.f$0;
        FragmentActivity fragmentActivity = (FragmentActivity) this.f$1;
        switch (this.$r8$classId) {
            case 1:
                // The Boolean result is only logged; the branches below query the permission state
                // again themselves.
                Logger.log("GF_Set_Fragment", 3, ((Boolean) result).booleanValue() ? "Permission Granted" : "Permisison returned false");
                // With foreground set on API 29+, the flag is cleared so a later result does not
                // repeat this step. Background access is then requested only if coarse location is
                // now granted; otherwise a toast reports it is still missing.
                if (geofenceSettingFragment.foreground && Build.VERSION.SDK_INT >= 29) {
                    geofenceSettingFragment.foreground = false;
                    if (ContextCompat.checkSelfPermission(fragmentActivity, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                        geofenceSettingFragment.askBackground();
                    } else {
                        Logger.log("GF_Set_Fragment", 6, "Permission still null");
                        Toast.makeText(fragmentActivity, R.string.geofence_checklist_stillnull, 1).show();
                    }
                } else if (geofenceSettingFragment.permission != null && geofenceSettingFragment.checkBackground != null
                        && ContextCompat.checkSelfPermission(fragmentActivity, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    if (Build.VERSION.SDK_INT < 29) {
                        DrawableUtil.checkChange(geofenceSettingFragment.checkBackground, true, fragmentActivity);
                        geofenceSettingFragment.checkBackground.setText(R.string.geofence_checklist_background_foreground);
                        geofenceSettingFragment.permission.setVisibility(8);
                    } else if (ContextCompat.checkSelfPermission(fragmentActivity, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
                        DrawableUtil.checkChange(geofenceSettingFragment.checkBackground, true, fragmentActivity);
                        geofenceSettingFragment.checkBackground.setText(R.string.geofence_checklist_background);
                        geofenceSettingFragment.permission.setVisibility(8);
                    } else {
                        // Background access is still missing, so the permission button is shown
                        // and wired to listener id 2.
                        geofenceSettingFragment.permission.setVisibility(0);
                        geofenceSettingFragment.permission.setOnClickListener(new GeofenceSettingFragmentOnClickListener(geofenceSettingFragment, 2));
                    }
                }
                return;
            default: {
                ActivityResult activityResult = (ActivityResult) result;
                // -1 is Activity.RESULT_OK; any other code is only logged as an error.
                if (activityResult.getResultCode() == -1) {
                    Intent data = activityResult.getData();
                    // isAdded keeps the hibernation row from being changed while the fragment is
                    // not attached.
                    if (geofenceSettingFragment.hibernation != null && geofenceSettingFragment.isAdded()) {
                        DrawableUtil.checkChange(geofenceSettingFragment.hibernation, true, fragmentActivity);
                    }
                    Logger.log("GF_Set_Fragment", 3, "ARL intent returned: " + (data == null ? "data null" : data.getAction()));
                } else {
                    Logger.log("GF_Set_Fragment", 6, "ARL result not ok: " + activityResult.getResultCode());
                }
                return;
            }
        }
    }

    @Override // com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener
    public final void onInfoWindowClick(Marker marker) {
        ((GeofenceActivity) this.f$0).onInfoWindowClick(marker, (LatLng) this.f$1);
    }
}
