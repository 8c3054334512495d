/*
 * Implements zzh's zzb and zzc with one shared body: build a Marker from the delegate, then throw
 * null.
 */
package com.google.android.gms.maps;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.Marker;

final class zzf extends com.google.android.gms.maps.internal.zzh {
    @Override
    public final IObjectWrapper zzb(com.google.android.gms.internal.maps.zzaj markerDelegate) {
        new Marker(markerDelegate);
        throw null;
    }

    @Override
    public final IObjectWrapper zzc(com.google.android.gms.internal.maps.zzaj markerDelegate) {
        new Marker(markerDelegate);
        throw null;
    }
}
