/*
 * Shows the alarm list for the entry selected by activeUCR in a RecyclerView. From this screen the
 * user can refresh the list, filter it, mark all alarms read, open one alarm or create a new one.
 * onCreateView wires the views, restores the saved filter flag and fills the list once; later
 * changes go through updateView, which picks the adapter by the same rules. State is shared
 * through the object from Bestandsdaten.getInstance, read again on each update, and through the
 * filter field that the switch keeps in shared preferences. Network work runs off the main thread:
 * a swipe starts RefreshRunnable and the mark-all-read button runs Action, and both end in
 * updateView.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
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
import com.norvivan.androidapp.adapter.AlarmAdapter;
import com.norvivan.androidapp.adapter.DummyAdapter;
import com.norvivan.androidapp.elements.MessageFab;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Sentry;

import java.util.ArrayList;

/**
 * Passes itself as the callback to every AlarmAdapter it builds, and works on the list, filter and
 * unread fields it inherits from AbstractMessagesFragment.
 */
public class AlarmFragment extends AbstractMessagesFragment implements AlarmAdapter.AdapterCallback {

    /**
     * Holds the create button, which stays hidden unless the user may edit alarms.
     */
    public MessageFab messageFab;
    /**
     * Public because RefreshRunnable posts its second step to this view and stops the spinner
     * through it.
     */
    public SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup mContainer, Bundle savedInstanceState) {
        // Prefers the host activity as the context for Bestandsdaten; when there is none, it logs
        // the case and falls back to getContext().
        final FragmentActivity fa = getActivity();
        if (fa != null) bestandsdaten = Bestandsdaten.getInstance(fa, false);
        else {
            Logger.log("AlarmFragment", Log.ERROR, "getActivity null");
            bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        }
        Logger.log("AlarmFragment", Log.DEBUG, "AlarmFragment on CreateView");
        View view = inflater.inflate(R.layout.fragment_message_fab, mContainer, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // The pull works on the network, so it runs on a new thread; RefreshRunnable in mode 0
        // then posts the view update back through this layout.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setOnRefreshListener(() -> new Thread(new RefreshRunnable(this, 0)).start());
        else Logger.log("AlarmFragment", Log.ERROR, "swipeRefreshlayout null!");

        messageFab = view.findViewById(R.id.messageFab);
        // The create button shows only when all four checks pass: data loaded, a central user
        // present, that user's alarmActions.edit right set, and a central UCR found for activeUCR.
        // The checks short-circuit in this order, so each later one only runs once the earlier
        // objects are known to be non-null.
        if (bestandsdaten == null || bestandsdaten.getCentralUser() == null || !bestandsdaten.getCentralUser().access.alarmActions.edit || bestandsdaten.getCentralUCR(bestandsdaten.activeUCR)==null)
            messageFab.setVisibility(View.GONE);
        else {
            messageFab.setVisibility(View.VISIBLE);
            messageFab.setImageResource(R.drawable.ic_add_alert_white_24dp);

            // Non-super entries create the alarm in a dialog; super entries hand a fixed web page
            // to createForSuper instead.
            if (!bestandsdaten.getCentralUCR(bestandsdaten.activeUCR).isSuper()) {
                messageFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();

                        // Removes any dialog still registered under EDIT_TAG so repeated taps do
                        // not stack two editors; the back stack entry lets Back close the dialog.
                        Fragment prev = getFragmentManager().findFragmentByTag("EDIT_TAG");
                        if (prev != null) {
                            transaction.remove(prev);
                        }
                        transaction.addToBackStack(null);

                        // Create and show the dialog.
                        DialogFragment newFragment = AlarmDetailEditFragment.newInstance(0, false, bestandsdaten.activeUCR);
                        // show commits the transaction built above, including the removal, and
                        // tags the new dialog EDIT_TAG for the next lookup.
                        newFragment.show(transaction, "EDIT_TAG");
                    }
                });
            } else {
                messageFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createForSuper("https://app.messenger.example/meldungen/alarm/neu.html");
                    }
                });
            }
        }

        SharedPreferences prefs = getContext().getSharedPreferences("DIVERA", Context.MODE_PRIVATE);

        unreadAll = view.findViewById(R.id.unreadAll);
        unreadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the button before the request so it cannot start a second batch;
                // Action.onPostExecute shows it again whatever the outcome.
                view.setVisibility(View.GONE);
                // Passes all unread links of the current alarm object as one varargs array, so a
                // single task marks them in turn.
                new Action(fa).execute(bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).getUnreadLinks());
            }
        });

        SwitchCompat filterSwitch = view.findViewById(R.id.filter);

        // The flag defaults to off and is set on the switch before the listener is attached, so
        // restoring it neither writes preferences nor rebuilds the list.
        filter = prefs.getBoolean("filteralarm", false);
        filterSwitch.setChecked(filter);
        filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                filter = b;
                SharedPreferences.Editor editor = getContext().getSharedPreferences("DIVERA", Context.MODE_PRIVATE).edit();
                // commit writes synchronously, so the new flag is stored before updateView
                // rebuilds the list with it.
                editor.putBoolean("filteralarm", b).commit();
                updateView();
            }
        });

        // The first fill follows the same rules as updateView. With items and a cluster it shows
        // all items, or aobject.filter() when the filter is on. A filter that leaves nothing shows
        // a DummyAdapter given true, and no items at all gives one with false. Example: 5 items
        // with the filter on and filter() returning an empty array ends in DummyAdapter(context,
        // true, ALARM). A null cluster leaves the list without any adapter.
        if (bestandsdaten != null) {
            Alarmobject aobject = bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR);
            if (aobject != null) {
                if (aobject.alarmitems != null && aobject.alarmitems.length >= 1) {
                    Logger.log("AlarmFragment", Log.DEBUG, "alarmitems.length: " + aobject.alarmitems.length);
                    Cluster cluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
                    if (cluster != null) {
                        // The cluster's statuses go to each AlarmAdapter together with the items
                        // it shows.
                        ArrayList statuses = cluster.statuses;
                        if (filter) {
                            Alarmitem[] filtered = aobject.filter();
                            if (filtered.length > 0) {
                                recyclerView.setAdapter(new AlarmAdapter(getContext(), filtered, statuses, this));
                                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                                else Sentry.captureException(new Exception("mAdapter null"));
                            } else {
                                Logger.log("AlarmFragment", Log.DEBUG, "filtered alarmitems length <1");
                                try {
                                    // Building the placeholder is wrapped so any exception is
                                    // reported to Sentry instead of failing view creation.
                                    recyclerView.setAdapter(new DummyAdapter(getContext(), filter, DummyAdapter.Type.ALARM));
                                } catch (Exception e) {
                                    Sentry.captureException(e);
                                }
                            }
                        } else {
                            recyclerView.setAdapter(new AlarmAdapter(getContext(), aobject.alarmitems, statuses, this));
                        }
                    } else {
                        Logger.log("AlarmFragment", Log.ERROR, "createView centralcluster null");
                        Sentry.captureException(new NullPointerException("centralCluster"));
                    }
                } else {
                    try {
                        recyclerView.setAdapter(new DummyAdapter(getContext(), false, DummyAdapter.Type.ALARM));
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
            }
        } else Sentry.captureException(new Exception("Bestandsdaten or centralAlarmobject null"));
        ((MainActivity) getActivity()).mContainer = mContainer;
        return view;
    }

    /**
     * An inner, non-static task, so it can read the fragment's bestandsdaten and unreadAll and
     * call updateView once it finishes.
     */
    public class Action extends AsyncTask<String, Void, Integer> {
        /**
         * Request method code handed to makeServiceCall for every link.
         */
        public final int method = 2;
        public final Context context;

        public Action(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... links) {
            // keeps the first status above 200, otherwise the last one
            int result = 199;
            for (String link : links) {
                // Links are sent one after another on the background thread, each through a new
                // ServiceHandler.
                Pair<String, Integer> lastResult = new ServiceHandler(context).makeServiceCall(method, link);
                Logger.log("AlarmFragment", Log.DEBUG, lastResult.second + " " + lastResult.first);
                // Trace: statuses 200, 404, 200 give 200, then 404, which then stays because 404
                // is not below 201; statuses 200, 200 end at 200. With no links the result stays
                // 199, so onPostExecute skips the success branch.
                if (result < 201) result = lastResult.second;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only an overall 200 counts as success. The local alarm object then records the read
            // state against the cluster, and the list and the message icon refresh.
            if (result == 200) {
                Alarmobject alarmobject = bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR);
                if (alarmobject != null) {
                    alarmobject.confirmAlert(getContext(), bestandsdaten.getCentralCluster(bestandsdaten.activeUCR));
                    updateView();
                }
                // By the time the task ends, the host may be gone or may not be a MainActivity;
                // both cases are logged and reported instead of crashing.
                try {
                    ((MainActivity) AlarmFragment.this.getActivity()).updateMessageIcon();
                } catch (NullPointerException | ClassCastException e) {
                    Logger.log("AlarmFragment", Log.ERROR, "postAct: " + e);
                    Sentry.captureException(e);
                }
                Toast.makeText(context, R.string.unread_all_success, Toast.LENGTH_LONG).show();
            }
            // Runs on every outcome and brings back the button hidden on tap.
            unreadAll.setVisibility(View.VISIBLE);
        }
    }

    /** An alarm of the list tapped: its detail (which marks it read) in place of the pager. */
    public final void sendReadConfirm(AlarmAdapter.ReyclerViewHolder holder) {
        // Ids of 0 or below open nothing.
        int alarmId = holder.id_2;
        if (alarmId > 0) {
            // Level 3 is Log.DEBUG.
            Logger.log("AlarmFragment", 3, "AF callback " + alarmId);
            AlarmDetailFragment alarmDetailFragment = AlarmDetailFragment.newInstance(alarmId, bestandsdaten.activeUCR);
            FragmentTransaction alarmTransaction = getFragmentManager().beginTransaction();
            // Replaces the whole content container, so the detail takes the place of the current
            // screen; the BACK_STACK entry lets Back return to the list.
            alarmTransaction.replace(R.id.contentFragment, alarmDetailFragment, "DETAIL_TAG");
            alarmTransaction.addToBackStack("BACK_STACK");
            ((MainActivity) getActivity()).showAppbar(false);
            // Allows the commit even after the activity has saved its state, accepting that the
            // change is dropped if the activity is later restored.
            alarmTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Rebuilds the list adapter from the current data. If recyclerView is already bound, the
     * fragment must be added and have a context before items are shown. Otherwise the view is
     * looked up again from getView() and filled by the same rules without those checks.
     */
    public final void updateView() {
        Logger.log("AlarmFragment", Log.DEBUG, "AlarmFragment Updateview");
        if (recyclerView != null) {
            Alarmobject aobject = bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR);
            // Null or empty items skip to the placeholder branch further down.
            if (aobject != null && aobject.alarmitems != null && aobject.alarmitems.length >= 1) {
                Logger.log("AlarmFragment", Log.DEBUG, "alarmitems.length: " + aobject.alarmitems.length);
                // While detached, getContext gives no context to build adapters with, so the
                // update is only logged.
                if (isAdded()) {
                    Context context=getContext();
                    if (context != null) {
                        Cluster cluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
                        if (cluster != null) {
                            ArrayList statuses = cluster.statuses;
                            if (filter) {
                                Alarmitem[] filtered = aobject.filter();
                                if (filtered.length > 0) {
                                    // Each update builds a new adapter rather than changing the
                                    // old one's data.
                                    recyclerView.setAdapter(new AlarmAdapter(context, filtered, statuses, this));
                                    RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                                    else Sentry.captureException(new Exception("mAdapter null"));
                                } else {
                                    Logger.log("AlarmFragment", Log.DEBUG, "filtered alarmitems length <1");
                                    try {
                                        // true here marks the filtered-empty case; the no-items
                                        // branches pass false.
                                        recyclerView.setAdapter(new DummyAdapter(context, filter, DummyAdapter.Type.ALARM));
                                    } catch (Exception e) {
                                        Sentry.captureException(e);
                                    }
                                }
                            } else {
                                recyclerView.setAdapter(new AlarmAdapter(context, aobject.alarmitems, statuses, this));
                                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                                else Sentry.captureException(new Exception("mAdapter null"));
                            }
                        } else Logger.log("AlarmFragment", Log.ERROR, "AF updateView: context null!");
                    } else {
                        Logger.log("AlarmFragment", Log.ERROR, "centralCluster null in updateView");
                        Sentry.captureException(new NullPointerException("centralCluster"));
                    }
                } else Logger.log("AlarmFragment", Log.ERROR, "AF not added!");

            } else {
                Logger.log("AlarmFragment", Log.DEBUG, "alarmitems length <1");
                try {
                    Context context = getContext();
                    // Without a fragment context the placeholder is built on the activity, and
                    // nothing is set if that is missing too.
                    if (context == null) {
                        Logger.log("AlarmFragment", Log.ERROR, "context null!");
                        FragmentActivity fa = getActivity();
                        if (fa == null)
                            Logger.log("AlarmFragment", Log.ERROR, "context getA null!");
                        else
                            recyclerView.setAdapter(new DummyAdapter(fa, false, DummyAdapter.Type.ALARM));
                    } else
                        recyclerView.setAdapter(new DummyAdapter(context, false, DummyAdapter.Type.ALARM));
                } catch (Exception e) {
                    Sentry.captureException(e);
                }
            }
        } else {
            View view = getView();
            if (view == null) Logger.log("AlarmFragment", Log.ERROR, "AF updateView: View null");
            else {
                // Keeps the found view in the field so later calls take the first path.
                recyclerView = view.findViewById(R.id.recycler_view);
                if (recyclerView == null) {
                    Logger.log("AlarmFragment", Log.ERROR, "AF updateView: expandableListView null");
                } else {
                    Alarmobject aobject = bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR);
                    if (aobject != null && aobject.alarmitems != null && aobject.alarmitems.length >= 1) {
                        Cluster cluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
                        if (cluster != null) {
                            ArrayList statuses = cluster.statuses;
                            if (filter) {
                                Alarmitem[] filtered = aobject.filter();
                                if (filtered.length > 0) {
                                    recyclerView.setAdapter(new AlarmAdapter(getContext(), filtered, statuses, this));
                                    RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                                    else Sentry.captureException(new Exception("mAdapter null"));
                                } else {
                                    Logger.log("AlarmFragment", Log.DEBUG, "filtered alarmitems length <1");
                                    try {
                                        recyclerView.setAdapter(new DummyAdapter(getContext(), filter, DummyAdapter.Type.ALARM));
                                    } catch (Exception e) {
                                        Sentry.captureException(e);
                                    }
                                }
                            } else {
                                Logger.log("AlarmFragment", Log.DEBUG, "alarmitems.length: " + aobject.alarmitems.length);
                                recyclerView.setAdapter(new AlarmAdapter(getContext(), aobject.alarmitems, statuses, this));
                                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                                else Sentry.captureException(new Exception("mAdapter null"));
                            }
                        } else {
                            Logger.log("AlarmFragment", Log.ERROR, "centralCluster null in 2nd updateView");
                            Sentry.captureException(new NullPointerException("centralCluster"));
                        }
                    } else {
                        try {
                            // No items at all show the placeholder built with false.
                            recyclerView.setAdapter(new DummyAdapter(getContext(), false, DummyAdapter.Type.ALARM));
                        } catch (Exception e) {
                            Sentry.captureException(e);
                        }
                        Logger.log("AlarmFragment", Log.DEBUG, "alarmitems length <=1");
                    }
                }
            }
        }
    }

}
