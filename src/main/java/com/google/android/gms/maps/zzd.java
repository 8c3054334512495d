/*
 * Implements zzag's zzb: builds a Marker from the delegate, then throw null raises a
 * NullPointerException.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

final class zzd extends com.google.android.gms.maps.internal.zzag {
    @Override
    public final void zzb(com.google.android.gms.internal.maps.zzaj markerDelegate) {
        new Marker(markerDelegate);
        throw null;
    }
}
