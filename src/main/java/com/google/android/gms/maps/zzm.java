/*
 * Implements zzy's zzb: a GroundOverlay is built from the overlay delegate, then throw null raises
 * a NullPointerException.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.GroundOverlay;

final class zzm extends com.google.android.gms.maps.internal.zzy {
    @Override
    public final void zzb(com.google.android.gms.internal.maps.zzx overlayDelegate) {
        new GroundOverlay(overlayDelegate);
        throw null;
    }
}
