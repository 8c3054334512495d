/*
 * Lists the active cluster's vehicles in a RecyclerView, limited by the central user's status
 * permissions. When the adapter reports a tapped vehicle through onMethodCallback, it opens an
 * FMSStatusDetailFragment dialog for it. Data comes from the shared Bestandsdaten instance, read
 * in onCreateView and again when RefreshReceiver gets an ACTION_NEW_DATA broadcast whose "success"
 * or "vehicle" extra is true. onResume registers that receiver and asks for fresh vehicle status,
 * and onDestroy unregisters it. When the user may act on exactly one listed vehicle, that
 * vehicle's dialog opens directly, either from setUserVisibleHint or, if data was missing then,
 * from the next onCreateView through changeDetail.
 */
package com.norvivan.androidapp.activity.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.VehicleAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.VehicleStatus;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.User;

import io.sentry.Sentry;

/**
 * Fragment for displaying FMS Status data for a list of Vehicles in a RecyclerView.
 * Allows changing the status individually on a new Dialog Fragment.
 */
public class FMSStatusFragment extends Fragment implements VehicleAdapter.AdapterCallback {

    /**
     * Built once in the constructor, so the instance registered in onResume is the same one
     * onDestroy unregisters.
     */
    public final RefreshReceiver refreshReceiver;
    /**
     * Root view from onCreateView, kept so the receiver can still find the RecyclerView when the
     * field has not been set.
     */
    public View mRootview;
    public RecyclerView recyclerView;
    /**
     * Set by setUserVisibleHint when no Bestandsdaten were available. onCreateView then opens the
     * single-vehicle dialog once, if the fragment is visible, and clears the flag.
     */
    public boolean changeDetail = false;

    // Bestandsdaten
    public Bestandsdaten bestandsdaten;

    public FMSStatusFragment() {
        refreshReceiver = new RefreshReceiver();
    }

