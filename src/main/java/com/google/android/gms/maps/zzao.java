/*
 * Adapts an OnStreetViewPanoramaReadyCallback to the internal zzbs callback. zzb builds a
 * StreetViewPanorama from the delegate it receives, then calls the stored callback's
 * onStreetViewPanoramaReady with no arguments.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;
import com.google.android.gms.maps.internal.zzbs;

final class zzao extends zzbs
{
    public final OnStreetViewPanoramaReadyCallback zza;

    public zzao(zzap fragment, OnStreetViewPanoramaReadyCallback callback)
    {
        this.zza = callback;
    }

    @Override
    public final void zzb(IStreetViewPanoramaDelegate streetViewPanoramaDelegate)
    {
        new StreetViewPanorama(streetViewPanoramaDelegate);
        zza.onStreetViewPanoramaReady();
    }
}
