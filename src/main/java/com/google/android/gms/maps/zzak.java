/*
 * Subclasses zzbm and overrides zzb$4 so each call throws, because throw null raises a
 * NullPointerException.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbm;

final class zzak
  extends zzbm
{
  @Override
  public final void zzb$4()
  {
    throw null;
  }
}
