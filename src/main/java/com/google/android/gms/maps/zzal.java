/*
 * Subclasses zzbk and overrides zzb$3 so each call throws, because throw null raises a
 * NullPointerException.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbk;

final class zzal
  extends zzbk
{
  @Override
  public final void zzb$3()
  {
    throw null;
  }
}
