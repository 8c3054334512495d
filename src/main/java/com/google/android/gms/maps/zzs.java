/*
 * Implements zzak's zzb: builds MapCapabilities from the capabilities delegate, then throw null
 * raises a NullPointerException.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MapCapabilities;

final class zzs extends com.google.android.gms.maps.internal.zzak {
    @Override
    public final void zzb(com.google.android.gms.internal.maps.zzag capabilitiesDelegate) {
        new MapCapabilities(capabilitiesDelegate);
        throw null;
    }
}
