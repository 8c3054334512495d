package com.norvivan.androidapp.listener;

import com.google.android.gms.maps.model.LatLng;

/**
 * Callbacks of the geofence dialogs (GeoFenceDialogFragment, GeoFenceEditDialogFragment) to their host activity.
 */
public interface GeofenceDialogListeners {

    interface GeoFenceDialogListener {
        /** save: a new fence (geofenceId 0) or the edited one */
        void onDialogPositiveClick(String name, int radius, int entryStatus, int entryTime, int entryTo, int exitStatus,
                                   int exitTime, int exitTo, boolean skipAlarm, boolean skipStatusplan, boolean hidden,
                                   int geofenceId, String address, LatLng latLng);

        void onDialogNeutralClick();

        /** delete the fence */
        void onDialogNegativeClick(int geofenceId);
    }
}
