/*
 * Finishes a geofence drag on a worker thread. It reverse-geocodes the new position to one address
 * line, then sends latitude, longitude and, when found, that address as a PUT for the fence held
 * in GeofenceFragment's static mDraggedGeoFence. It reports the outcome through the static
 * mListener snackbar and starts a pull after a successful upload. It then clears the shared
 * dragged-fence field and posts a redraw of local geofences to the UI thread, unless an exception
 * escapes first.
 */
package com.norvivan.androidapp.activity.settings;

import android.location.Address;
import android.location.Geocoder;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.gms.maps.model.LatLng;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Reverse-geocodes the new position of the dragged geofence and uploads it.
class GeofenceFragmentClosure2 extends Thread {
    final GeofenceFragment fragment;
    final LatLng newPos;

    GeofenceFragmentClosure2(GeofenceFragment fragment, LatLng latLng) {
        this.fragment = fragment;
        this.newPos = latLng;
    }

    @Override
    public void run() {
        try {
            if (GeofenceFragment.mDraggedGeoFence != null) {
                String name = null;
                Geocoder geocoder = new Geocoder(this.fragment.getContext());
                try {
                    // Asks for at most one result. An IOException is only logged, so the upload
                    // still goes ahead with coordinates alone.
                    List<Address> addresses = geocoder.getFromLocation(this.newPos.latitude, this.newPos.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        name = addresses.get(0).getAddressLine(0);
                    } else {
                        Logger.log(6, "GeofenceFragment", "GeoCode returned null ");
                    }
                } catch (IOException e) {
                    Logger.log(6, "GeofenceFragment", "Reverse Geocoding " + e.toString());
                }
                ServiceHandler sh = new ServiceHandler(this.fragment.getActivity());
                List<Pair<String, String>> params = new ArrayList();
                params.add(new Pair("UserClusterRelationGeofence[lat]", "" + this.newPos.latitude));
                params.add(new Pair("UserClusterRelationGeofence[lng]", "" + this.newPos.longitude));
                // The address parameter is sent only when the geocoder produced a non-empty line;
                // otherwise the request carries just lat and lng.
                if (!(name == null || name.isEmpty())) {
                    params.add(new Pair("UserClusterRelationGeofence[address]", name));
                }
                // The URL ends with the dragged fence's id. The result pair holds the response
                // message in first and the HTTP status in second.
                Pair<String, Integer> servicePutResult = sh.makeServicePutCallWithKey("https://www.service.example/api/v2/user-cluster-relation-geofences/" + GeofenceFragment.mDraggedGeoFence.id, params);
                // Only exactly 200 counts as success, so a 201 or 204 would still show the
                // transmission-error snackbar.
                if (((Integer) servicePutResult.second).intValue() != 200) {
                    Logger.log(6, "GeofenceFragment", "Push/Put Geofence failed! " + servicePutResult.second + " m:" + ((String) servicePutResult.first));
                    GeofenceFragment.mListener.callSnackbar(this.fragment.getString(R.string.snackbar_geofence_transm_error), 2);
                } else {
                    GeofenceFragment.mListener.callSnackbar(this.fragment.getString(R.string.snackbar_pull_start), 1);
                    sh.pull(GeofenceFragment.mListener);
                }
            } else {
                Logger.log(3, "GeofenceFragment", "mDraggedGEofence == null");
            }
            // Cleared on both branches so a later drag never reuses this fence.
            GeofenceFragment.mDraggedGeoFence = null;
            this.fragment.getActivity().runOnUiThread(() -> this.fragment.redrawAllLocalGeofence());
        } catch (Exception e2) {
            Logger.log(6, "GeofenceFragment", "Drag Exception in Worker thread: " + e2.toString());
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e2);
            }
        }
    }
}
