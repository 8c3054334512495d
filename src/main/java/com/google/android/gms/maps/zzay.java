/*
 * Forwards a panorama-ready notification to the stored callback; zzb first constructs a
 * StreetViewPanorama around the delegate it receives, then calls the callback with no arguments.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;
import com.google.android.gms.maps.internal.zzbs;

final class zzay extends zzbs {
    public final OnStreetViewPanoramaReadyCallback zza;

    public zzay(zzaz delegate, OnStreetViewPanoramaReadyCallback callback) {
        this.zza = callback;
    }

    @Override
    public final void zzb(IStreetViewPanoramaDelegate delegate) {
        new StreetViewPanorama(delegate);
        this.zza.onStreetViewPanoramaReady();
    }
}
