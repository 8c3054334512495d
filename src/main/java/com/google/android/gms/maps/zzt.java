/*
 * Implements zzj's activate and deactivate; each one only raises a NullPointerException via throw
 * null.
 */
package com.google.android.gms.maps;

final class zzt extends com.google.android.gms.maps.internal.zzj {
    @Override
    public final void activate(com.google.android.gms.maps.internal.zzaj changeListener) {
        throw null;
    }

    @Override
    public final void deactivate() {
        throw null;
    }
}
