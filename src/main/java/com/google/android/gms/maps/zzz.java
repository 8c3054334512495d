/*
 * Implements zzam's zzb, which takes a LatLng but only raises a NullPointerException via throw
 * null.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

final class zzz extends com.google.android.gms.maps.internal.zzam {
    @Override
    public final void zzb(LatLng latLng) {
        throw null;
    }
}
