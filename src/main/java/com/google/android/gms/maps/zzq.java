/*
 * Stub for the map's snapshot callback, where zzc unwraps the incoming wrapper into the Bitmap
 * snapshot of the map.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.zzbv;

final class zzq extends zzbv {
    @Override
    public final void zzb$6() {
        throw null;
    }

    @Override
    public final void zzc(IObjectWrapper iObjectWrapper) {
        Bitmap snapshot = (Bitmap) ObjectWrapper.unwrap(iObjectWrapper);
        throw null;
    }
}
