/*
 * Adapts a MapFragment's lifecycle callbacks to a remote IMapFragmentDelegate. Every method
 * forwards to zzb, catches RemoteException and hands it to
 * ListenableWorker$$ExternalSyntheticLambda0.m. Callbacks that carry state do not give the
 * caller's Bundle to the delegate. They run zzcb.zzb from it into a new Bundle, make the remote
 * call on that Bundle, then run zzcb.zzb the other way. zzaf builds this object once the delegate
 * exists, and it also reaches zzb directly to request the map.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.ListenableWorker$$ExternalSyntheticLambda0;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.MapLifecycleDelegate;
import com.google.android.gms.maps.internal.zzcb;

final class zzae
  implements MapLifecycleDelegate
{
  /**
   * Also read by zzaf, which calls getMapAsync on it for map callbacks that were queued before
   * creation.
   */
  public final IMapFragmentDelegate zzb;
  
  public final Fragment zza;
  
  public zzae(MapFragment fragment, IMapFragmentDelegate mapFragmentDelegate)
  {
    this.zzb = mapFragmentDelegate;
    // A null fragment fails here, so onCreate can call getArguments on zza without checking.
    Preconditions.checkNotNull(fragment);
    this.zza = fragment;
  }
  
  @Override
  public final void onCreate(Bundle savedInstance)
  {
    try
    {
      // The remote delegate works on a fresh copy; its changes are copied back afterwards.
      Bundle copy = new Bundle();
      zzcb.zzb(savedInstance, copy);
      Bundle args = zza.getArguments();
      // Options stored under MapOptions in the fragment arguments are put into the delegate's
      // bundle with zzcb.zzc. With no arguments or no such key, the delegate sees only what came
      // from savedInstance.
      if ((args != null) && (args.containsKey("MapOptions"))) {
        zzcb.zzc(copy, "MapOptions", args.getParcelable("MapOptions"));
      }
      zzb.onCreate(copy);
      // Runs only when the remote call above returned; a RemoteException goes straight to the
      // catch.
      zzcb.zzb(copy, savedInstance);
      return;
    }
    catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
  {
    try
    {
      Bundle args = new Bundle();
      zzcb.zzb(savedInstance, args);
      ObjectWrapper<LayoutInflater> inflater1 = new ObjectWrapper<>(inflater);
      ObjectWrapper<ViewGroup> container1 = new ObjectWrapper<>(container);
      // The returned handle must unwrap to a View. Otherwise the cast below throws
      // ClassCastException, which the RemoteException catch does not handle.
      IObjectWrapper view = zzb.onCreateView(inflater1, container1, args);
      zzcb.zzb(args, savedInstance);
      return (View)ObjectWrapper.unwrap(view);
    } catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
    // Reached only after a RemoteException whose handler returned, so the caller gets no view.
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
    } catch (RemoteException e) {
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
    } catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final void onInflate(Activity activity, Bundle bundle, Bundle bundle2)
  {
    // bundle is read before the try, so it must be non-null. A missing MapOptions key gives null
    // options, and a value of another type fails the cast.
    Parcelable parcelable = bundle.getParcelable("MapOptions");
    GoogleMapOptions options = (GoogleMapOptions)parcelable;
    try
    {
      Bundle copy = new Bundle();
      zzcb.zzb(bundle2, copy);
      ObjectWrapper<Activity> activity1 = new ObjectWrapper<>(activity);
      // Unlike onCreate, the options go to the delegate as their own argument, taken from the
      // inflation bundle rather than merged into the copied state.
      zzb.onInflate(activity1, options, copy);
      zzcb.zzb(copy, bundle2);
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
    } catch (RemoteException e) {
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
    } catch (RemoteException e) {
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
    } catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
  
  @Override
  public final void onSaveInstanceState(Bundle savedInstance)
  {
    try
    {
      Bundle copy = new Bundle();
      zzcb.zzb(savedInstance, copy);
      zzb.onSaveInstanceState(copy);
      zzcb.zzb(copy, savedInstance);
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
    } catch (RemoteException e) {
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
    } catch (RemoteException e) {
      ListenableWorker$$ExternalSyntheticLambda0.m(e);
    }
  }
}
