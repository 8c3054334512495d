/*
 * One object serves three callbacks, and the type of f$0 depends on which callback is registered.
 * A location-permission result and the my-location button need a GeofenceActivity owner, and a
 * fragment result needs an FMSStatusDetailFragment owner. A granted permission either moves on to
 * the background request (foreground flag set on API 29+) or calls gotPermission. A denial updates
 * the permission button, posts a notification and shows a toast. The fragment result takes a
 * chosen position, stores it on the fragment and submits it through
 * MainActivity.observeSetFMSStatus.
 */
package com.norvivan.androidapp.activity.status;

import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentResultListener;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import io.sentry.Sentry;

public final /* synthetic */ class GeofenceActivity$$ExternalSyntheticLambda6 implements GoogleMap.OnMyLocationButtonClickListener, ActivityResultCallback, FragmentResultListener {
    public final /* synthetic */ Object f$0;

    public /* synthetic */ GeofenceActivity$$ExternalSyntheticLambda6(Object owner) {
        this.f$0 = owner;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        GeofenceActivity geofenceActivity = (GeofenceActivity) this.f$0;
        Boolean bool = (Boolean) result;
        GoogleMap googleMap = GeofenceActivity.googleMap;
        if (bool.booleanValue()) {
            Logger.log("GeofenceActivity", 3, "Permission Granted");
            // The foreground flag marks that fine location was requested as the first step on API
            // 29+, so it is cleared and background access is asked for next.
            if (geofenceActivity.foreground && Build.VERSION.SDK_INT >= 29) {
                geofenceActivity.foreground = false;
                geofenceActivity.askBackground();
                return;
            } else {
                geofenceActivity.gotPermission();
                return;
            }
        }
        // On denial the button is updated first. A failure while building or posting the
        // notification is caught and sent to Sentry, so it skips neither this step nor the toast.
        geofenceActivity.setPermissionButton(false);
        try {
            NotificationCompat.Builder smallIcon = new NotificationCompat.Builder(geofenceActivity, "divGFERROR").setContentTitle(geofenceActivity.getString(R.string.gps_perm_missing_title)).setContentText(geofenceActivity.getString(R.string.gps_perm_no_gps_no_gf)).setLargeIcon(BitmapFactory.decodeResource(geofenceActivity.getResources(), R.mipmap.ic_launcher)).setSmallIcon(R.drawable.ic_logo_small);
            NotificationManager notificationManager = (NotificationManager) geofenceActivity.getSystemService("notification");
            // The notification is posted under a fixed id, so a repeated denial replaces the
            // earlier notification instead of adding another.
            notificationManager.notify(125, smallIcon.build());
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        Toast.makeText(geofenceActivity, geofenceActivity.getString(R.string.no_location_permission), 1).show();
    }

    @Override // androidx.fragment.app.FragmentResultListener
    public final void onFragmentResult(String requestKey, Bundle bundle) {
        FMSStatusDetailFragment fMSStatusDetailFragment = (FMSStatusDetailFragment) this.f$0;
        String action = bundle.getString("Action");
        // Only bundles whose "Action" is "position_method" are handled; any other result, or a
        // missing action, is ignored.
        if (action == null || !action.equals("position_method")) {
            return;
        }
        LatLng latLng = (LatLng) bundle.getParcelable("p_latlng");
        // A null position falls through to the error log at the end.
        if (latLng != null) {
            View view = fMSStatusDetailFragment.positionButton;
            if (view != null) {
                // The button is marked selected and lat/lng are stored on the fragment before
                // sending, so the fragment keeps the position even if the send fails.
                view.setSelected(true);
            }
            fMSStatusDetailFragment.lat = latLng.latitude;
            fMSStatusDetailFragment.lng = latLng.longitude;
            try {
                // If the host is not a MainActivity the cast throws, and that or any other
                // exception shows "Error 76" and goes to Sentry. A null activity shows "Error 76a"
                // instead.
                MainActivity mainActivity = (MainActivity) fMSStatusDetailFragment.getActivity();
                if (mainActivity != null) {
                    mainActivity.observeSetFMSStatus(-99, fMSStatusDetailFragment.mVehicle.id, fMSStatusDetailFragment.fms_status_meldung.getText().toString(), fMSStatusDetailFragment.lat, fMSStatusDetailFragment.lng);
                    return;
                } else {
                    Toast.makeText(fMSStatusDetailFragment.getContext(), "Error 76a", 1).show();
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(fMSStatusDetailFragment.getContext(), "Error 76", 1).show();
                Sentry.captureException(e);
                return;
            }
        }
        Logger.log("FMSStatusDetFragment", 6, "latLng null!");
    }

    @Override // com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener
    public final boolean onMyLocationButtonClick() {
        GeofenceActivity geofenceActivity = (GeofenceActivity) this.f$0;
        LatLng latLng = GeofenceActivity.mLastLngLng;
        // Returning false in both cases lets the map run its default my-location behaviour. A
        // known last position also triggers callSnackbar.
        if (latLng != null) {
            geofenceActivity.callSnackbar(101, latLng);
            return false;
        }
        return false;
    }
}
