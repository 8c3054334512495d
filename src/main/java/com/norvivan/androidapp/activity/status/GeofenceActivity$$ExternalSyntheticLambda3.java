/*
 * Dialog-button listener for GeofenceActivity. Id 0 calls redrawAllLocalGeofence. Any other id
 * closes the dialog and requests ACCESS_BACKGROUND_LOCATION through the activity's
 * activityResultLauncher.
 */
package com.norvivan.androidapp.activity.status;

import android.content.DialogInterface;

import androidx.activity.result.ActivityResultLauncher;

import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.maps.GoogleMap;

public final /* synthetic */ class GeofenceActivity$$ExternalSyntheticLambda3 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GeofenceActivity f$0;

    public /* synthetic */ GeofenceActivity$$ExternalSyntheticLambda3(GeofenceActivity geofenceActivity, int classId) {
        this.$r8$classId = classId;
        this.f$0 = geofenceActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.$r8$classId) {
            case 0: {
                GeofenceActivity geofenceActivity = this.f$0;
                GoogleMap googleMap = GeofenceActivity.googleMap;
                geofenceActivity.redrawAllLocalGeofence();
                return;
            }
            default: {
                GeofenceActivity geofenceActivity = this.f$0;
                GoogleMap googleMap = GeofenceActivity.googleMap;
                // The dialog is dismissed first, so it closes whether or not the launcher exists.
                dialogInterface.dismiss();
                ActivityResultLauncher activityResultLauncher = geofenceActivity.activityResultLauncher;
                // With a null launcher the request is skipped and only an error is logged; no
                // permission prompt appears.
                if (activityResultLauncher != null) {
                    activityResultLauncher.launch("android.permission.ACCESS_BACKGROUND_LOCATION");
                    return;
                } else {
                    Logger.log("GeofenceActivity", 6, "dia activityresultlauncher null");
                    return;
                }
            }
        }
    }
}
