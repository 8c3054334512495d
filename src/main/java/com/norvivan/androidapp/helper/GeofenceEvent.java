/*
 * Parcelable type with no fields. writeToParcel writes nothing, and the CREATOR returns a new
 * empty instance without reading the parcel, so any parcel round trip yields an empty object.
 */
package com.norvivan.androidapp.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Json object to parse incoming events for geofence
 */
public class GeofenceEvent implements Parcelable{

    public static final Parcelable.Creator<GeofenceEvent> CREATOR = new Parcelable.Creator<GeofenceEvent>() {
        public GeofenceEvent createFromParcel(Parcel in) {
            return new GeofenceEvent();
        }

        public GeofenceEvent[] newArray(int size) {
            return new GeofenceEvent[size];
        }
    };

    public GeofenceEvent() {

    }

    @Override
    public int describeContents() {
        // Zero declares no file descriptors in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    public static class Event{
    }

}
