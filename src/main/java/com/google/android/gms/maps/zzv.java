/*
 * Implements zzu's zzb$8, whose only step raises a NullPointerException via throw null.
 */
package com.google.android.gms.maps;

final class zzv extends com.google.android.gms.maps.internal.zzu {
    @Override
    public final void zzb$8() {
        throw null;
    }
}
