/*
 * Serves as one checked-change listener for two kinds of switch, and the id given at construction
 * picks the behaviour. Id 0 treats the fragment as an FMSStatusDetailFragment and starts or stops
 * VehiclePositionService for that fragment's vehicle. Any other id treats it as a
 * StatusgeberActivityFragment. It then stores the geofence switch state in memory and in the
 * "DIVERA" preferences, shows a toast and relabels the switch. The cast in each branch means the
 * id must match the fragment type, or a ClassCastException is thrown on the first toggle.
 */
package com.norvivan.androidapp.activity.status;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.VehiclePositionService;

public final class FMSStatusDetailFragmentLambda4 implements CompoundButton.OnCheckedChangeListener {

    /**
     * Picks the branch in onCheckedChanged: 0 for the vehicle position switch, anything else for
     * the geofence switch.
     */
    public final int classId;
    public final Fragment fragment;

    public FMSStatusDetailFragmentLambda4(Fragment fragment, int id) {
        this.classId = id;
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (classId) {
            case 0:
                FMSStatusDetailFragment fmsStatusDetailFragment = (FMSStatusDetailFragment) fragment;
                Log.i("FMSStatusDetFragment", (isChecked) ? "onCC true" : "On CC false");
                Context applicationContext = fmsStatusDetailFragment.getContext();
                if (applicationContext != null) {
                    Intent service = new Intent(applicationContext, VehiclePositionService.class);
                    // One intent serves both directions: the service gets "stop" or "start" as its
                    // action, and the vehicle id as the "vehicleID" extra.
                    if (!isChecked) {
                        service.setAction("stop");
                    } else {
                        service.setAction("start");
                    }
                    service.putExtra("vehicleID", fmsStatusDetailFragment.mVehicle.id);
                    // On Android 8 (API 26) and later, a start request goes through
                    // startForegroundService. A stop request, and any request on older versions,
                    // goes through plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isChecked) {
                        applicationContext.startForegroundService(service);
                    } else {
                        applicationContext.startService(service);
                    }
                } else {
                    // Without a context no intent can be built, so the switch change is only
                    // logged at level 6 and the service is not told.
                    Logger.log("FMSStatusDetFragment", 6, "context null");
                }
                break;
            case 1:
                StatusgeberActivityFragment thiz1 = (StatusgeberActivityFragment) fragment;
                // Updates the in-memory flag first, so code reading bestandsdaten sees the new
                // state at once, while apply writes the preference in the background.
                thiz1.bestandsdaten.geofenceStatusOn = isChecked;
                SharedPreferences settings1 = thiz1.bestandsdaten.mContext.getSharedPreferences("DIVERA", 0);
                SharedPreferences.Editor editor1 = settings1.edit();
                editor1.putBoolean("geofenceswitch", isChecked);
                editor1.apply();
                // Both the toast and the switch's own label reflect the new state. For example,
                // switching off shows the "off" toast and sets the "off" status text.
                if (!isChecked) {
                    Toast.makeText(thiz1.getActivity(), thiz1.getString(R.string.geofence_switch_toast_off), Toast.LENGTH_LONG).show();
                    buttonView.setText(thiz1.getString(R.string.geofence_switch_status_off));
                } else {
                    Toast.makeText(thiz1.getActivity(), thiz1.getString(R.string.geofence_switch_toast_on), Toast.LENGTH_LONG).show();
                    buttonView.setText(thiz1.getString(R.string.geofence_switch_status_on));
                }
                break;
            // Any id other than 0 or 1 runs the same geofence code as case 1.
            default:
                StatusgeberActivityFragment thiz2 = (StatusgeberActivityFragment) fragment;
                thiz2.bestandsdaten.geofenceStatusOn = isChecked;
                SharedPreferences settings2 = thiz2.bestandsdaten.mContext.getSharedPreferences("DIVERA", 0);
                SharedPreferences.Editor editor2 = settings2.edit();
                editor2.putBoolean("geofenceswitch", isChecked);
                editor2.apply();
                if (!isChecked) {
                    Toast.makeText(thiz2.getActivity(), thiz2.getString(R.string.geofence_switch_toast_off), Toast.LENGTH_LONG).show();
                    buttonView.setText(thiz2.getString(R.string.geofence_switch_status_off));
                } else {
                    Toast.makeText(thiz2.getActivity(), thiz2.getString(R.string.geofence_switch_toast_on), Toast.LENGTH_LONG).show();
                    buttonView.setText(thiz2.getString(R.string.geofence_switch_status_on));
                }
        }
    }
}
