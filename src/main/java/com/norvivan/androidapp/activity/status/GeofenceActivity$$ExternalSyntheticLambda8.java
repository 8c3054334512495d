/*
 * View click listener for GeofenceActivity with three actions chosen by $r8$classId. Id 0 starts
 * the permission flow. Id 1 moves the map and shows a snackbar for the cluster address. Any other
 * id acts like the back button.
 */
package com.norvivan.androidapp.activity.status;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final /* synthetic */ class GeofenceActivity$$ExternalSyntheticLambda8 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GeofenceActivity f$0;

    public /* synthetic */ GeofenceActivity$$ExternalSyntheticLambda8(GeofenceActivity geofenceActivity, int classId) {
        this.$r8$classId = classId;
        this.f$0 = geofenceActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0: {
                GeofenceActivity geofenceActivity = this.f$0;
                GoogleMap googleMap = GeofenceActivity.googleMap;
                geofenceActivity.permission();
                return;
            }
            case 1: {
                GeofenceActivity geofenceActivity = this.f$0;
                GoogleMap googleMap = GeofenceActivity.googleMap;
                // moveToPos(false) runs before callSnackbar. The snackbar gets the cluster address
                // from the static bestandsdaten, which can be null, as the long-click handler's
                // check shows.
                geofenceActivity.moveToPos(false);
                geofenceActivity.callSnackbar(202, GeofenceActivity.bestandsdaten.getClusterAdress());
                return;
            }
            default: {
                GeofenceActivity geofenceActivity = this.f$0;
                GoogleMap googleMap = GeofenceActivity.googleMap;
                // Going through the OnBackPressedDispatcher lets registered back callbacks handle
                // the event before the default back behaviour.
                geofenceActivity.getOnBackPressedDispatcher().onBackPressed();
                return;
            }
        }
    }
}
