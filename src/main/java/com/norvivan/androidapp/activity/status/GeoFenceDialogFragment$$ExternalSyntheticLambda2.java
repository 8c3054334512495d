/*
 * Click handler shared by two geofence dialogs. It holds a fragment and a selector value. On
 * click, it tells that fragment's listener that the dialog was cancelled, then dismisses the
 * fragment. The selector decides which dialog type the fragment is cast to.
 */
package com.norvivan.androidapp.activity.status;

import android.view.View;

import com.norvivan.androidapp.activity.messages.AbstractGeocodingFragment;

public final /* synthetic */ class GeoFenceDialogFragment$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ AbstractGeocodingFragment fragment;

    public /* synthetic */ GeoFenceDialogFragment$$ExternalSyntheticLambda2(AbstractGeocodingFragment abstractGeocodingFragment, int i) {
        this.classId = i;
        this.fragment = abstractGeocodingFragment;
    }

    @Override
    public final void onClick(View view) {
        AbstractGeocodingFragment abstractGeocodingFragment = this.fragment;
        // Selector 0 casts to GeoFenceDialogFragment, and any other value casts to
        // GeoFenceEditDialogFragment; a fragment of the other type makes the cast throw
        // ClassCastException.
        switch (this.classId) {
            case 0:
                GeoFenceDialogFragment geoFenceDialogFragment = (GeoFenceDialogFragment) abstractGeocodingFragment;
                geoFenceDialogFragment.geoFenceDialogListener.onDialogNeutralClick();
                geoFenceDialogFragment.dismiss();
                return;
            default:
                GeoFenceEditDialogFragment geoFenceEditDialogFragment = (GeoFenceEditDialogFragment) abstractGeocodingFragment;
                geoFenceEditDialogFragment.geoFenceDialogListener.onDialogNeutralClick();
                geoFenceEditDialogFragment.dismiss();
                return;
        }
    }
}
