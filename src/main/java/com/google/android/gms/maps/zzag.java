/*
 * Adapts an OnMapReadyCallback to the internal zzas callback: when zzb receives an
 * IGoogleMapDelegate, it wraps it in a new GoogleMap and passes that to onMapReady.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzas;

final class zzag extends zzas
{
  public final OnMapReadyCallback zza;
  
  public zzag(zzah fragment, OnMapReadyCallback callback)
  {
    this.zza = callback;
  }
  
  @Override
  public final void zzb(IGoogleMapDelegate googleMapDelegate)
  {
    GoogleMap map = new GoogleMap(googleMapDelegate);
    zza.onMapReady(map);
  }
}
