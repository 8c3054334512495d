/*
 * Defers building the map fragment's remote delegate, keeping OnMapReadyCallback objects in zzd
 * until it exists. createDelegate records the listener and calls zzc(). zzc() acts only when the
 * activity is also set and the inherited zaa is still null; otherwise it returns and has to be
 * called again later. On success the listener receives a zzae that wraps the delegate, and the
 * queue is drained through that wrapper's zzb.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.os.RemoteException;

import androidx.work.ListenableWorker$$ExternalSyntheticLambda0;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.zzcc;

import java.util.ArrayList;

/**
 * Helper class for MapFragment to work lazily.
 */
final class zzaf extends DeferredLifecycleHelper
{
    /**
     * Activity used for initialization and delegate creation; while it is null, zzc() does
     * nothing.
     */
    public Activity zzc;
    public OnDelegateCreatedListener zza;
    public final MapFragment zzb;
    /**
     * Pending OnMapReadyCallback objects, cleared only after a delegate was created and handed
     * out.
     */
    public final ArrayList zzd = new ArrayList();

    public zzaf(MapFragment mapFragment)
    {
        this.zzb = mapFragment;
    }

    @Override
    public final void createDelegate(OnDelegateCreatedListener listener)
    {
        this.zza = listener;
        zzc();
    }

    /**
     * Creates the map fragment delegate once both the activity and the listener are set and no
     * delegate exists yet, then hands the queued map callbacks to it.
     */
    public final void zzc() {
        if (this.zzc != null && this.zza != null && this.zaa == null) {
            try {
                // If initialization or the creator calls throw, zzd is left as it was for a later
                // attempt.
                MapsInitializer.initialize_2(this.zzc);
                final com.google.android.gms.maps.internal.zzf creator = com.google.android.gms.maps.internal.zzcc.zza(this.zzc);
                final IMapFragmentDelegate mapFragmentDelegate = creator.zzf(new ObjectWrapper<>(this.zzc));
                // A null delegate reports nothing to the listener and keeps the queue.
                if (mapFragmentDelegate != null) {
                    this.zza.onDelegateCreated(new zzae(this.zzb, mapFragmentDelegate));
                    for (OnMapReadyCallback nextReadyCallback : (ArrayList<OnMapReadyCallback>) this.zzd) {
                        // Reads the delegate back from zaa rather than the local, so this relies
                        // on the listener call above having stored it there.
                        zzae mapFragmentLifecycleDelegate =
                                (zzae) this.zaa;
                        // Each callback has its own catch, so one failing getMapAsync does not
                        // stop the rest from being requested.
                        try {
                            mapFragmentLifecycleDelegate.zzb.getMapAsync(new zzad(mapFragmentLifecycleDelegate, nextReadyCallback));
                        } catch (RemoteException e) {
                            ListenableWorker$$ExternalSyntheticLambda0.m(e);
                        }
                    }
                    this.zzd.clear();
                }
            } catch (RemoteException e2) {
                ListenableWorker$$ExternalSyntheticLambda0.m(e2);
            } catch (GooglePlayServicesNotAvailableException ex) {
                // Play services unavailable: the delegate stays uncreated.
            }

        }
    }

}
