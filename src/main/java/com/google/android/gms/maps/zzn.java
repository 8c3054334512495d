/*
 * Implements zzw's zzb: builds a Circle from the delegate, then throw null raises a
 * NullPointerException.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;

final class zzn extends com.google.android.gms.maps.internal.zzw {
    @Override
    public final void zzb(com.google.android.gms.internal.maps.zzn circleDelegate) {
        new Circle(circleDelegate);
        throw null;
    }
}
