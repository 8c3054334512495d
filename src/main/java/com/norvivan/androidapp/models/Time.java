/*
 * Pairs a duration with its display text and builds the fixed list of geofence time choices; the
 * values read as minutes, 60 for one hour and 1440 for a day.
 */
package com.norvivan.androidapp.models;

import android.content.Context;

import com.norvivan.androidapp.R;

public class Time {
    public final int time;
    public final String display;

    public Time(int time, String display) {
        this.time = time;
        this.display = display;
    }

    /**
     * Builds a new array on each call, in ascending order, with labels resolved from the context's
     * string resources so they follow the app's locale.
     */
    public static Time[] initGeofenceTimes(Context context) {
        // -1 is the never choice and sorts before every real duration; later entries such as 1440
        // + 720 = 2160 and 5 * 1440 = 7200 are in minutes.
        return new Time[]{new Time(-1, context.getString(R.string.geofence_time_never)),
                new Time(15, context.getString(R.string.geofence_time_15min)),
                new Time(30, context.getString(R.string.geofence_time_30min)),
                new Time(45, context.getString(R.string.geofence_time_45min)),
                new Time(60, context.getString(R.string.geofence_time_1hr)),
                new Time(90, context.getString(R.string.geofence_time_1_and_half_hr)),
                new Time(120, context.getString(R.string.geofence_time_2hr)),
                new Time(240, context.getString(R.string.geofence_time_4hr)),
                new Time(360, context.getString(R.string.geofence_time_6hr)),
                new Time(480, context.getString(R.string.geofence_time_8hr)),
                new Time(600, context.getString(R.string.geofence_time_10hr)),
                new Time(720, context.getString(R.string.geofence_time_12hr)),
                new Time(1440, context.getString(R.string.geofence_time_1day)),
                new Time(1440 + 720, context.getString(R.string.geofence_time_1_and_half_day)),
                new Time(2880, context.getString(R.string.geofence_time_2days)),
                new Time(4320, context.getString(R.string.geofence_time_3days)),
                new Time(5 * 1440, context.getString(R.string.geofence_time_5days)),
                new Time(10080, context.getString(R.string.geofence_time_7days))
        };
    }

}
