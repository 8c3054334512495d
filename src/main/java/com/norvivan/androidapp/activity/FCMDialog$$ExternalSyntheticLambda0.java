/*
 * Routes click events from a dialog's views to one of several actions, chosen by an integer kind
 * fixed at construction. For kind 0 the stored DialogFragment is cast to FCMDialog, and for every
 * other kind to PositionFragment. Kind 0 opens a help page in a browser. Kinds 1 to 3 handle the
 * location permission and updates, geocoding of the typed address with keyboard hiding, and
 * handing the chosen address and coordinates to the parent fragment manager. The default branch
 * recentres on the stored cluster address. Callers must pair each kind with the matching fragment
 * type, or the cast throws ClassCastException.
 */
package com.norvivan.androidapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

public final class FCMDialog$$ExternalSyntheticLambda0 implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 to 3 falls through to the default
     * branch.
     */
    public final int kind;

    public final DialogFragment target;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((FCMDialog) this.target).startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://help.norvivan.com/x/pAGrBg")));
                break;
            case 1:
                PositionFragment positionFragment = (PositionFragment) this.target;
                // Without fine location permission this asks for it with request code 369, and the
                // answer comes back in the activity's permission-result callback. Otherwise it
                // marks the button as granted and starts updates only when the location client
                // exists.
                if (ContextCompat.checkSelfPermission(positionFragment.requireActivity(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
                    ActivityCompat.requestPermissions(positionFragment.requireActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 369);
                } else {
                    positionFragment.setPermissionButton(true);
                    if (positionFragment.fusedLocationClient != null) {
                        positionFragment.requestLocationUpdates();
                    } else {
                        Logger.log("PositionFragment", 6, "onRequestpermissionResult: mGoogleApi == null!");
                    }
                }
                // The clicked view is hidden whether or not the permission was already granted.
                view.setVisibility(8);
                break;
            case 2:
                PositionFragment positionFragment2 = (PositionFragment) this.target;
                // The current text is geocoded through an AsyncTask. Hiding the keyboard below is
                // best effort: any exception is sent to Sentry instead of propagating out of the
                // click.
                positionFragment2.new GeocodingAsyncTask().execute(positionFragment2.autoCompView.getText().toString());
                try {
                    Activity activity = positionFragment2.getActivity();
                    if (activity != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                        if (inputMethodManager.isAcceptingText()) {
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            break;
                        }
                    } else {
                        Logger.log("PositionFragment", 6, "activity null to hide keyboard");
                        break;
                    }
                } catch (Exception e) {
                    Sentry.captureException(e);
                    break;
                }
                break;
            case 3:
                PositionFragment positionFragment3 = (PositionFragment) this.target;
                // The typed address and the current position are packed under the key Result, so
                // the parent's fragment result listener receives them before the dialog dismisses;
                // currentPos must be non-null here.
                Logger.log("PositionFragment", 3, "done " + positionFragment3.currentPos.getPosition());
                Bundle bundle = new Bundle();
                bundle.putString("Action", "position_method");
                bundle.putString("p_address", positionFragment3.autoCompView.getText().toString());
                bundle.putParcelable("p_latlng", positionFragment3.currentPos.getPosition());
                positionFragment3.getParentFragmentManager().setFragmentResult("Result", bundle);
                positionFragment3.dismiss();
                break;
            default:
                PositionFragment positionFragment4 = (PositionFragment) this.target;
                // Clears the moving flag after recentring, then sets the location from the shared
                // Bestandsdaten cluster address.
                positionFragment4.moveToPos(false);
                positionFragment4.moving = false;
                positionFragment4.setLocation(positionFragment4.bestandsdaten.getClusterAdress(), true);
                break;
        }
    }

    /**
     * The argument order is fragment then kind, the reverse of the DialogInterface listener's
     * constructor.
     */
    public FCMDialog$$ExternalSyntheticLambda0(DialogFragment dialogFragment, int i) {
        this.kind = i;
        this.target = dialogFragment;
    }
}
