/*
 * Click handler whose behaviour depends on kind. Kind 0 only reads MainActivity.bestandsdaten, and
 * kind 1 logs "click" under the SoundAlarmFragment tag. Any other kind opens or closes the bottom
 * sheet that GeofenceActivity keeps in a static field.
 */
package com.norvivan.androidapp.activity;

import android.util.Log;
import android.view.View;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.activity.status.GeofenceActivity;
import com.norvivan.androidapp.models.GeoFence;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class MainActivityLambda4 implements View.OnClickListener {
    public final int kind;

    public MainActivityLambda4(int kind) {
        this.kind = kind;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                GeoFence[] localgeofences = GeofenceActivity.localgeofences;
                // The sheet toggles only when there is at least one local geofence. State 3
                // (expanded) goes to 4 (collapsed), and any other state goes to 3.
                if (localgeofences != null && localgeofences.length > 0) {
                    BottomSheetBehavior bottomSheetBehavior = GeofenceActivity.bottomSheetBehavior;
                    if (bottomSheetBehavior.state == 3) {
                        bottomSheetBehavior.setState$1(4);
                    } else {
                        bottomSheetBehavior.setState$1(3);
                    }
                }
            } else {
                Log.i("SoundAlarmFragment", "click");
            }
        } else {
            Bestandsdaten bestandsdaten = MainActivity.bestandsdaten;
        }
    }
}
