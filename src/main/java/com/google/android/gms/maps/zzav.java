/*
 * Forwards a map-ready notification to the stored callback, wrapping the delegate passed to zzb in
 * a new GoogleMap first.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.IGoogleMapDelegate;

final class zzav extends com.google.android.gms.maps.internal.zzas {
    public final OnMapReadyCallback zza;

    public zzav(zzaw delegate, OnMapReadyCallback callback) {
        this.zza = callback;
    }

    @Override
    public final void zzb(IGoogleMapDelegate delegate) {
        this.zza.onMapReady(new GoogleMap(delegate));
    }
}
