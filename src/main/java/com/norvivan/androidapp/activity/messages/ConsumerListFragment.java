/*
 * Shows, as a full-screen dialog, which consumers a task is addressed to and which have read it.
 * Both appear as expandable groups in a ConsumerGroupAdapter. The consumer and read-consumer IDs
 * in the arguments are looked up in the active central cluster once, in onCreate, and split into
 * three arrays that the view and the refresh receiver share. The arrays are ordered by the
 * cluster's sort order. A receiver registered in onResume for "ACTION_NEW_DATA" rebuilds the
 * adapter from those same arrays; it is unregistered in onDestroy.
 */
package com.norvivan.androidapp.activity.messages;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.ConsumerGroupAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Consumer;

import java.util.ArrayList;

import io.sentry.Sentry;

public class ConsumerListFragment extends DialogFragment {
    public String title;
    /**
     * Addressed consumers, all read consumers, and read consumers who were not addressed; all are
     * filled in onCreate only.
     */
    public Consumer[] consumers, readedConsumers, foreigners;
    public ExpandableListView expandableListView;
    public View mRootview;
    public Bestandsdaten bestandsdaten;
    public boolean hasReadAccess;
    /**
     * Created with the fragment and reused, so it is the same instance that onResume registers and
     * onDestroy unregisters.
     */
    public final RefreshReceiver refreshReceiver = new RefreshReceiver();

    public ConsumerListFragment() {}

    public static ConsumerListFragment newInstance(int[] consumerIds, int[] readConsumerIds, boolean hasReadAccess, String title) {
        Logger.log("ConsumerListFragment", Log.DEBUG,"newInstance: " + consumerIds);
        ConsumerListFragment fragment = new ConsumerListFragment();
        Bundle args = new Bundle();
        args.putIntArray("consumerIds", consumerIds);
        args.putIntArray("readedConsumerIds", readConsumerIds);
        args.putBoolean("hasReadAccess", hasReadAccess);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.full_screen_dialog);
        bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        Bundle args = getArguments();
        // Missing arguments leave all three arrays null, so onCreateView builds no adapter.
        if(args == null){
            Logger.log("ConsumerListFragment", Log.ERROR,"GetArguments == null");
            Sentry.captureException(new NullPointerException("centralCluster"));
            dismiss();
            return;
        }
        title = args.getString("title");
        hasReadAccess = args.getBoolean("hasReadAccess");
        // Provide constrianed consumers(clusterRelations) for ExpandableListView

        // Provide the read consumers cluster relations
        int[] consumerIds = args.getIntArray("readedConsumerIds");
        // Provide the consumers whose clusterRelations will be
        // filtered from the read consumers
        int[] filterConsumerIds = args.getIntArray("consumerIds");

        // This holds the consumers the task is addressed to.
        ArrayList<Consumer> filteredConsumerList = new ArrayList<>();

        // This holds the consumers that have read the task.
        ArrayList<Consumer> readedConsumerList = new ArrayList<>();

        // This holds all consumers that have readed access but are
        // not filtered for the task.
        ArrayList<Consumer> foreignerConsumerList = new ArrayList<>();

