/*
 * Receives the map's my-location change callback from the binder and unwraps its argument into an
 * Android Location.
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

final class zzg extends com.google.android.gms.maps.internal.zzba {
    @Override
    public final void zzb(IObjectWrapper iObjectWrapper) {
        Location location = (Location) ObjectWrapper.unwrap(iObjectWrapper);
        throw null;
    }
}
