/*
 * Handles info-window clicks on GeofenceActivity's map. The clicked marker is looked up in the
 * activity's marker-to-geofence map. If it belongs to a geofence near the position captured in the
 * listener lambda, an edit dialog for that geofence is shown.
 */
package com.google.android.gms.maps;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.activity.status.GeoFenceEditDialogFragment;
import com.norvivan.androidapp.activity.status.GeofenceActivity;
import com.norvivan.androidapp.activity.status.GeofenceActivity$$ExternalSyntheticLambda1;
import com.norvivan.androidapp.models.GeoFence;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

final class zzc extends com.google.android.gms.maps.internal.zzac {
    public final GeofenceActivity$$ExternalSyntheticLambda1 zza;

    public zzc(GoogleMap map, GeofenceActivity$$ExternalSyntheticLambda1 geofenceActivity) {
        super("com.google.android.gms.maps.internal.IOnInfoWindowClickListener");
        this.zza = geofenceActivity;
    }

    @Override
    public final void zzb(com.google.android.gms.internal.maps.zzaj markerDelegate) {
        Marker marker = new Marker(markerDelegate);
        GeofenceActivity$$ExternalSyntheticLambda1 clickData = this.zza;
        // The lambda's captured fields hold the activity and a position, and the activity supplies
        // the fragment manager for the dialog.
        FragmentActivity activity = (GeofenceActivity) clickData.f$0;
        LatLng latLng = (LatLng) clickData.f$1;
        // Markers with no entry in markerMap are ignored.
        GeoFence geofence = (GeoFence) GeofenceActivity.markerMap.get(marker);
        if (geofence != null) {
            // For example, a geofence latitude of 48.1000 and a captured latitude of 48.1030
            // differ by 0.003, which is under the 0.005 limit. The longitude must pass the same
            // test.
            double abs = Math.abs(geofence.lat - latLng.latitude);
            double abs2 = Math.abs(geofence.lng - latLng.longitude);
            // Only open the editor when the clicked marker lies close to the captured position
            if (abs < 0.005d && abs2 < 0.005d) {
                Bundle bundle = new Bundle();
                // The dialog receives only the geofence id, under the geofenceID key.
                bundle.putInt("geofenceID", geofence.id);
                GeoFenceEditDialogFragment dialogFragmentEdit = new GeoFenceEditDialogFragment();
                dialogFragmentEdit.setArguments(bundle);
                dialogFragmentEdit.show(activity.getSupportFragmentManager(), "GeoFenceEditDFragment");
            }
        }
    }
}
