/*
 * Creates the street-view panorama fragment delegate lazily and then hands it the ready callbacks
 * that were queued. createDelegate stores the listener and calls zzc. zzc does nothing until an
 * Activity and a listener are both set and zaa is still null, so it can be called again from
 * either path without creating a second delegate. After creation, each callback waiting in zzd is
 * passed to getStreetViewPanoramaAsync inside a zzay wrapper, and the list is cleared.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.os.RemoteException;

import androidx.work.ListenableWorker$$ExternalSyntheticLambda0;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate;
import com.google.android.gms.maps.internal.zzcc;

import java.util.ArrayList;

final class zzba extends DeferredLifecycleHelper {
    /**
     * Set by createDelegate; no delegate is created while it is null.
     */
    public OnDelegateCreatedListener zza;
    /**
     * This Activity is the context for both initialization and delegate creation, and creation
     * waits while it is null.
     */
    public Activity zzc;
    /**
     * Holds ready callbacks that arrive before a delegate exists.
     */
    public final ArrayList zzd = new ArrayList();
    public final SupportStreetViewPanoramaFragment zzb;

    public zzba(SupportStreetViewPanoramaFragment supportStreetViewPanoramaFragment) {
        this.zzb = supportStreetViewPanoramaFragment;
    }

    @Override
    public final void createDelegate(OnDelegateCreatedListener onDelegateCreatedListener) {
        this.zza = onDelegateCreatedListener;
        this.zzc();
    }

    public final void zzc() {
        if (this.zzc != null && this.zza != null && this.zaa == null) {
            try {
                // The maps library is initialized with the Activity before any delegate is
                // requested.
                MapsInitializer.initialize_2(this.zzc);
                com.google.android.gms.maps.internal.zzf fragmentDelegate = zzcc.zza(this.zzc);
                Activity current = this.zzc;
                IStreetViewPanoramaFragmentDelegate delegate = fragmentDelegate.zzh(new ObjectWrapper<>(current));
                // The loop below reads zaa as a zzaz, so it relies on the delegate being in place
                // after this call.
                this.zza.onDelegateCreated(new zzaz(this.zzb, delegate));
                ArrayList arrayList = this.zzd;
                // Deliver the callbacks that were queued before the delegate existed
                for (OnStreetViewPanoramaReadyCallback callback : (ArrayList<OnStreetViewPanoramaReadyCallback>) arrayList) {
                    zzaz lifecycleDelegate = (zzaz) this.zaa;
                    lifecycleDelegate.getClass();
                    try {
                        lifecycleDelegate.zzb.getStreetViewPanoramaAsync(new zzay(lifecycleDelegate, callback));
                    } catch (RemoteException e) {
                        // A failed request for one callback goes to the handler, and the loop
                        // continues with the next callback.
                        ListenableWorker$$ExternalSyntheticLambda0.m(e);
                    }
                }
                // Clearing the list means each queued callback is handed on only once.
                arrayList.clear();
            } catch (RemoteException e) {
                // A remote failure during creation goes to the same handler.
                ListenableWorker$$ExternalSyntheticLambda0.m(e);
            } catch (GooglePlayServicesNotAvailableException e) {
            }
        }
    }
}
