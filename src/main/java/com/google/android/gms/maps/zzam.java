/*
 * Subclasses zzbo and overrides zzb$5 so each call throws, because throw null raises a
 * NullPointerException.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbo;

final class zzam
  extends zzbo
{
  @Override
  public final void zzb$5()
  {
    throw null;
  }
}
