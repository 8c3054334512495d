/*
 * Implements zzs's zzb, whose only step raises a NullPointerException via throw null.
 */
package com.google.android.gms.maps;

final class zzw extends com.google.android.gms.maps.internal.zzs {
    @Override
    public final void zzb() {
        throw null;
    }
}
