/*
 * Long-click handler for GeofenceActivity that reopens the geofence dialog at the cluster address
 * held in the static bestandsdaten, storing that address as the click position first.
 */
package com.norvivan.androidapp.activity.status;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public final /* synthetic */ class GeofenceActivity$$ExternalSyntheticLambda11 implements View.OnLongClickListener {
    public final /* synthetic */ GeofenceActivity f$0;

    public /* synthetic */ GeofenceActivity$$ExternalSyntheticLambda11(GeofenceActivity geofenceActivity) {
        this.f$0 = geofenceActivity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        LatLng clusterAdress = GeofenceActivity.bestandsdaten.getClusterAdress();
        // With no cluster address nothing happens, but true is still returned, so the long click
        // is consumed either way.
        if (clusterAdress != null) {
            GeofenceActivity.bestandsdaten.setClickLatLng(clusterAdress);
            this.f$0.showGeofenceDialog();
            return true;
        }
        return true;
    }
}
