/*
 * Bridges a panorama-ready event: when the delegate arrives, it constructs a StreetViewPanorama
 * around it and then notifies the stored callback.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;
import com.google.android.gms.maps.internal.zzbs;

final class zzas extends zzbs {
    public final OnStreetViewPanoramaReadyCallback zza;

    public zzas(zzat loader, OnStreetViewPanoramaReadyCallback callback) {
        this.zza = callback;
    }

    @Override
    public final void zzb(IStreetViewPanoramaDelegate delegate) {
        new StreetViewPanorama(delegate);
        this.zza.onStreetViewPanoramaReady();
    }
}
