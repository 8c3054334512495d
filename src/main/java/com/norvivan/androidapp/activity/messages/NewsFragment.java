/*
 * Shows the news items of the active UCR's central Newsobject in a RecyclerView. A switch,
 * persisted as "filternews", swaps in the filtered subset. onCreateView reads the shared
 * Bestandsdaten, wires pull-to-refresh (through NewsFragment$$ExternalSyntheticLambda0 with
 * classId 0), the unread-all button, the filter switch and the FAB, then picks an adapter.
 * updateView repeats that adapter choice whenever the data changes. Action sends HTTP calls in the
 * background and, on status 200, marks every item read, cancels its notifications and redraws.
 * bestandsdaten, recyclerView, filter and unreadAll come from AbstractMessagesFragment and are
 * shared between these steps.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.DummyAdapter;
import com.norvivan.androidapp.adapter.NewsAdapter;
import com.norvivan.androidapp.elements.MessageFab;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Newsitem;
import com.norvivan.androidapp.models.Newsobject;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Sentry;

public class NewsFragment extends AbstractMessagesFragment implements NewsAdapter.AdapterCallback {
    private static final String TAG = "NewsFragment";
    /**
     * Set in onCreateView. Its listener routes refreshes to the news branch of
     * NewsFragment$$ExternalSyntheticLambda0.
     */
    public SwipeRefreshLayout swipeRefreshLayout;

    public NewsFragment() {
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        FragmentActivity act = getActivity();
        if (act != null) {
            // The second argument false is passed on both paths; without an activity, the context
            // is used for the lookup instead.
            bestandsdaten = Bestandsdaten.getInstance(act, false);
        } else {
            Logger.log(TAG,Log.ERROR,"getActivity null");
            bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        }
        Logger.log(TAG, Log.DEBUG, "NewsFragment on CreateView");

        View view = inflater.inflate(R.layout.fragment_message_fab, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        // classId 0 selects the news branch: the pull timestamp steps back by 60 and
        // NewsFragment$$ExternalSyntheticLambda5 runs on a new thread.
        swipeRefreshLayout.setOnRefreshListener(new NewsFragment$$ExternalSyntheticLambda0(this, 0));

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = getActivity().getSharedPreferences("DIVERA", 0);


        unreadAll = view.findViewById(R.id.unreadAll);
        unreadAll.setOnClickListener(new NewsFragment$$ExternalSyntheticLambda1(this, act, 0));

        SwitchCompat filterSwitch = (SwitchCompat) view.findViewById(R.id.filter);

        // fetch shared preferences here
        filter = prefs.getBoolean("filternews", false);
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire the change handler.
        filterSwitch.setChecked(filter);


        filterSwitch.setOnCheckedChangeListener(new NewsFragment$$ExternalSyntheticLambda2(this, 0));

        MessageFab fab = view.findViewById(R.id.messageFab);
        // The FAB shows only if there is a central user with newsActions.edit and a central UCR
        // entry exists for activeUCR. isSuper() picks click-handler variant 1; otherwise variant 0
        // is used.
        if (bestandsdaten != null && bestandsdaten.getCentralUser() != null &&
                bestandsdaten.getCentralUser().access.newsActions.edit && bestandsdaten.getCentralUCR(bestandsdaten.activeUCR) != null) {
            fab.setVisibility(View.VISIBLE);
            fab.setImageResource(R.drawable.ic_note_add_white_24dp);
            if (!bestandsdaten.getCentralUCR(bestandsdaten.activeUCR).isSuper()) {
                fab.setOnClickListener(new NewsFragment$$ExternalSyntheticLambda3(this, 0));
            } else {
                fab.setOnClickListener(new NewsFragment$$ExternalSyntheticLambda3(this, 1));
            }
        } else {
            fab.setVisibility(View.GONE);
        }

        // check if newsobject exists for this ucr
        if (bestandsdaten != null) {

            Newsobject no = bestandsdaten.getCentralNewsobject(bestandsdaten.activeUCR);

            if (no != null) {

                // A null or empty item array gets a DummyAdapter built with filter false; a filter
                // that matches nothing gets one built with filter true.
                if (no.newsitems != null && no.newsitems.length >= 1) {
                    // set items in list

                    Logger.log(TAG,Log.DEBUG,"newsitems.length: " + no.newsitems.length);
                    if (filter) {
                        Newsitem[] newsitems1 = no.filter();
                        if (newsitems1.length > 0) {
                            recyclerView.setAdapter(new NewsAdapter(this.getContext(), newsitems1, this));
                            RecyclerView.Adapter adap = recyclerView.getAdapter();
                            if (adap != null) {
                                adap.notifyDataSetChanged(); // refresh the list
                            } else {
                                Logger.log(TAG,Log.ERROR,"no adapter null");
                            }
                        } else {
                            Logger.log(TAG,Log.DEBUG,"filtered alarmitems length <1");
                            try {
                                recyclerView.setAdapter(new DummyAdapter(this.getContext(), filter, DummyAdapter.Type.NEWS));
                            } catch (Exception ex) {
                                // A failure while building the placeholder adapter goes to Sentry
                                // and does not crash view creation.
                                Sentry.captureException(ex);
                            }
                        }

                    } else {
                        Logger.log(TAG,Log.DEBUG,"newsitems.length: " + no.newsitems.length);
                        recyclerView.setAdapter(new NewsAdapter(this.getContext(), no.newsitems, this));

                    }
                }else{
                    try {
                        recyclerView.setAdapter(new DummyAdapter(this.getContext(),false, DummyAdapter.Type.NEWS));
                    } catch (Exception ex) {
                        Sentry.captureException(ex);
                    }
                }
            }else{
                // Without a Newsobject, onCreateView sets no adapter at all, unlike updateView,
                // which falls back to a DummyAdapter.
                Logger.log(TAG,Log.ERROR,"newsobject null in ocw");
                Sentry.captureException(new Exception("newsobject null"));
            }
        }else{
            Logger.log(TAG,Log.ERROR,"bestandsdaten null in ocw");
            Sentry.captureException(new Exception("Bestandsdaten null"));
        }

        ((MainActivity) getActivity()).mContainer = container;
        return view;


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log(TAG,Log.DEBUG,"NF onDestroyView()");
    }

    public void onResume() {
        super.onResume();
        Logger.log(TAG,Log.DEBUG,"NF onResumed()");
    }




    /**
     * Has two paths. With a known recyclerView it returns early unless the fragment is added.
     * Without one it looks the list up in getView() and stores it in the field, so later calls
     * take the first path. Both paths choose the adapter the same way onCreateView does, except
     * that a missing Newsobject here gets a DummyAdapter.
     */
    public void updateView() {
        Logger.log(TAG, Log.DEBUG, "NewsFragment Updateview");

        if (recyclerView != null) {
            if (!isAdded()) {
                Logger.log(TAG,Log.ERROR,"update view NF not added");
                return;
            }

            // check if newsobject exists for this ucr
            Newsobject no = bestandsdaten.getCentralNewsobject(bestandsdaten.activeUCR);
            if (no != null) {
                if (no.newsitems != null && no.newsitems.length >= 1) {
                    // set items in list

                    Logger.log(TAG,Log.DEBUG,"newsitems.length: " + no.newsitems.length);
                    if (filter) {
                        Newsitem[] filterNews = no.filter();
                        if (filterNews.length > 0) {
                            recyclerView.setAdapter(new NewsAdapter(this.getContext(), filterNews, this));
                            RecyclerView.Adapter adap = recyclerView.getAdapter();
                            if (adap != null) {
                                adap.notifyDataSetChanged(); // refresh the list
                            } else {
                                Logger.log(TAG,Log.ERROR,"no adapter null");
                            }

                        } else {
                            Logger.log(TAG,Log.DEBUG,"filtered alarmitems length <1");
                            try {
                                recyclerView.setAdapter(new DummyAdapter(this.getContext(), filter,DummyAdapter.Type.NEWS));
                            } catch (Exception ex) {
                                Sentry.captureException(ex);
                            }
                        }
                    } else {
                        recyclerView.setAdapter(new NewsAdapter(this.getContext(), no.newsitems, this));
                        RecyclerView.Adapter adap = recyclerView.getAdapter();
                        if (adap != null) {
                            adap.notifyDataSetChanged(); // refresh the list
                        } else {
                            Logger.log(TAG,Log.ERROR,"no adapter null");
                        }
                    }
                } else {
                    try {
                        recyclerView.setAdapter(new DummyAdapter(this.getContext(),false, DummyAdapter.Type.NEWS));
                    }catch (Exception ex){
                        // On this path, placeholder failures are only logged; the other path
                        // reports them to Sentry.
                        Logger.log(TAG,Log.ERROR,"setAdapt: "+ex,ex);
                    }
                    Logger.log(TAG,Log.DEBUG,"newsitems length <=1");
                }
            } else {
                try {
                    recyclerView.setAdapter(new DummyAdapter(this.getContext(),false, DummyAdapter.Type.NEWS));
                }catch (Exception ex){
                    Logger.log(TAG,Log.ERROR,"setAdapt: "+ex,ex);
                }
                Logger.log(TAG,Log.DEBUG,"newsitems length <=1");
            }
        } else {
            // This path does not check isAdded(); it only needs getView() to return a view.
            View mView;
            mView = getView();
            if (mView == null) {
                Logger.log(TAG,Log.ERROR,"NF updateView: view null");
                return;
            }
            recyclerView = mView.findViewById(R.id.recycler_view);
            if (recyclerView == null) {
                Logger.log(TAG,Log.ERROR,"NF updateView: expandableListView null");
                return;
            }
            Bestandsdaten bd = bestandsdaten;
            // check if newsobject exists for this ucr
            Newsobject no = bd.getCentralNewsobject(bd.activeUCR);
            if (no != null) {
                if (no.newsitems != null && no.newsitems.length >= 1) {
                    // set items in list

                    Logger.log(TAG,Log.DEBUG,"newsitems.length: " + no.newsitems.length);
                    if (filter) {
                        Newsitem[] filterNews = no.filter();
                        if (filterNews.length > 0) {
                            recyclerView.setAdapter(new NewsAdapter(this.getContext(), filterNews, this));
                            RecyclerView.Adapter adap = recyclerView.getAdapter();
                            if (adap != null) {
                                adap.notifyDataSetChanged(); // refresh the list
                            } else {
                                Logger.log(TAG,Log.ERROR,"no adapter null");
                            }
                        } else {
                            Logger.log(TAG,Log.DEBUG,"filtered alarmitems length <1");
                            try {
                                recyclerView.setAdapter(new DummyAdapter(this.getContext(), filter,DummyAdapter.Type.NEWS));
                            } catch (Exception ex) {
                                Sentry.captureException(ex);
                            }
                        }
                    } else {
                        recyclerView.setAdapter(new NewsAdapter(this.getContext(), no.newsitems, this));
                        RecyclerView.Adapter adap = recyclerView.getAdapter();
                        if (adap != null) {
                            adap.notifyDataSetChanged(); // refresh the list
                        } else {
                            Logger.log(TAG,Log.ERROR,"no adapter null");
                        }
                    }
                } else {
                    try {
                        recyclerView.setAdapter(new DummyAdapter(this.getContext(),false, DummyAdapter.Type.NEWS));
                    } catch (Exception ex) {
                        Sentry.captureException(ex);
                    }
                    Logger.log(TAG,Log.DEBUG,"newsitems length <1");
                }
            } else {
                try {
                    recyclerView.setAdapter(new DummyAdapter(this.getContext(),false, DummyAdapter.Type.NEWS));
                } catch (Exception ex) {
                    Sentry.captureException(ex);
                }
                Logger.log(TAG,Log.DEBUG,"newsitems length <1");
            }
        }
    }






    /**
     * A non-static inner task, so onPostExecute reads and updates this fragment's bestandsdaten,
     * unreadAll and view. method = 2 is passed unchanged to ServiceHandler.makeServiceCall for
     * every URL.
     */
    public class Action extends AsyncTask<String, Void, Integer> {
        public final Context context;
        public final int method = 2;

        public Action(Context context) {
            this.context = context;
        }


        protected Integer doInBackground(String... urls) {
            // ret starts at 199 and takes each call's status while it stays below 201, then
            // freezes at the first value of 201 or more. Statuses 200, 404, 200 give 199 → 200 →
            // 404, and 404 is kept. With no URLs, 199 is returned and nothing is updated.
            int ret = 199;
            for (String u : urls) {

                // A new ServiceHandler is built for each URL.
                ServiceHandler sh = new ServiceHandler(context);

                Pair<String, Integer> result = sh.makeServiceCall(method, u);

                Logger.log(TAG,Log.DEBUG,result.second + " " + result.first);
                if (ret < 201) ret = result.second;
            }
            return ret;
        }

        protected void onPostExecute(Integer result) {
            // Only an exact 200 marks items read; every other status skips straight to showing
            // unreadAll again.
            if (result == 200) {
                Newsobject nop = bestandsdaten.getCentralNewsobject(bestandsdaten.activeUCR);
                if (nop != null) {
                    Context msgctx = getContext();
                    bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
                    int ucr;
                    // Without a context there is no notification manager, so items are still
                    // marked read but no notification is cancelled.
                    NotificationManagerCompat nMR = msgctx == null ? null : NotificationManagerCompat.from(msgctx);
                    ucr = nop.ucr;
                    if (nMR != null) {
                        if (nop.newsitems != null) {
                            for (Newsitem ni : nop.newsitems) {
                                if (ni != null) {
                                    ni.unread = false;
                                    // Cancels each item's notification with type 2, keyed by UCR
                                    // and item ID.
                                    AbstractDetailFragment.cancelPush(nMR, msgctx, ucr, ni.id, 2);
                                }
                            }
                        }
                        String tag = String.valueOf(ucr);
                        // The notification ID is "2" followed by the UCR digits: UCR 37 gives tag
                        // "37" and ID 237. Once the joined digits exceed Integer.MAX_VALUE, for
                        // example for UCR 200000000, or for a negative UCR, parseInt throws
                        // NumberFormatException.
                        nMR.cancel(tag, Integer.parseInt("2" + tag));
                    } else {
                        Logger.log("models.Newsobject",Log.ERROR,"nMR null in confirm Alert!");
                        if (nop.newsitems != null) {
                            for (Newsitem ni1 : nop.newsitems) {
                                if (ni1 != null) {
                                    ni1.unread = false;
                                }
                            }
                        }
                    }
                    // The unread counter is cleared before updateView rebuilds the list from the
                    // now-read items.
                    nop.unread = 0;
                    updateView();
                }
                try {
                    ((MainActivity) getActivity()).updateMessageIcon();
                } catch (NullPointerException | ClassCastException e) {
                    Logger.log(TAG,Log.ERROR,"postAct: " + e);
                    Sentry.captureException(e);
                }
                // The toast uses the context given to the task, not getContext(), so it does not
                // depend on the fragment still being attached.
                Toast.makeText(context, R.string.unread_all_success, Toast.LENGTH_LONG).show();

            }
            // Shown again for every status, failures included.
            if (unreadAll != null) unreadAll.setVisibility(View.VISIBLE);
        }
    }
}
