/*
 * Shows the active unit's messenger channels in a list, filling it with a channel adapter (all
 * channels or the filtered subset) or with a placeholder DummyAdapter when there is nothing to
 * show. onCreateView builds the list, decides whether the create-channel button and the messenger
 * hint are shown, and fills the list once; updateView repeats that choice of contents later. Fresh
 * data arrives two ways: a swipe starts a RefreshTask on a new thread, which pulls data and then
 * posts updateView to the UI thread; and the broadcast receiver registered in onResume calls
 * updateView when an "ACTION_NEW_DATA" broadcast carries messages=true. The inherited fields
 * bestandsdaten, recyclerView and filter, plus swipeRefreshLayout, are the state these paths
 * share.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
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
import com.norvivan.androidapp.adapter.DummyAdapter;
import com.norvivan.androidapp.adapter.MessageChannelAdapter;
import com.norvivan.androidapp.elements.MessageFab;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Messengerchannel;
import com.norvivan.androidapp.models.Messengerchannelobject;

import io.sentry.Sentry;

public class MessagechannelFragment extends AbstractMessagesFragment implements MessageChannelAdapter.AdapterCallback {
    /**
     * Kept as a field so the very same receiver object registered in onResume is the one passed to
     * unregisterReceiver in onDestroy.
     */
    public final RefreshReceiver refreshReceiver = new RefreshReceiver();

    /**
     * Assigned in swipeProgess and read by RefreshTask from its worker thread, both to post UI
     * work and to stop the spinner, so it must be set before any swipe can happen.
     */
    public SwipeRefreshLayout swipeRefreshLayout;
    public MessageFab messageFab;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState){

        // When the fragment is not attached to an activity, getContext() is used instead; the
        // error is still logged.
        FragmentActivity activity = getActivity();
        if(activity!=null) {
            this.bestandsdaten = Bestandsdaten.getInstance(activity, false);
        }
        else {
            Logger.log("MessageChaFrag", Log.ERROR, "getActivity null");
            this.bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        }

        Logger.log("MessageChaFrag", Log.DEBUG, "MCFragment on CreateView");

        View view = inflater.inflate(R.layout.fragment_mc, mContainer, false);

        // updateView reuses this reference; if it is null there, the list is looked up again from
        // getView().
        recyclerView = view.findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        messageFab = view.findViewById(R.id.messageFab);
        // The button needs the user's messageChannelActions.edit right and is hidden when the
        // active UCR is super. Otherwise it is shown only when the active cluster's versionID is
        // above 1; for example an editing, non-super user in a cluster with versionID 1 gets no
        // button.
        if(bestandsdaten!=null && bestandsdaten.getCentralUser()!=null && bestandsdaten.getCentralUser().access.messageChannelActions.edit) {
            if(bestandsdaten.getCentralUCR(bestandsdaten.activeUCR)!=null && bestandsdaten.getCentralUCR(bestandsdaten.activeUCR)!=null && bestandsdaten.getCentralUCR(bestandsdaten.activeUCR).isSuper()) {
                messageFab.setVisibility(View.GONE);
            }
            else if(bestandsdaten.getCentralCluster(bestandsdaten.activeUCR) != null && bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).versionID > 1) {
                    messageFab.setVisibility(View.VISIBLE);
                    messageFab.setImageResource(R.drawable.ic_message_plus_white_24dp);
                    // Any dialog already tagged EDIT_TAG is removed in the same transaction first,
                    // so repeated taps never stack two edit dialogs.
                    messageFab.setOnClickListener(view1 -> {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Fragment prev = getFragmentManager().findFragmentByTag("EDIT_TAG");
                        if (prev != null) {
                            ft.remove(prev);
                        }

                        // With the transaction on the back stack, a back press pops it, which
                        // dismisses the dialog and undoes the removal above.
                        ft.addToBackStack(null);

                        // Create and show the dialog.
                        DialogFragment newFragment = MCEditFragment.newInstance(0, bestandsdaten.activeUCR);
                        newFragment.show(ft, "EDIT_TAG");
                    });
                }
            else{
                messageFab.setVisibility(View.GONE);
            }
        }
        else{
            messageFab.setVisibility(View.GONE);
        }

        // Attaches the swipe-to-refresh listener; a null view is ignored there.
        swipeProgess(view);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("DIVERA", Context.MODE_PRIVATE);

        TextView messengerHint = view.findViewById(R.id.messengerHint);
        // Tapping the hint opens a fixed web page through an ACTION_VIEW intent, so whichever
        // installed app handles the URI shows it.
        messengerHint.setOnClickListener(view1 -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/funktionen/organisation/messenger-echtzeitkommunikation-dsgvokonform.html"));
            startActivity(browserIntent);
        });


        // The hint is only configured for users with management access; everyone else keeps the
        // layout's own setting for it. The checks run in order: versionID 1 shows the free hint,
        // an enabled messenger setting hides it, an enabled cloud setting shows the cloud hint,
        // and any other cluster shows the paid hint.
        if(bestandsdaten!=null && bestandsdaten.getCentralUser()!=null && bestandsdaten.getCentralUser().access.management){
            Cluster centralCluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
            if(centralCluster != null){
                Log.i("MessageChaFrag", "messenger hint 1");
                if(centralCluster.versionID == 1){
                    Log.i("MessageChaFrag", "messenger hint free");

                    messengerHint.setText(R.string.messenger_hint_free);
                    messengerHint.setVisibility(View.VISIBLE);
                }else if(centralCluster.settings.messenger){
                    Log.i("MessageChaFrag", "messenger hint messenger");

                    messengerHint.setVisibility(View.GONE);
                }else if(centralCluster.settings.cloud){
                    Log.i("MessageChaFrag", "messenger hint cloud");

                    messengerHint.setText(R.string.messenger_hint_cloud);
                    messengerHint.setVisibility(View.VISIBLE);
                }else{
                    messengerHint.setText(R.string.messenger_hint_paid);

                    Log.i("MessageChaFrag", "messenger hint paid");
                    messengerHint.setVisibility(View.VISIBLE);
                }
            }else{
                Log.e("MessageChaFrag", "no messenger hint: centralCluster null");
            }
        }else{
            Log.e("MessageChaFrag", "no messenger hint: "+ ((bestandsdaten!=null)?
                    (bestandsdaten.getCentralUser()!=null?(bestandsdaten.getCentralUser().access.management?"access.management = true":"access.management = false"):"no central user"):"bestandsdaten null"));
        }

        // The initial fill: a null Messengerchannelobject leaves the list without an adapter,
        // while a null or empty channel array shows the DummyAdapter with false.
        if(bestandsdaten!= null) {
            Messengerchannelobject mc = bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR);

            if (mc != null) {
                Messengerchannel[] messengerchannels = mc.messengerchannels;
                if (messengerchannels != null && messengerchannels.length >= 1) {
                    Logger.log("MessageChaFrag", Log.DEBUG, "mc.length: " + messengerchannels.length);
                    Log.i("MessageChaFrag", "CV 1");
                    // filter is the inherited flag choosing between mc.filter() and the full
                    // array; when the filtered result is empty, the placeholder gets true instead
                    // of false.
                    if(filter) {
                        Log.i("MessageChaFrag", "CV 2");
                        Messengerchannel[] filtereditems = mc.filter();
                        if (filtereditems.length > 0) {
                            Log.i("MessageChaFrag", "CV 3");
                            final Context context = getContext();
                            MessageChannelAdapter mAdapter = new MessageChannelAdapter(context, filtereditems, this);
                            recyclerView.setAdapter(mAdapter);
                            // Notify any registered observers that the data set has changed.
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Log.i("MessageChaFrag", "CV 5");
                            Logger.log("MessageChaFrag", Log.DEBUG, "filtered items length <1");

                            // Building the placeholder is wrapped so that any exception is
                            // reported to Sentry rather than aborting onCreateView.
                            try {
                                Log.i("MessageChaFrag", "CV 6");
                                recyclerView.setAdapter(new DummyAdapter(getContext(), true, DummyAdapter.Type.MC));

                            } catch (Exception e) {
                                Sentry.captureException(e);
                            }
                        }

                    }
                    else {
                        Log.i("MessageChaFrag", "CV 7");
                        final Context context = getContext();
                        // Unlike the filtered branch, no notifyDataSetChanged follows here; a
                        // newly set adapter is drawn from scratch anyway.
                        MessageChannelAdapter mAdapter = new MessageChannelAdapter(context, messengerchannels, this);
                        recyclerView.setAdapter(mAdapter);
                    }
                } else {
                    try {
                        recyclerView.setAdapter(new DummyAdapter(getContext(), false, DummyAdapter.Type.MC));

                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
            }
        }
        else{
            // With no Bestandsdaten the list stays without an adapter and only the report to
            // Sentry records it.
            Sentry.captureException(new Exception("Bestandsdaten or centralMCobject null"));
        }

        ((MainActivity)getActivity()).mContainer = mContainer;
        return view;
    }

    /**
     * The refresh runs on a new Thread so that RefreshTask's pull happens off the main thread;
     * kind 0 selects the pull-then-update path.
     */
    private void swipeProgess(final View view) {
        if (view == null) {
            return;
        }

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> new Thread(new RefreshTask(MessagechannelFragment.this, 0)).start());
    }

    /**
     * Unregistering a receiver that is not currently registered throws IllegalArgumentException,
     * which is caught and only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(getContext() != null) {
            try {
                getContext().unregisterReceiver(refreshReceiver);
            }
            catch (IllegalArgumentException iae1){
                Logger.log("MessageChaFrag", Log.DEBUG, " onStop IAEx: " + iae1);
            }
        }
    }

    /**
     * The receiver is registered on every resume, with RECEIVER_NOT_EXPORTED so only broadcasts
     * from this app reach it; the local IntentFilter shadows the inherited filter flag inside this
     * method.
     */
    @Override
    public void onResume(){
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NEW_DATA");
        Context context = getContext();
        if (context != null) {
            ContextCompat.registerReceiver(context, refreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * An inner class, so onReceive can call updateView on the enclosing fragment; broadcasts for
     * the "ACTION_NEW_DATA" action that lack messages=true are ignored.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        public RefreshReceiver() {
            Logger.log("MessageChaFrag", Log.DEBUG, "RefreshReceiver created");
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("messages", false)) {
                Logger.log("MessageChaFrag", Log.DEBUG, "onReceive, refreshing Data!");

                updateView();
            }
        }
    }

    /**
     * Rebuilds the list from the current data of the active UCR. bestandsdaten is dereferenced
     * without a check, so this must only run after onCreateView has set it. If recyclerView is
     * already set, the update additionally requires the fragment to be added and to have a
     * context; otherwise the list is looked up from getView() first.
     */
    public void updateView(){
        Logger.log("MessageChaFrag", Log.DEBUG, "Fragment Updateview");
        if(recyclerView!=null) {
            Bestandsdaten bestandsdaten = this.bestandsdaten;
            Messengerchannelobject mc = bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR);

            if (mc != null) {
                Messengerchannel[] messengerchannels = mc.messengerchannels;
                if (messengerchannels != null && messengerchannels.length >= 1) {
                    Logger.log("MessageChaFrag", Log.DEBUG, "mc.length: " + messengerchannels.length);
                    // When the fragment is detached or has no context, the adapter is left as it
                    // was and only an error is logged.
                    if (isAdded()) {
                        Log.i("MessageChaFrag", "u V 1");
                        final Context context = getContext();

                        if (context != null) {
                            Log.i("MessageChaFrag", "u V 2");
                            if(filter) {
                                Log.i("MessageChaFrag", "u V 3");
                                Messengerchannel[] filtereditems = mc.filter();
                                if (filtereditems.length > 0) {
                                    Log.i("MessageChaFrag", "u V 4");
                                    MessageChannelAdapter mAdapter = new MessageChannelAdapter(context, filtereditems, this);
                                    recyclerView.setAdapter(mAdapter);
                                    // Notify any registered observers that the data set has changed.
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    Logger.log("MessageChaFrag", Log.DEBUG, "filtered alarmitems length <1");

                                    try {
                                        // filter is true inside this branch, so the placeholder
                                        // gets the same true value that onCreateView passes.
                                        recyclerView.setAdapter(new DummyAdapter(context, filter, DummyAdapter.Type.MC));

                                    } catch (Exception e) {
                                        Sentry.captureException(e);
                                    }
                                }
                            }
                            else{
                                MessageChannelAdapter mAdapter = new MessageChannelAdapter(context, messengerchannels, this);
                                recyclerView.setAdapter(mAdapter);
                                // Notify any registered observers that the data set has changed.
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Logger.log("MessageChaFrag", Log.ERROR, "MCF updateView: context null!");
                        }
                    } else {
                        Logger.log("MessageChaFrag", Log.ERROR, "MCF not added!");
                    }
                }
                else {
                    Logger.log("MessageChaFrag", Log.DEBUG, "alarmitems length <1");

                    // When getContext() returns null, the host activity is tried as the context;
                    // when that is null too, nothing is changed.
                    try {
                        Context context = getContext();
                        if (context != null) {
                            recyclerView.setAdapter(new DummyAdapter(context, false, DummyAdapter.Type.MC));
                        } else {
                            Logger.log("MessageChaFrag", Log.ERROR, "context null!");

                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                recyclerView.setAdapter(new DummyAdapter(activity, false, DummyAdapter.Type.MC));
                            } else {
                                Logger.log("MessageChaFrag", Log.ERROR, "context getA null!");
                            }
                        }

                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
            }
            else {
                // A null Messengerchannelobject is treated like an empty list here, whereas
                // onCreateView leaves the list untouched in that case.
                Logger.log("MessageChaFrag", Log.DEBUG, "alarmitems length <1");

                try {
                    Context context = getContext();
                    if (context != null) {
                        recyclerView.setAdapter(new DummyAdapter(context, false, DummyAdapter.Type.MC));
                    } else {
                        Logger.log("MessageChaFrag", Log.ERROR, "context null!");

                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            recyclerView.setAdapter(new DummyAdapter(activity, false, DummyAdapter.Type.MC));
                        } else {
                            Logger.log("MessageChaFrag", Log.ERROR, "context getA null!");
                        }
                    }
                } catch (Exception e) {
                    Sentry.captureException(e);
                }
            }
        }
        else{
            // This path runs when recyclerView was never set; it returns early if the fragment has
            // no view yet or the layout has no list.
            final View view = getView();
            if (view == null) {
                Logger.log("MessageChaFrag", Log.ERROR, "MC updateView: View null");

                return;
            }

            recyclerView = view.findViewById(R.id.recycler_view);
            if (recyclerView == null) {
                Logger.log("MessageChaFrag", Log.ERROR, "MC updateView: expandableListView null");
                return;
            }

            Bestandsdaten bestandsdaten = this.bestandsdaten;
            Messengerchannelobject mc = bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR);

            if (mc != null) {
                Messengerchannel[] messengerchannels = mc.messengerchannels;
                if (messengerchannels != null && messengerchannels.length >= 1) {
                    if(filter) {
                        Messengerchannel[] filtereditems = mc.filter();
                        if (filtereditems.length > 0) {
                            MessageChannelAdapter mAdapter = new MessageChannelAdapter(getContext(), filtereditems, this);
                            recyclerView.setAdapter(mAdapter);
                            // Notify any registered observers that the data set has changed.
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Logger.log("MessageChaFrag", Log.DEBUG, "filtered messengerchannels length <1");

                            try {
                                // getContext() is passed unchecked here, so a null context reaches
                                // DummyAdapter, and any exception it throws goes to Sentry.
                                recyclerView.setAdapter(new DummyAdapter(getContext(), filter, DummyAdapter.Type.MC));
                            } catch (Exception e) {
                                Sentry.captureException(e);
                            }
                        }
                    }
                    else {
                        Logger.log("MessageChaFrag", Log.DEBUG, "mcitems.length: " + messengerchannels.length);
                        MessageChannelAdapter mAdapter = new MessageChannelAdapter(getContext(), messengerchannels, this);
                        recyclerView.setAdapter(mAdapter);
                        // Notify any registered observers that the data set has changed.
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    try {
                        recyclerView.setAdapter(new DummyAdapter(getContext(), false, DummyAdapter.Type.MC));
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                    Logger.log("MessageChaFrag", Log.DEBUG, "mcitems length <=1");
                }
            }
            else {
                try {
                    recyclerView.setAdapter(new DummyAdapter(getContext(), false, DummyAdapter.Type.MC));
                } catch (Exception e) {
                    Sentry.captureException(e);
                }
                Logger.log("MessageChaFrag", Log.DEBUG, "mcitems length <=1");
            }
        }
    }
}
