/*
 * Adapts a StreetViewPanoramaFragment's lifecycle callbacks to a remote
 * IStreetViewPanoramaFragmentDelegate, in the same form as the map adapter zzae. Each method
 * forwards to zzb and hands any RemoteException to ListenableWorker$$ExternalSyntheticLambda0.m.
 * onCreate, onCreateView, onInflate and onSaveInstanceState pass the caller's Bundle through
 * zzcb.zzb into a new Bundle, call the delegate with that Bundle, and run zzcb.zzb back
 * afterwards. The fragment is kept only so that onCreate can read StreetViewPanoramaOptions from
 * its arguments.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.ListenableWorker$$ExternalSyntheticLambda0;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate;
import com.google.android.gms.maps.internal.StreetViewLifecycleDelegate;
import com.google.android.gms.maps.internal.zzcb;

final class zzap
  implements StreetViewLifecycleDelegate
{
  public final IStreetViewPanoramaFragmentDelegate zzb;
  
  public final Fragment zza;
  
  public zzap(StreetViewPanoramaFragment fragment, IStreetViewPanoramaFragmentDelegate streetViewDelegate)
  {
    // Both arguments are checked here, so every forwarded call and the getArguments read in
    // onCreate can rely on non-null fields.
    Preconditions.checkNotNull(streetViewDelegate);
    this.zzb = streetViewDelegate;
    Preconditions.checkNotNull(fragment);
    this.zza = fragment;
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    try
    {
      // The remote delegate works on a fresh copy; its changes are copied back afterwards.
      Bundle newSavedInstanceState = new Bundle();
      zzcb.zzb(savedInstanceState, newSavedInstanceState);
      Bundle arguments = zza.getArguments();
      // Options stored under StreetViewPanoramaOptions in the fragment arguments are put into the
      // delegate's bundle by zzcb.zzc. When the arguments or the key are absent, only the
      // savedInstanceState contents remain.
      if ((arguments != null) && (arguments.containsKey("StreetViewPanoramaOptions")))
      {
        zzcb.zzc(newSavedInstanceState, "StreetViewPanoramaOptions", arguments.getParcelable("StreetViewPanoramaOptions"));
      }
      zzb.onCreate(newSavedInstanceState);
      // Runs only when the remote call returned; a RemoteException skips it.
      zzcb.zzb(newSavedInstanceState, savedInstanceState);
      return;
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    try
    {
      Bundle newSavedInstanceState = new Bundle();
      zzcb.zzb(savedInstanceState, newSavedInstanceState);
      // The delegate gets the inflater and container as ObjectWrapper handles and returns a handle
      // that must unwrap to a View. A ClassCastException from the cast is not caught here.
      IObjectWrapper view = zzb.onCreateView(new ObjectWrapper<>(inflater), new ObjectWrapper<>(container), newSavedInstanceState);
      zzcb.zzb(newSavedInstanceState, savedInstanceState);
      return (View)ObjectWrapper.unwrap(view);
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
    // Reached only after a RemoteException whose handler returned, leaving the fragment with no
    // view.
    return null;
  }
  
  @Override
  public final void onDestroy()
  {
    try
    {
      // This callback, like onStart, onResume, onPause, onStop, onLowMemory and onDestroyView,
      // forwards directly with no bundle handling.
      zzb.onDestroy();
      return;
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final void onDestroyView()
  {
    try
    {
      zzb.onDestroyView();
      return;
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final void onInflate(Activity activity, Bundle attrs, Bundle savedInstanceState)
  {
    try
    {
      Bundle newSavedInstanceState = new Bundle();
      zzcb.zzb(savedInstanceState, newSavedInstanceState);
      // Unlike zzae's onInflate, no options are read from attrs here; the delegate receives only
      // the activity handle and the new bundle.
      zzb.onInflate(new ObjectWrapper<>(activity), newSavedInstanceState);
      
      zzcb.zzb(newSavedInstanceState, savedInstanceState);
      return;
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final void onLowMemory()
  {
    try
    {
      zzb.onLowMemory();
      return;
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final void onPause()
  {
    try
    {
      zzb.onPause();
      return;
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final void onResume()
  {
    try
    {
      zzb.onResume();
      return;
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final void onSaveInstanceState(Bundle savedInstanceState)
  {
    try
    {
      Bundle newSavedInstanceState = new Bundle();
      zzcb.zzb(savedInstanceState, newSavedInstanceState);
      // The delegate saves into the new bundle, and the reverse zzcb.zzb below runs only if this
      // call returns.
      zzb.onSaveInstanceState(newSavedInstanceState);
      zzcb.zzb(newSavedInstanceState, savedInstanceState);
      return;
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final void onStart()
  {
    try
    {
      zzb.onStart();
      return;
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final void onStop()
  {
    try
    {
      zzb.onStop();
      return;
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
}
