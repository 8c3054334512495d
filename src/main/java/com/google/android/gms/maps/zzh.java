/*
 * Forwards the map's my-location button click to a GoogleMap.OnMyLocationButtonClickListener.
 */
package com.google.android.gms.maps;

final class zzh extends com.google.android.gms.maps.internal.zzay {
    public final GoogleMap.OnMyLocationButtonClickListener zza;

    public zzh(GoogleMap map, GoogleMap.OnMyLocationButtonClickListener onMyLocationButtonClickListener) {
        super("com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener");
        this.zza = onMyLocationButtonClickListener;
    }

    @Override
    public final boolean zzb() {
        this.zza.onMyLocationButtonClick();
        // The listener's boolean result is discarded, and false is returned to the binder on every
        // click.
        return false;
    }
}
