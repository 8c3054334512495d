/*
 * Forwards each SupportMapFragment lifecycle call to a remote IMapFragmentDelegate. Calls that
 * carry state first move it into a fresh Bundle with zzcb.zzb, pass that Bundle to the delegate,
 * then call zzcb.zzb again with the two bundles swapped. That way anything the delegate writes
 * reaches the caller's Bundle. Every RemoteException from the delegate goes to
 * ListenableWorker$$ExternalSyntheticLambda0.m. onCreateView also relaxes StrictMode only for the
 * span of the delegate call.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.work.ListenableWorker$$ExternalSyntheticLambda0;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.MapLifecycleDelegate;
import com.google.android.gms.maps.internal.zzcb;

final class zzaw implements MapLifecycleDelegate {
    /**
     * The host fragment; onCreate reads its arguments for a "MapOptions" entry.
     */
    public final Fragment zza;
    public final IMapFragmentDelegate zzb;

    public zzaw(SupportMapFragment fragment, IMapFragmentDelegate mapFragmentDelegate) {
        this.zzb = mapFragmentDelegate;
        // A null fragment throws here; the delegate is stored without a null check.
        this.zza = (Fragment) Preconditions.checkNotNull(fragment);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            Bundle arguments = new Bundle();
            // Before the delegate call, zzcb.zzb takes the saved state and the fresh bundle; after
            // the call the same helper runs with them swapped.
            zzcb.zzb(savedInstanceState, arguments);
            Bundle fragmentArguments = this.zza.getArguments();
            // Options are forwarded only when the fragment has arguments containing "MapOptions";
            // otherwise the delegate receives the copied state alone.
            if (fragmentArguments != null && fragmentArguments.containsKey("MapOptions")) {
                Parcelable parcelable = fragmentArguments.getParcelable("MapOptions");
                zzcb.zzc(arguments, "MapOptions", parcelable);
            }
            this.zzb.onCreate(arguments);
            // This runs only if the delegate call returned, so a RemoteException skips the copy
            // back.
            zzcb.zzb(arguments, savedInstanceState);
        } catch (RemoteException e) {
            // The void methods do nothing after this handler.
            ListenableWorker$$ExternalSyntheticLambda0.m(e);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            Bundle arguments = new Bundle();
            zzcb.zzb(savedInstanceState, arguments);
            // Relax the thread policy while the delegate creates its view.
            StrictMode.ThreadPolicy currentThreadPolicy = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(currentThreadPolicy).permitAll().build());
            IObjectWrapper onCreateView;
            try {
                // The inflater and container are wrapped so they can cross to the delegate, and a
                // wrapped view comes back.
                onCreateView = this.zzb.onCreateView(ObjectWrapper.wrap(inflater), ObjectWrapper.wrap(container), arguments);
            } finally {
                // Restoring in finally puts the caller's policy back even when the delegate
                // throws, so permitAll stays limited to this call.
                StrictMode.setThreadPolicy(currentThreadPolicy);
            }
            zzcb.zzb(arguments, savedInstanceState);
            // Unwraps the wrapped view the delegate returned.
            return (View) ObjectWrapper.unwrap(onCreateView);
        } catch (RemoteException e) {
            ListenableWorker$$ExternalSyntheticLambda0.m(e);
            // Null is returned if m returns normally after a RemoteException.
            return null;
        }
    }

    @Override
    public final void onDestroy() {
        try {
            this.zzb.onDestroy();
        } catch (RemoteException e) {
            ListenableWorker$$ExternalSyntheticLambda0.m(e);
        }
    }

    @Override
    public final void onDestroyView() {
        try {
            this.zzb.onDestroyView();
        } catch (RemoteException e) {
            ListenableWorker$$ExternalSyntheticLambda0.m(e);
        }
    }

    @Override
    public final void onInflate(Activity activity, Bundle attrs, Bundle savedInstanceState) {
        // The options are read from attrs outside the try, so only the delegate call below is
        // covered by the RemoteException handler.
        GoogleMapOptions googleMapOptions = (GoogleMapOptions) attrs.getParcelable("MapOptions");
        try {
            Bundle arguments = new Bundle();
            zzcb.zzb(savedInstanceState, arguments);
            // The activity is wrapped for the delegate, and the options are passed as read,
            // possibly null.
            this.zzb.onInflate(ObjectWrapper.wrap(activity), googleMapOptions, arguments);
            zzcb.zzb(arguments, savedInstanceState);
        } catch (RemoteException e) {
            ListenableWorker$$ExternalSyntheticLambda0.m(e);
        }
    }

    @Override
    public final void onLowMemory() {
        try {
            this.zzb.onLowMemory();
        } catch (RemoteException e) {
            ListenableWorker$$ExternalSyntheticLambda0.m(e);
        }
    }

    @Override
    public final void onPause() {
        try {
            this.zzb.onPause();
        } catch (RemoteException e) {
            ListenableWorker$$ExternalSyntheticLambda0.m(e);
        }
    }

    @Override
    public final void onResume() {
        try {
            this.zzb.onResume();
        } catch (RemoteException e) {
            ListenableWorker$$ExternalSyntheticLambda0.m(e);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            Bundle arguments = new Bundle();
            zzcb.zzb(savedInstanceState, arguments);
            // The delegate writes its state into the fresh bundle, and the next line hands it back
            // to the caller's savedInstanceState.
            this.zzb.onSaveInstanceState(arguments);
            zzcb.zzb(arguments, savedInstanceState);
        } catch (RemoteException e) {
            ListenableWorker$$ExternalSyntheticLambda0.m(e);
        }
    }

    @Override
    public final void onStart() {
        try {
            this.zzb.onStart();
        } catch (RemoteException e) {
            ListenableWorker$$ExternalSyntheticLambda0.m(e);
        }
    }

    @Override
    public final void onStop() {
        try {
            this.zzb.onStop();
        } catch (RemoteException e) {
            ListenableWorker$$ExternalSyntheticLambda0.m(e);
        }
    }
}
