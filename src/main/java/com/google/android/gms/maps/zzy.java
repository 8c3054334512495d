/*
 * Implements zzo's zzb, whose only step raises a NullPointerException via throw null.
 */
package com.google.android.gms.maps;

final class zzy extends com.google.android.gms.maps.internal.zzo {
    @Override
    public final void zzb() {
        throw null;
    }
}
