/*
 * Runs after a geofence marker has been dragged: it reverse-geocodes the new position, then sends
 * the new coordinates, plus the address when one is found, as a PUT for GeofenceActivity's static
 * mDraggedGeoFence. On success it shows a snackbar and starts a pull of fresh data; on failure it
 * shows an error snackbar. Afterwards it clears the dragged geofence and redraws the local
 * geofences on the UI thread.
 */
package com.norvivan.androidapp.activity.settings;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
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

/**
 * A Thread subclass; start() runs the geocoding and the network call away from the UI thread.
 */
class GeofenceActivityClosure2 extends Thread {

    final GeofenceActivity geofenceActivity;
    final LatLng newPos;

    GeofenceActivityClosure2(GeofenceActivity geofenceActivity, LatLng newPos) {
        this.geofenceActivity = geofenceActivity;
        this.newPos = newPos;
    }

    @Override
    public void run() {
        try {
            // With no dragged geofence nothing is sent, but the reset and the redraw below still
            // run.
            if (GeofenceActivity.mDraggedGeoFence != null) {
                //Reverse Geocode of Lat Lng
                String address = null;
                Geocoder gc = new Geocoder(geofenceActivity);
                try {
                    // At most one result is requested and only its first address line is used;
                    // with no result or an IOException the address stays null.
                    List<Address> addresses = gc.getFromLocation(newPos.latitude,newPos.longitude, 1);
                    if (!addresses.isEmpty()) {
                        Address addr = addresses.get(0);
                        address = addr.getAddressLine(0);
                    } else {
                        Logger.log(Log.ERROR, "GeofenceActivity", "GeoCode returned null ");
                    }
                } catch (IOException e) {
                    Logger.log(Log.ERROR, "GeofenceActivity", "Reverse Geocoding " + e.toString());
                }

                //make Update Call
                ServiceHandler sh = new ServiceHandler(geofenceActivity);
                List putParams = new ArrayList<>();
                Pair<String,String> gf= new Pair("UserClusterRelationGeofence[lat]", "" + newPos.latitude);
                putParams.add(gf);
                gf= new Pair("UserClusterRelationGeofence[lng]", "" + newPos.longitude);
                putParams.add(gf);
                // The address is added only when it is non-empty, so a failed lookup updates just
                // lat and lng.
                if (null != address && !address.isEmpty()) {
                    gf = new Pair("UserClusterRelationGeofence[address]", address);
                    putParams.add(gf);
                }
                Pair<String, Integer> result = sh.makeServicePutCallWithKey("https://www.app.example/api/v2/user-cluster-relation-geofences/" + GeofenceActivity.mDraggedGeoFence.id, putParams);
                // The second value of the result is checked against 200; any other value shows the
                // transmission error snackbar and skips the pull.
                if (result.second != 200) {
                    Logger.log(Log.ERROR, "GeofenceActivity", "Push/Put Geofence failed! "+ result.second + " m:" + result.first);
                    geofenceActivity.callSnackbar(geofenceActivity.getString(R.string.snackbar_geofence_transm_error), 2);
                } else { //start Pull
                    geofenceActivity.callSnackbar(geofenceActivity.getString(R.string.snackbar_pull_start), 1);
                    sh.pull(geofenceActivity);
                }
            } else {
                Logger.log(Log.DEBUG, "GeofenceActivity", "mDraggedGEofence == null");
            }
            // Cleared after every completed attempt; an exception above skips both this reset and
            // the redraw.
            GeofenceActivity.mDraggedGeoFence = null;
            //redraw on the UI thread
            geofenceActivity.runOnUiThread(() -> geofenceActivity.redrawAllLocalGeofence());
        } catch (Exception e) {
            // Every exception ends up here, where it is logged and sent to Crashlytics when Fabric
            // is initialized, and the thread then finishes.
            Logger.log(Log.ERROR, "GeofenceActivity", "Drag Exception in Worker thread: " + e.toString());
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
    }
}
