/*
 * Implements zzm's zzb$7, whose only step raises a NullPointerException via throw null.
 */
package com.google.android.gms.maps;

final class zzu extends com.google.android.gms.maps.internal.zzm {
    @Override
    public final void zzb$7() {
        throw null;
    }
}
