/*
 * Shows the direct-message list of the active unit (activeUCR) in a RecyclerView, with
 * pull-to-refresh and a filter switch whose state is saved. onCreateView gets the shared
 * Bestandsdaten instance and the saved filter flag. It then binds a DMAdapter over either all
 * items or the subset from DMobject.filter(). updateView rebuilds the adapter by the same rule and
 * falls back to a DummyAdapter when nothing is left to show. A swipe starts a DMFragmentTask on a
 * new thread, which pulls from the server and then posts updateView back through the
 * SwipeRefreshLayout; a tapped row comes back through the adapter callback and opens a
 * DMDetailFragment.
 */
package com.norvivan.androidapp.activity.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.DMAdapter;
import com.norvivan.androidapp.adapter.DummyAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.DMitem;
import com.norvivan.androidapp.models.DMobject;

import io.sentry.Sentry;

public class DMFragment extends Fragment implements DMAdapter.AdapterCallback {
    public RecyclerView recyclerView;
    /**
     * Used by DMFragmentTask both as the view to post the follow-up step onto and as the spinner
     * it stops, so it must be set before any refresh can start.
     */
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Assigned in onCreateView; updateView and onItemClicked dereference it without a null check,
     * so they depend on onCreateView having run first.
     */
    public Bestandsdaten bestandsdaten;
    /**
     * Mirrors the saved "filter" preference: read in onCreateView, flipped by the switch, and used
     * by both binding paths to choose between DMobject.filter() and the full item array.
     */
    public boolean filter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
        // When no activity is attached, the store is looked up with getContext() instead and the
        // condition is logged as an error; the second argument is false in every lookup in this
        // class.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            bestandsdaten = Bestandsdaten.getInstance(activity, false);
        } else {
            Logger.log("DMFragment", Log.ERROR, "getActivity null");
            bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        }
        Logger.log("DMFragment", Log.DEBUG,"DMFragment on CreateView");
        View rootView = inflater.inflate(R.layout.fragment_dm, mContainer, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.log("DMFragment", Log.DEBUG, "refresh");
                // The pull timestamp is set to 0 before the pull thread starts, so the pull runs
                // with the timestamp cleared.
                bestandsdaten.setPullTimestamp(0L);
                // The network pull must not run on the UI thread; the task with kind 0 pulls and
                // then posts a second task that redraws the list and hides the spinner.
                new Thread(new DMFragmentTask(DMFragment.this, 0)).start();
            }
        });
        // The flag is read from private SharedPreferences under the key "filter" and defaults to
        // false when the key is absent.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DIVERA" , Context.MODE_PRIVATE);

        SwitchCompat switchCompat = rootView.findViewById(R.id.filter);
        filter = sharedPreferences.getBoolean("filter", false);

        switchCompat.setChecked(filter);
        // Each toggle saves the new state asynchronously with apply() and redraws at once from the
        // in-memory field, so the redraw does not wait for the write.
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            filter = isChecked;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("filter", isChecked);
            editor.apply();
            updateView();
        });

        // First binding only sets an adapter when the active unit has at least one item and, with
        // the filter on, the filtered array is not empty. Otherwise no adapter is attached and the
        // list stays blank until updateView runs.
        if (bestandsdaten != null) {
            DMobject theobject = bestandsdaten.getCentralDMobject(bestandsdaten.activeUCR);
            if (theobject != null && theobject.dMitems != null && theobject.dMitems.length >= 1) {
                if(filter) {
                    DMitem[] dmItems = theobject.filter();
                    int count = dmItems.length;
                    if(count > 0) {
                        recyclerView.setAdapter(new DMAdapter(getContext(), dmItems, DMFragment.this));
                    }
                } else {
                    Logger.log("DMFragment", Log.DEBUG, "dmitems.length: " + theobject.dMitems.length);
                    recyclerView.setAdapter(new DMAdapter(getContext(), theobject.dMitems, DMFragment.this));
                }
            }
        } else {
            // Reports the missing store to Sentry; no adapter is set in that case.
            Sentry.captureException(new Exception("Bestandsdaten or centralNewsobject null"));
        }
        ((MainActivity)getActivity()).mContainer = mContainer;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log("DMFragment", Log.DEBUG,"DM onDestroyView()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("DMFragment", Log.DEBUG,"DM onResumed()");
    }

    /** A message in the list was tapped: its detail opens over the pager. */
    public void onItemClicked(int dmId) {
        Logger.log("DMFragment", 3, "NF callback " + dmId);
        // The detail receives the tapped message id together with the unit that is active at the
        // moment of the tap.
        DMDetailFragment dmDetailFragment = DMDetailFragment.newInstance(dmId, bestandsdaten.activeUCR);
        if (getFragmentManager() != null) {
            FragmentTransaction dmTransaction = getFragmentManager().beginTransaction();
            // Replaces the content of contentFragment and records the step on the back stack, so
            // Back returns to this list; the app bar is hidden before the commit.
            dmTransaction.replace(R.id.contentFragment, dmDetailFragment, "DETAIL_TAG");
            dmTransaction.addToBackStack("BACK_STACK");
            ((MainActivity) requireActivity()).showAppbar(false);
            // commitAllowingStateLoss lets the commit go ahead even after the activity state was
            // saved, in which case the change can be lost if the activity is restored.
            dmTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Rebuilds the list from the current DMobject of the active unit and attaches a new adapter on
     * every call. DMAdapter is used with the filter off and at least one item, or with the filter
     * on and a non-empty filtered array. In every other case DummyAdapter is used, and it receives
     * the filter flag. Example: 5 items where filter() returns 0 of them, with the filter on,
     * gives DummyAdapter.
     */
    public void updateView() {
        Logger.log("DMFragment",Log.DEBUG,"DMFragment Updateview");

        if(recyclerView != null) {
            // With a view already built but the fragment detached, the call only logs and leaves
            // the current adapter in place.
            if(isAdded()) {

                DMobject theobject = bestandsdaten.getCentralDMobject(bestandsdaten.activeUCR);
                // One item is enough to take the DMAdapter branch.
                if (theobject != null && theobject.dMitems != null && theobject.dMitems.length >= 1) {
                    Logger.log("DMFragment", Log.DEBUG, "dmitems.length: " + theobject.dMitems.length);
                    if(filter) {
                        DMitem[] dmItems = theobject.filter();
                        if(dmItems.length > 0) {
                            recyclerView.setAdapter(new DMAdapter(getContext(), dmItems,  DMFragment.this));
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                recyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                Sentry.captureException(new Exception("Adapter null"));
                            }
                        } else {
                            Logger.log("DMFragment", Log.DEBUG, "filtered dmitems length <1");
                            recyclerView.setAdapter(new DummyAdapter(getContext(), filter, DummyAdapter.Type.DM));
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                recyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                Sentry.captureException(new Exception("Adapter null"));
                            }
                        }
                    } else {
                        recyclerView.setAdapter(new DMAdapter(getContext(), theobject.dMitems, DMFragment.this));
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        } else {
                            Sentry.captureException(new Exception("Adapter null"));
                        }
                    }
                } else {
                    Logger.log("DMFragment", Log.DEBUG, "dmitems length <=1");
                    recyclerView.setAdapter(new DummyAdapter(getContext(), filter, DummyAdapter.Type.DM));
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        Sentry.captureException(new Exception("Adapter null"));
                    }
                }
            } else {
                Logger.log("DMFragment", Log.ERROR, "update view DM not added");
            }
        } else {
            // recyclerView was never assigned: it is looked up from the fragment's root view and
            // the same adapter rules as above are applied; without a root view nothing is drawn.
            View v = getView();
            if (v != null) {
                recyclerView = v.findViewById(R.id.recycler_view);
                if(recyclerView == null) {
                    Logger.log("DMFragment",Log.ERROR,"NF updateView: expandableListView null");
                    // Returns without drawing when the layout has no recycler_view.
                    return;
                }
                DMobject theobject = bestandsdaten.getCentralDMobject(bestandsdaten.activeUCR);
                if (theobject != null && theobject.dMitems != null && theobject.dMitems.length >= 1) {
                    Logger.log("DMFragment", Log.DEBUG, "dmitems.length: " + theobject.dMitems.length);
                    if(filter) {
                        DMitem[] dmItems = theobject.filter();
                        if(dmItems.length > 0) {
                            recyclerView.setAdapter(new DMAdapter(getContext(), dmItems,  DMFragment.this));
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                recyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                Sentry.captureException(new Exception("Adapter null"));
                            }
                        } else {
                            recyclerView.setAdapter(new DummyAdapter(getContext(), filter, DummyAdapter.Type.DM));
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                recyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                Sentry.captureException(new Exception("Adapter null"));
                            }
                        }
                    } else {
                        recyclerView.setAdapter(new DMAdapter(getContext(), theobject.dMitems, DMFragment.this));
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        } else {
                            Sentry.captureException(new Exception("Adapter null"));
                        }
                    }
                } else {
                    recyclerView.setAdapter(new DummyAdapter(getContext(), filter, DummyAdapter.Type.DM));
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        Sentry.captureException(new Exception("Adapter null"));
                    }
                }
            } else {
                Logger.log("DMFragment",Log.ERROR,"NF updateView: view null");
            }
        }
    }
}
