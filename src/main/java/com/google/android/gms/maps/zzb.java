/*
 * Adapts the map's marker-drag binder callbacks to a GoogleMap.OnMarkerDragListener, wrapping each
 * incoming marker delegate in a Marker before passing it on.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

final class zzb extends com.google.android.gms.maps.internal.zzaw {
    public final GoogleMap.OnMarkerDragListener zza;

    public zzb(GoogleMap map, GoogleMap.OnMarkerDragListener listener) {
        // The string given to the superclass names the binder interface this stub answers for.
        super("com.google.android.gms.maps.internal.IOnMarkerDragListener");
        this.zza = listener;
    }

    @Override
    public final void zzb(com.google.android.gms.internal.maps.zzaj markerDelegate) {
        new Marker(markerDelegate);
    }

    @Override
    public final void zzc(com.google.android.gms.internal.maps.zzaj markerDelegate) {
        Marker marker = new Marker(markerDelegate);
        // zzc reports the end of a drag and zzd its start.
        this.zza.onMarkerDragEnd(marker);
    }

    @Override
    public final void zzd(com.google.android.gms.internal.maps.zzaj markerDelegate) {
        Marker marker = new Marker(markerDelegate);
        this.zza.onMarkerDragStart(marker);
    }
}
