/*
 * Implements zzaa's two callbacks; each raises a NullPointerException, and zzc first builds an
 * IndoorBuilding from its delegate.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.IndoorBuilding;

final class zzk extends com.google.android.gms.maps.internal.zzaa {
    @Override
    public final void zzb() {
        throw null;
    }

    @Override
    public final void zzc(com.google.android.gms.internal.maps.zzaa buildingDelegate) {
        new IndoorBuilding(buildingDelegate);
        throw null;
    }
}