    /**
     * Launches new DialogFragment
     */
    public final void changeFragment(int i) {
        // Only a MainActivity host is accepted. A detached fragment gives null and only logs,
        // while a host of another activity type makes the cast throw.
        MainActivity activity1 = (MainActivity) getActivity();
        if (activity1 != null) {
            Logger.log("FMSStatusDetFragment", 3, "newInstance: " + i);
            FMSStatusDetailFragment FSDF = new FMSStatusDetailFragment();
            Bundle bundle = new Bundle();
            // The vehicle id travels as the "vehicleID" argument. Arguments in a Bundle are kept
            // when the fragment manager recreates the dialog.
            bundle.putInt("vehicleID", i);
            FSDF.setArguments(bundle);
            // Shown through the activity's fragment manager under "DETAIL_TAG", so the dialog is
            // attached to the activity, not to this fragment.
            FSDF.show(activity1.getSupportFragmentManager(), "DETAIL_TAG");
        } else {
            Logger.log("FMSStatusFragment", 6, "cf: MainActiv null");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        //Dies erstellt ein Layout
        Logger.log("FMSStatusFragment", 3, "onCreateView");
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        final View llayout = inflater.inflate(R.layout.fragment_message_fms, container, false);
        ((MainActivity) getActivity()).mContainer = container;
        // Recycler
        recyclerView = llayout.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Verfügbarkeitsdaten
        if (bestandsdaten == null) {
            // Get Bestandsdaten Objekt Instance
            bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        }
        // Darstellung der Daten
        //Angemeldet und Daten sind vorhanden
        if (bestandsdaten != null) {
            Cluster centralcluster;
            centralcluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
            User centraluser = bestandsdaten.getCentralUser();
            Cluster.Vehicle[] vehicles;
            // Option for StatusGeber not selected
            // no vehicles in data
            // no vehicles allowed by access attributes
            if (centralcluster != null && centralcluster.vehicles != null && centralcluster.vehicles.length >= 1 &&
                    (centraluser.access.statusActions.vehicleAll || centraluser.access.statusActions.vehicleIds.length > 0)) {
                // Reached only when the cluster has at least one vehicle and the user may act on
                // all vehicles or on at least one listed id. Otherwise no adapter is set and the
                // list stays empty.
                vehicles = centralcluster.vehicles;
                Logger.log("FMSStatusFragment", 3, "iii vehicles.length: " + vehicles.length);
                // With vehicleAll the adapter gets every vehicle. Otherwise the allowed id list is
                // handed to the adapter along with the full vehicle array.
                if (centraluser.access.statusActions.vehicleAll) {
                    // clint_permission vehicleAll
                    recyclerView.setAdapter(new VehicleAdapter(
                            getContext(),
                            vehicles,
                            centralcluster.getFmsStatusList(),
                            this));
                } else {
                    // use vehicle Whitelist clint_permission.vehicleIds
                    recyclerView.setAdapter(new VehicleAdapter(
                            getContext(),
                            centralcluster.vehicles,
                            centralcluster.getFmsStatusList(),
                            centraluser.access.statusActions.vehicleIds,
                            this));
                }
                // In case there is only one vehicle, choosing override drop down to one single window
                if (changeDetail && this.isVisible()) {
                    // The dialog opens directly only when exactly one vehicle id is allowed. For
                    // example, ids {7} open vehicle 7, while ids {7, 9} keep the list. The flag is
                    // cleared first so a later view creation does not open it again.
                    if (centraluser.access.statusActions.vehicleIds.length == 1) {
                        changeDetail = false;
                        changeFragment(centraluser.access.statusActions.vehicleIds[0]);
                    }
                }
            }
        } else {
            // A null Bestandsdaten is reported to Sentry, and the layout is still returned with an
            // empty list.
            Sentry.captureException(new Exception("Bestandsdaten or centralclusterObject null"));
        }
        mRootview = llayout;
        return llayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onResume never had a context. That case is only logged.
        try {
            if (this.getContext() != null) {
                // Broadcastreceiver stoppen, rückgängig machen
                this.getContext().unregisterReceiver(this.refreshReceiver);
            }
        } catch (IllegalArgumentException IAEx) {
            Logger.log("FMSStatusFragment", 3, " onStop IAEx: " + IAEx);
        }
    }

    @Override
    public void onMethodCallback(int i) {
        // The adapter calls this with the vehicle id of the tapped row, and the dialog opens for
        // that id.
        Logger.log("FMSStatusFragment", 3, "AF callback " + i);
        // Reaktion auf Callback hier, Vehicle ID als Parameter i
        changeFragment(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receiver
        // IntentFilter für Refresh von Daten bei Verfügbarkeiten setzen
        IntentFilter intentFilter = new IntentFilter();
        // Only ACTION_NEW_DATA broadcasts reach RefreshReceiver; their extras decide whether the
        // list is rebuilt.
        intentFilter.addAction("ACTION_NEW_DATA");
        // get context of Fragment
        Context applicationContext = this.getContext();
        if (applicationContext != null) {
            // Registration happens on every resume and only when the fragment has a context;
            // onDestroy undoes it.
            ContextCompat.registerReceiver(applicationContext, this.refreshReceiver, intentFilter, 4);
        }
        // the vehicles' current FMS status, position and note (its answer comes back as ACTION_NEW_DATA "vehicle")
        if (getActivity() instanceof MainActivity) new VehicleStatus().getVehicleStatus((MainActivity) getActivity());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This can run before onCreateView, so Bestandsdaten are fetched here as well.
        Logger.log("FMSStatusFragment", 3, (isVisibleToUser) ? "visible" : "not visible");
        // Refresh bestandsdaten vF, prevent nullpointerexception
        if (bestandsdaten == null) {
            // Get Bestandsdaten Objekt Instance
            bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        }
        if (isVisibleToUser) {
            if (bestandsdaten != null) {
                User centralUser = bestandsdaten.getCentralUser();
                if (centralUser != null) {
                    // Same single-id shortcut as in onCreateView, but it does not check
                    // changeDetail and fires each time the page becomes visible with exactly one
                    // allowed id.
                    if (centralUser.access.statusActions.vehicleIds.length == 1) {
                        changeFragment(centralUser.access.statusActions.vehicleIds[0]);
                    }
                } else {
                    Logger.log("FMSStatusFragment", 6, "vis centralUser null!");
                }
            } else {
                Logger.log("FMSStatusFragment", 6, "vis: bestandsdaten null!");
                // With no data yet the shortcut is deferred: onCreateView opens the dialog later
                // if the fragment is visible then.
                changeDetail = true;
            }
        }
    }

    /**
     * An inner class, so it can read and replace the fragment's fields. Each accepted broadcast
     * rebuilds the adapter from the current Bestandsdaten or empties the list.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        public RefreshReceiver() {
            Logger.log("FMSStatusFragment", 3, "RefreshReceiver created");
        }

        @Override
        public void onReceive(Context context, Intent refreshDataIntent) {
            Logger.log("FMSStatusFragment", 3, "onReceive, refreshing Data!");
            // Refreshing Data
            if (refreshDataIntent.getBooleanExtra("success", false) ||
                    refreshDataIntent.getBooleanExtra("vehicle", false)) {
                // Broadcasts where neither "success" nor "vehicle" is true leave the list
                // untouched.
                Logger.log("FMSStatusFragment", 3, "Updateview");
                if (bestandsdaten == null) {
                    bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
                }
                Cluster centralcluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
                Cluster.Vehicle[] vehicles;
                User centraluser = bestandsdaten.getCentralUser();

                // Anzeigen
                if (recyclerView != null) {
                    // The stored RecyclerView is used first. If it is null, the code looks it up
                    // again in mRootview and then in getView, and each path applies the same
                    // vehicle and permission rule as onCreateView.
                    if (centralcluster != null && centralcluster.vehicles != null &&
                            centralcluster.vehicles.length > 0 &&
                            (centraluser.access.statusActions.vehicleAll ||
                                    centraluser.access.statusActions.vehicleIds.length > 0)) {
                        vehicles = centralcluster.vehicles;
                        Logger.log("FMSStatusFragment", 3, "vehicles.length: " + vehicles.length);
                        // Building an adapter needs a context, so a fragment that is not added, or
                        // has no context, only logs and keeps its old rows.
                        if (isAdded()) {
                            if (getContext() != null) {
                                if (centraluser.access.statusActions.vehicleAll) {
                                    // clint_permission vehicleAll
                                    recyclerView.setAdapter(new VehicleAdapter(getContext(), vehicles,
                                            centralcluster.getFmsStatusList(),
                                            FMSStatusFragment.this));
                                } else {
                                    // clint_permission.vehicleIds
                                    recyclerView.setAdapter(new VehicleAdapter(getContext(),
                                            centralcluster.vehicles,
                                            centralcluster.getFmsStatusList(),
                                            centraluser.access.statusActions.vehicleIds,
                                            FMSStatusFragment.this));
                                }
                                // Update Adapter with new Data
                                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                                // A new adapter has just been set, and this asks the RecyclerView
                                // to rebind every row from it.
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    Logger.log("FMSStatusFragment", 6, "AF mAdapter null");
                                }
                            } else {
                                Logger.log("FMSStatusFragment", 6, "AF updateView: context null!");
                            }
                        } else {
                            Logger.log("FMSStatusFragment", 6, "AF not added!");
                        }
                    } else {
                        // clear View
                        if (centralcluster != null && centralcluster.vehicles != null) {
                            if (centralcluster.vehicles.length > 0) {
                                Logger.log("FMSStatusFragment", 3, "vehicle all = false " +
                                        centraluser.access.statusActions.vehicleIds.length);
                            } else {
                                Logger.log("FMSStatusFragment", 3, "cO vehicles length");
                            }
                        } else {
                            Logger.log("FMSStatusFragment", 3, "clusterObject or vehicles null ");
                        }
                        try {
                            // Rows are dropped directly, and any exception goes to Sentry instead
                            // of escaping onReceive.
                            recyclerView.removeAllViews();
                        } catch (Exception Ex) {
                            Sentry.captureException(Ex);
                        }
                    }
                } else {
                    if (mRootview != null) {
                        // USE VIEWROOT IF GETVIEW RETURNS NULL
                        recyclerView = mRootview.findViewById(R.id.recycler_view);

                        // A layout without the list view ends the refresh here.
                        if (recyclerView == null) {
                            Logger.log("FMSStatusFragment", 6, "updateView: expandableListView null");
                            return;
                        }
                        // Option for StatusGeber not selected
                        // no vehicles in data
                        // no vehicles allowed by access attributes
                        if (centralcluster != null && centralcluster.vehicles != null && centralcluster.vehicles.length >= 1 &&
                                (centraluser.access.statusActions.vehicleAll || centraluser.access.statusActions.vehicleIds.length > 0)) {
                            // Same permission rule and adapter choice as above, now on the view
                            // found through mRootview.
                            vehicles = centralcluster.vehicles;
                            Logger.log("FMSStatusFragment", 3, "i vehicles.length: " + vehicles.length);
                            if (centraluser.access.statusActions.vehicleAll) {
                                // clint_permission vehicleAll
                                recyclerView.setAdapter(new VehicleAdapter(getContext(), vehicles,
                                        centralcluster.getFmsStatusList(),
                                        FMSStatusFragment.this));
                            } else {
                                // use vehicle Whitelist clint_permission.vehicleIds
                                recyclerView.setAdapter(new VehicleAdapter(getContext(),
                                        centralcluster.vehicles,
                                        centralcluster.getFmsStatusList(),
                                        centraluser.access.statusActions.vehicleIds,
                                        FMSStatusFragment.this));
                            }
                            // Update Adapter with new Data
                            RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            } else {
                                Logger.log("FMSStatusFragment", 6, "A mAdapter null");
                            }
                        } // Options not selected, clear View
                        else {
                            try {
                                recyclerView.removeAllViews();
                            } catch (Exception Ex) {
                                Sentry.captureException(Ex);
                            }
                            Logger.log("FMSStatusFragment", 3, "vehicles length <1");
                        }
                    } else {
                        // Last resort: getView is null before onCreateView and after the view is
                        // destroyed, and then the refresh is skipped.
                        View view = getView();
                        if (view != null) {
                            // Hole Element aus Layout
                            recyclerView = view.findViewById(R.id.recycler_view);
                            if (recyclerView == null) {
                                Logger.log("FMSStatusFragment", 6, "updateView: expandableListView null");
                                return;
                            }
                            // aktualisiere View, wenn Optionen am Account gesetzt sind,
                            // ansonsten bleibt er FMSStatus leer
                            // OPTION for StatusGeber not selected
                            // no vehicles in data
                            // no vehicles allowed by access attributes
                            if (centralcluster != null && centralcluster.vehicles != null && centralcluster.vehicles.length >= 1 &&
                                    (centraluser.access.statusActions.vehicleAll ||
                                            centraluser.access.statusActions.vehicleIds.length > 0)) {
                                vehicles = centralcluster.vehicles;
                                Logger.log("FMSStatusFragment", 3, "ii vehicles.length: " + vehicles.length);
                                if (centraluser.access.statusActions.vehicleAll) {
                                    // clint_permission vehicleAll
                                    recyclerView.setAdapter(new VehicleAdapter(getContext(), vehicles,
                                            centralcluster.getFmsStatusList(), FMSStatusFragment.this));
                                } else {
                                    // use vehicle Whitelist clint_permission.vehicleIds
                                    recyclerView.setAdapter(new VehicleAdapter(getContext(),
                                            centralcluster.vehicles,
                                            centralcluster.getFmsStatusList(),
                                            centraluser.access.statusActions.vehicleIds,
                                            FMSStatusFragment.this));
                                }
                                // Update Adapter with new Data
                                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    Logger.log("FMSStatusFragment", 6, "mAdapter null!");
                                }
                            } // ansonsten wird View geleert
                            else {
                                try {
                                    recyclerView.removeAllViews();
                                } catch (Exception Ex) {
                                    Sentry.captureException(Ex);
                                }
                                Logger.log("FMSStatusFragment", 3, "vehicles length <1");
                            }
                        } else {
                            // Neither a stored view nor a current view exists, so nothing can be
                            // shown.
                            Logger.log("FMSStatusFragment", 6, "updateView: View null");
                        }
                    }
                }
            }
        }
    }
}
