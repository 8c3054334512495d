/*
 * Implements zzbg's zzb: builds a Polygon from the polygon delegate, then throw null raises a
 * NullPointerException.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbg;
import com.google.android.gms.maps.model.Polygon;

final class zzo extends zzbg {
    @Override
    public final void zzb(com.google.android.gms.internal.maps.zzao polygonDelegate) {
        new Polygon(polygonDelegate);
        throw null;
    }
}
