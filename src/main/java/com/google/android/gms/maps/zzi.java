/*
 * Implements zzbc's zzb$1, whose only step raises a NullPointerException via throw null.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbc;

final class zzi extends zzbc {
    @Override
    public final void zzb$1() {
        throw null;
    }
}
