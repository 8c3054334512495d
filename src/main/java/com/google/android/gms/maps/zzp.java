/*
 * Implements zzbi's zzb: builds a Polyline from the polyline delegate, then throw null raises a
 * NullPointerException.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbi;
import com.google.android.gms.maps.model.Polyline;

final class zzp extends zzbi {
    @Override
    public final void zzb(com.google.android.gms.internal.maps.zzar polylineDelegate) {
        new Polyline(polylineDelegate);
        throw null;
    }
}
