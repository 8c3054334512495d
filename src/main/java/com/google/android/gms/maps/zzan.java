/*
 * Subclasses zzbq and overrides zzb$5 so each call throws, because throw null raises a
 * NullPointerException.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbq;

final class zzan
  extends zzbq
{
  @Override
  public final void zzb$5()
  {
    throw null;
  }
}
