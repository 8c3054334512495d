/*
 * Dialog-button listener with two uses chosen by $r8$classId. Id 0 starts a
 * GeofenceActivity.DragThread for the stored LatLng. Any other id closes the dialog and opens the
 * system screen for managing unused-app restrictions for this app's package, through
 * GeofenceSettingFragment's hibernation result launcher. Owner and argument are cast per branch,
 * so they must match the id.
 */
package com.norvivan.androidapp.activity.status;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.IntentCompat;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public final /* synthetic */ class GeofenceActivity$$ExternalSyntheticLambda2 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ GeofenceActivity$$ExternalSyntheticLambda2(Object owner, int classId, Object argument) {
        this.$r8$classId = classId;
        this.f$0 = owner;
        this.f$1 = argument;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.$r8$classId) {
            case 0:
                GeofenceActivity geofenceActivity = (GeofenceActivity) this.f$0;
                LatLng latLng = (LatLng) this.f$1;
                GoogleMap googleMap = GeofenceActivity.googleMap;
                // The drag work runs on its own thread, so the dialog callback returns at once.
                new GeofenceActivity.DragThread(geofenceActivity, latLng).start();
                return;
            default:
                GeofenceSettingFragment geofenceSettingFragment = (GeofenceSettingFragment) this.f$0;
                FragmentActivity fragmentActivity = (FragmentActivity) this.f$1;
                // The dialog is dismissed before the intent is built, so it closes even when no
                // launcher is available.
                dialogInterface.dismiss();
                Intent createManageUnusedAppRestrictionsIntent = IntentCompat.createManageUnusedAppRestrictionsIntent(geofenceSettingFragment.getContext(), fragmentActivity.getPackageName());
                ActivityResultLauncher activityResultLauncher = geofenceSettingFragment.hibernationActivityResultLauncher;
                // If the launcher is null, only an error is logged and no screen opens.
                if (activityResultLauncher != null) {
                    activityResultLauncher.launch(createManageUnusedAppRestrictionsIntent);
                    return;
                } else {
                    Logger.log("GF_Set_Fragment", 6, "hibernationactivityresultlauncher == null!");
                    return;
                }
        }
    }
}
