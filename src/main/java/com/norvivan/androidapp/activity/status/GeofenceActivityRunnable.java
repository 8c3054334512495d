/*
 * A single Runnable carries UI-thread work for two kinds of thread and picks its action from the
 * integer passed in with the thread. GeofenceActivityClosure3 posts selectors 0 and 1 after its
 * request finishes, and any other value expects a GeofenceActivity.DragThread. Every branch
 * redraws the activity's local geofences, and the first two also show a snackbar.
 */
package com.norvivan.androidapp.activity.status;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.maps.GoogleMap;

public final /* synthetic */ class GeofenceActivityRunnable implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Thread thread;

    public /* synthetic */ GeofenceActivityRunnable(Thread thread, int i) {
        this.classId = i;
        this.thread = thread;
    }

    public final void run() {
        int i = this.classId;
        Thread thread = this.thread;
        // 0: geofence update succeeded, 1: geofence update failed, otherwise: redraw for GeofenceActivity.DragThread
        switch (i) {
            case 0:
                GeofenceActivity geofenceActivity = ((GeofenceActivityClosure3) thread).activity;
                Logger.log("GeofenceActivity", 3, "geofenceUpdated");
                geofenceActivity.redrawAllLocalGeofence();
                geofenceActivity.snackbarMessage(0, geofenceActivity.getString(R.string.snackbar_geofence_updated), false);
                return;
            case 1:
                GeofenceActivity geofenceActivity2 = ((GeofenceActivityClosure3) thread).activity;
                Logger.log("GeofenceActivity", 3, "geofenceUpdated");
                geofenceActivity2.redrawAllLocalGeofence();
                geofenceActivity2.snackbarMessage(2, geofenceActivity2.getString(R.string.snackbar_geofence_error_update), true);
                return;
            default:
                // Any selector other than 0 or 1, for example 2, lands here and only redraws, with
                // no snackbar.
                GeofenceActivity geofenceActivity3 = ((GeofenceActivity.DragThread) thread).activity;
                GoogleMap googleMap = GeofenceActivity.googleMap;
                geofenceActivity3.redrawAllLocalGeofence();
                return;
        }
    }
}
