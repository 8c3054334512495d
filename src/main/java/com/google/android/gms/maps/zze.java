/*
 * Implements zzae's zzb: a Marker is built from the delegate before throw null raises a
 * NullPointerException.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

final class zze extends com.google.android.gms.maps.internal.zzae {
    @Override
    public final void zzb(com.google.android.gms.internal.maps.zzaj markerDelegate) {
        new Marker(markerDelegate);
        throw null;
    }
}