        // Both ID arrays must be non-null here, since the loops iterate them directly. IDs not
        // found in the cluster are skipped silently.
        if ( bestandsdaten != null ) {
            Cluster centralCluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
            if ( centralCluster != null){
                // First step: collect the filtered consumers from the centralCluster.
                for ( int consumerId: filterConsumerIds ) {
                    Consumer filteredConsumer = centralCluster.getConsumerFullById(consumerId);
                    if ( filteredConsumer != null ) { filteredConsumerList.add(filteredConsumer); }
                }
                // Second step: collect the read consumers. With read access, those also found
                // in the first step are removed from that list, the others become foreigners.
                for ( int consumerId: consumerIds) {
                    Consumer readConsumer = centralCluster.getConsumerFullById(consumerId);
                    if ( readConsumer != null ) {
                        readedConsumerList.add(readConsumer);
                        // Example with read access: addressed {1,2,3} and read {2,5} give
                        // consumers {1,3}, readed {2,5} and foreigners {5}. Without read access
                        // consumers stays {1,2,3} and foreigners stays empty. contains and remove
                        // depend on Consumer's equals.
                        if (hasReadAccess){
                            if ( filteredConsumerList.contains(readConsumer) ){
                                // Remove the consumer because its added to the first group
                                filteredConsumerList.remove(readConsumer);
                            } else {
                                foreignerConsumerList.add(readConsumer);
                            }
                        }

                    }
                }


                // Foreigners are not passed through SortConsumer and keep the order of the read
                // IDs.
                ArrayList<Consumer> sortedList1 = SortConsumer(filteredConsumerList);
                ArrayList<Consumer> sortedList2 = SortConsumer(readedConsumerList);

                consumers = sortedList1.toArray(new Consumer[sortedList1.size()]);
                readedConsumers = sortedList2.toArray(new Consumer[sortedList2.size()]);
                foreigners = foreignerConsumerList.toArray(new Consumer[foreignerConsumerList.size()]);
            }else{
                Logger.log("ConsumerListFragment", Log.ERROR,"centralCluster null");
                Sentry.captureException(new NullPointerException("centralCluster"));
                dismiss();
            }
        }else{
            Logger.log("ConsumerListFragment", Log.ERROR,"bestandsdaten null");
            Sentry.captureException(new NullPointerException("centralCluster"));
            dismiss();
        }
    }

    /**
     * Sorts by the cluster's consumerSorting, scanning every consumer for each sorter ID. Example:
     * sorter {7,3,5} and consumers [3,9,7] give [7,3]. A consumer whose ID is absent from the
     * sorter is dropped, and a repeated sorter ID adds its consumer twice. The central cluster
     * must be non-null, which onCreate has checked before calling.
     */
    public ArrayList<Consumer> SortConsumer(ArrayList<Consumer> consumers){
        ArrayList<Consumer> sortedConsumers = new ArrayList<>();
        Cluster cluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
        int[] sorter = cluster.consumerSorting;

        for (int i = 0; i < sorter.length; i++) {
            for (int j = 0; j < consumers.size(); j++) {
                if (sorter[i] == consumers.get(j).id) {
                    sortedConsumers.add(consumers.get(j));
                }
            }
        }
        return sortedConsumers;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        try {
            // A failure in the superclass call is only reported, so the window setup below still
            // runs.
            super.onActivityCreated(savedInstanceState);
        }catch (Exception e){
            Sentry.captureException(e);
            Logger.log("ConsumerListFragment", Log.ERROR,"super method in on ACtivity created crashed: "+ e , e);
        }

        // full screen
        Window window = getDialog().getWindow();
        if (window == null) return;
        // A transparent background plus MATCH_PARENT in both directions makes the dialog fill the
        // screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
        Logger.log("ConsumerListFragment", Log.DEBUG,"onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_consumer, mContainer, false);

        expandableListView = rootView.findViewById(R.id.expandablelistview);
        // The adapter is set only when the addressed or the read list has at least one entry;
        // otherwise the list view stays empty.
        if ( (consumers != null && consumers.length >= 1)
              || (readedConsumers != null && readedConsumers.length >= 1) ) {

            //create ConsumerGroupAdapter which will refresh View
            ConsumerGroupAdapter adapter = new ConsumerGroupAdapter(getContext(), consumers, readedConsumers, foreigners, hasReadAccess);
            expandableListView.setAdapter(adapter);



            //expand the Groups
            expandableListView.expandGroup(0);
            // Group 0 is always expanded; the second group is only expanded when read state is
            // visible.
            if (hasReadAccess) {
                expandableListView.expandGroup(1);
            }
        }

        ((MainActivity) getActivity()).mContainer = mContainer;


        TextView tv_title =  rootView.findViewById(R.id.title);
        tv_title.setText(title);

        ImageButton backIB = rootView.findViewById(R.id.backIB);
        backIB.setOnClickListener(v -> dismiss());

        // Kept so the refresh receiver can find the list view again.
        mRootview = rootView;
        return rootView;
    }


    @Override
    public void onDestroy()  {
        super.onDestroy();
        if (getContext() != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, for example if onResume never ran; that case is only logged.
                getContext().unregisterReceiver(refreshReceiver);
            } catch (IllegalArgumentException iax) {
                Logger.log("ConsumerListFragment", Log.DEBUG," onStop IAEx: " + iax);
            }
        }
    }


    /**
     * An inner class so it can reach the fragment's arrays and views directly.
     */
    public class RefreshReceiver extends BroadcastReceiver {

        public RefreshReceiver(){
            Logger.log("ConsumerListFragment", Log.DEBUG,"RefreshReceiver created");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("ConsumerListFragment", Log.DEBUG,"onReceive, refreshing Data!");
            // A broadcast without a "success" extra counts as successful and triggers a refresh.
            boolean success = intent.getBooleanExtra("success",true);
            if (success) {
                Logger.log("ConsumerListFragment", Log.DEBUG,"Updateview");
                if ( bestandsdaten == null ) { bestandsdaten = Bestandsdaten.getInstance(getContext(), false); }
                // Looks for the list view first in the stored root view, then in getView(). With
                // neither available it gives up.
                if ( expandableListView == null ) {
                    if ( mRootview != null ) {
                        expandableListView = mRootview.findViewById(R.id.expandablelistview);
                    } else {
                        View view = getView();
                        if ( view != null ) {
                            expandableListView = view.findViewById(R.id.expandablelistview);
                        } else {
                            Logger.log("ConsumerListFragment", Log.ERROR,"updateView: View null, stopping");
                            return;
                        }
                    }
                }
                if ( expandableListView != null ) {
                    // Rebuilds the adapter from the arrays computed in onCreate; the consumer
                    // lists are not looked up again.
                    ConsumerGroupAdapter adapter = new ConsumerGroupAdapter(getContext(), consumers, readedConsumers, foreigners,hasReadAccess);
                    expandableListView.setAdapter(adapter);

                    if (isAdded()) {
                        // Unlike onCreateView, only the addressed list decides whether groups are
                        // expanded, so a refresh with only read consumers leaves them collapsed.
                        if (consumers.length >= 1) {
                            //expand the Groups
                            if ( getContext() != null ) {
                                expandableListView.expandGroup(0);
                                if ( hasReadAccess ) {
                                    expandableListView.expandGroup(1);
                                }
                            } else {
                                Logger.log("ConsumerListFragment", Log.ERROR,"AF updateView: context null!");
                            }
                        } else {
                            Logger.log("ConsumerListFragment", Log.DEBUG,"updateView: consumers length <1");
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        Logger.log("ConsumerListFragment", Log.ERROR,"updateView: AF not added!");
                    }
                } else {
                    Logger.log("ConsumerListFragment", Log.ERROR,"updateView: expandableListView still null couldnt update");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intent = new IntentFilter();
        intent.addAction("ACTION_NEW_DATA");
        Context context = getContext();
        if (context != null) {
            // Not exported, so only broadcasts from this app reach the receiver. The null handler
            // runs onReceive on the main thread, and because registration happens on every resume,
            // onDestroy is the matching unregister.
            ContextCompat.registerReceiver(context, refreshReceiver, intent, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

}
