package com.norvivan.androidapp.activity.status;

import android.location.Address;
import android.location.Geocoder;
import android.util.Pair;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.sentry.Sentry;

class GeofenceActivity$2 extends Thread {
    public final /* synthetic */ LatLng val$newPos;
    public final /* synthetic */ GeofenceActivity this$0;

    public GeofenceActivity$2(GeofenceActivity geofenceActivity, LatLng latLng) {
        this.val$newPos = latLng;
        this.this$0 = geofenceActivity;
    }

    @Override
    public final void run() {
        try {
            if (GeofenceActivity.mDraggedGeoFence != null) {
                GeofenceActivity geofenceActivity = this.this$0;
                Geocoder geocoder = new Geocoder(geofenceActivity);
                String addressLine = null;
                try {
                    List<Address> fromLocation = geocoder.getFromLocation(this.val$newPos.latitude, this.val$newPos.longitude, 1);
                    if (fromLocation != null && !fromLocation.isEmpty()) {
                        addressLine = fromLocation.get(0).getAddressLine(0);
                    } else {
                        Logger.log("GeofenceActivity", 6, "GeoCode returned null ");
                    }
                } catch (IOException ioException) {
                    Logger.log("GeofenceActivity", 6, "Reverse Geocoding " + ioException);
                }
                ServiceHandler serviceHandler = new ServiceHandler(geofenceActivity);
                ArrayList arrayList = new ArrayList();
                arrayList.add(new Pair("UserClusterRelationGeofence[lat]", String.valueOf(this.val$newPos.latitude)));
                arrayList.add(new Pair("UserClusterRelationGeofence[lng]", String.valueOf(this.val$newPos.longitude)));
                if (addressLine != null && !addressLine.isEmpty()) {
                    arrayList.add(new Pair("UserClusterRelationGeofence[address]", addressLine));
                }
                Pair makeServiceCallWithParams = serviceHandler.makeServiceCallWithParams(3, "https://api.alarmapp.example/api/v2/user-cluster-relation-geofences/" + GeofenceActivity.mDraggedGeoFence.id, arrayList);
                if (((Integer) makeServiceCallWithParams.second).intValue() != 200) {
                    Logger.log("GeofenceActivity", 6, "Push/Put Geofence failed! " + makeServiceCallWithParams.second + " m:" + ((String) makeServiceCallWithParams.first));
                    geofenceActivity.callSnackbar(2, geofenceActivity.getString(R.string.snackbar_geofence_transm_error));
                } else {
                    geofenceActivity.callSnackbar(1, geofenceActivity.getString(R.string.snackbar_pull_start));
                    serviceHandler.pull(geofenceActivity);
                }
            } else {
                Logger.log("GeofenceActivity", 3, "mDraggedGEofence == null");
            }
            GeofenceActivity.mDraggedGeoFence = null;
            this.this$0.runOnUiThread(new GeofenceActivity$3$$ExternalSyntheticLambda0(this, 2));
        } catch (Exception e) {
            Sentry.captureException(e);
            Logger.log("GeofenceActivity", 6, "Drag Exception in Worker thread: " + e);
        }
    }
}
