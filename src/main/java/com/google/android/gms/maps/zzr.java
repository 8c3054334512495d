/*
 * Implements zzbe's zzb$2, whose only step raises a NullPointerException via throw null.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbe;

final class zzr extends zzbe {
    @Override
    public final void zzb$2() {
        throw null;
    }
}
