package com.norvivan.androidapp.activity.status;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;

class GeofenceActivity$1 extends LocationCallback {
    public GeofenceActivity$1() {
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        for (Location location : locationResult.getLocations()) {
            GeofenceActivity.mLastLngLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }
}
