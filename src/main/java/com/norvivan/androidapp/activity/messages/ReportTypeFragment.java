/*
 * Shows the report types of the central cluster for the active selection in Bestandsdaten as a
 * vertical list, or a hint when there are none. onCreateView builds the list and reads the user's
 * manage flag, which it passes to every adapter it creates. The adapter reports taps through
 * onMethodCallback, which opens either a WebviewFragment or a ReportDetailFragment dialog under
 * the shared tag "DIALOG_TAG". While the fragment is resumed, a RefreshReceiver listens for
 * "ACTION_NEW_DATA" broadcasts and rebuilds the list through updateView. The receiver is
 * unregistered in onDestroy.
 */
package com.norvivan.androidapp.activity.messages;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.ReportTypeAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;

import io.sentry.Sentry;

public class ReportTypeFragment extends Fragment implements ReportTypeAdapter.AdapterCallback {

    /**
     * Set in onCreateView; updateView looks it up again from the saved or current root view if it
     * is still null.
     */
    public RecyclerView recyclerView;
    /**
     * Filled lazily with getInstance(context, false) on first use in onCreateView or updateView,
     * so a value set before the view is created is kept.
     */
    public Bestandsdaten bestandsdaten;
    /**
     * Read once in onCreateView from the central user's reportActions.manage and reused by every
     * later adapter; stays false if reading it throws.
     */
    public boolean manage;
    /**
     * One instance for the fragment's lifetime, so onDestroy unregisters the same object that
     * onResume registered.
     */
    public final RefreshReceiver refreshReceiver = new RefreshReceiver();
    /**
     * Kept so updateView can find the RecyclerView again when the field is null.
     */
    public RelativeLayout mRootview;

    @SuppressLint("RestrictedApi")
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
        Logger.log("ReportTypeFragment", Log.DEBUG,"onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        RelativeLayout rootview = (RelativeLayout) inflater.inflate(R.layout.fragment_message_report, mContainer, false);


        recyclerView = rootview.findViewById(R.id.recycler_view);
        Context VarifyContext = getContext();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(VarifyContext, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (bestandsdaten == null) {
            bestandsdaten = Bestandsdaten.getInstance(getContext(),false);
        }
        TextView hint = rootview.findViewById(R.id.hint);
        if (bestandsdaten != null) {

            // The cluster is looked up by bestandsdaten.activeUCR, so the list follows whatever
            // selection is active at this moment.
            Cluster centralClusterObject = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);

            // Any exception while walking the user, access and reportActions chain is sent to
            // Sentry, and manage keeps its previous value.
            try {
                manage = bestandsdaten.getCentralUser().access.reportActions.manage;
            } catch (Exception e) {
                Sentry.captureException(e);
            }

            // A null cluster or an empty reportTypes array shows the hint and leaves the list
            // without an adapter.
            if (centralClusterObject != null && (centralClusterObject.reportTypes.length >= 1)) {
                hint.setVisibility(View.GONE);
                Logger.log("ReportTypeFragment", Log.DEBUG,"reportTypes.length: " + centralClusterObject.reportTypes.length);
                recyclerView.setAdapter(new ReportTypeAdapter(getContext(), centralClusterObject.reportTypes, ReportTypeFragment.this,manage));
            } else {
                hint.setVisibility(View.VISIBLE);
            }
        } else {
            Sentry.captureException(new Exception("Bestandsdaten or centralclusterObject null"));
        }
        // The container is handed to the host, and the cast assumes the host is a MainActivity.
        MainActivity MainAnc = (MainActivity) getActivity();
        MainAnc.mContainer = mContainer;
        mRootview = rootview;
        return rootview;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Context currentActivity = getContext();
        if (currentActivity != null) {
            try{
                // unregisterReceiver throws IllegalArgumentException when this receiver is not
                // registered; that case is only logged.
                currentActivity.unregisterReceiver(refreshReceiver);
            } catch (IllegalArgumentException iae){
                Logger.log("ReportTypeFragment", Log.DEBUG," onStop IAEx: " + iae);
            }
        }
    }

    @Override
    public final void onMethodCallback(int accesskey) {
        Logger.log("ReportTypeFragment", Log.DEBUG,"AF callback " + accesskey);
        // This one key opens the web report page in a full-screen WebviewFragment; any other value
        // is passed on as the report key for the detail dialog.
        if (accesskey == 456564123) {
            String url = "https://app.alerting.example/messagecenter/report.html";
            String query = "tab=auswertung";
            WebviewFragment newFrag = WebviewFragment.newInstance(url, query, getString(R.string.tab_msg_Report));
            // Shown through getFragmentManager, while the detail dialog uses
            // getParentFragmentManager; both use the tag "DIALOG_TAG".
            newFrag.show(getFragmentManager().beginTransaction(), "DIALOG_TAG");
        } else {
            // A dialog already shown under the shared tag is dismissed first, so opening a new
            // detail does not stack it on top of an older one.
            Fragment prev = getParentFragmentManager().findFragmentByTag("DIALOG_TAG");
            if (prev instanceof DialogFragment) {
                ((DialogFragment) prev).dismiss();
            }
            ReportDetailFragment newFrag = ReportDetailFragment.newInstance(accesskey);
            newFrag.show(getParentFragmentManager(), "DIALOG_TAG");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registration happens on every resume, and RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_NEW_DATA");
        Context currentActivity = getContext();
        if (currentActivity != null) {
            ContextCompat.registerReceiver(currentActivity, refreshReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    public class RefreshReceiver extends BroadcastReceiver {

        public RefreshReceiver() {
            Logger.log("ReportTypeFragment",Log.DEBUG,"RefreshReceiver created");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("ReportTypeFragment",Log.DEBUG,"onReceive, refreshing Data!");
            // A missing "success" extra counts as true, so only a broadcast that explicitly
            // carries false skips the refresh.
            if (intent.getBooleanExtra("success", true)) {
                Logger.log("ReportTypeFragment",Log.DEBUG,"Updateview");
                updateView();
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updateView() {
        if (bestandsdaten == null) {
            bestandsdaten = Bestandsdaten.getInstance(getContext(),false);
        }
        Cluster refreshclusterObject = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
        if (recyclerView != null) {
            if (refreshclusterObject != null && (refreshclusterObject.reportTypes.length >= 1)) {
                Logger.log("ReportTypeFragment",Log.DEBUG,"reportTypes.length: " + refreshclusterObject.reportTypes.length);
                // Without isAdded the fragment may have no context; the first branch then only
                // logs and leaves the list unchanged.
                if (isAdded()) {
                    Context mContext = getContext();
                    if (mContext != null) {
                        // A fresh adapter replaces the old one and carries the manage value read
                        // in onCreateView. The notify call afterwards redraws all rows.
                        recyclerView.setAdapter(new ReportTypeAdapter(mContext, refreshclusterObject.reportTypes, ReportTypeFragment.this,manage));
                        RecyclerView.Adapter<?> currentAdapter = recyclerView.getAdapter();
                        if (currentAdapter != null) {
                            currentAdapter.notifyDataSetChanged();
                        } else {
                            Sentry.captureException(new IllegalAccessException("onCreateView: adapter from mainlistview null"));
                        }
                    } else {
                        Logger.log("ReportTypeFragment",Log.ERROR,"AF updateView: context null!");
                    }
                } else {
                    Logger.log("ReportTypeFragment",Log.ERROR,"AF not added!");
                }
            } else {
                Logger.log("ReportTypeFragment",Log.DEBUG,"reportTypes length <1");
                try {
                    // removeAllViews drops the displayed child views but leaves the previous
                    // adapter set; exceptions go to Sentry.
                    recyclerView.removeAllViews();
                } catch (Exception e) {
                    Sentry.captureException(e);
                }
            }
        } else {
            // The recyclerView field is null here, so the lookup starts from the root view saved
            // in onCreateView.
            View rootView = mRootview;
            if (rootView != null) {
                recyclerView = rootView.findViewById(R.id.recycler_view);
                if (recyclerView != null) {
                    if (refreshclusterObject != null && (refreshclusterObject.reportTypes.length >= 1)) {
                        Logger.log("ReportTypeFragment",Log.DEBUG,"reportTypes.length: " + refreshclusterObject.reportTypes.length);
                        recyclerView.setAdapter(new ReportTypeAdapter(getContext(), refreshclusterObject.reportTypes, ReportTypeFragment.this,manage));
                        RecyclerView.Adapter<?> currentAdapter = recyclerView.getAdapter();
                        if (currentAdapter != null) {
                            currentAdapter.notifyDataSetChanged();
                        } else {
                            Sentry.captureException(new IllegalAccessException("onCreateView: adapter from mainlistview null"));
                        }
                    } else {
                        try {
                            recyclerView.removeAllViews();
                        } catch (Exception e) {
                            Sentry.captureException(e);
                        }
                        Logger.log("ReportTypeFragment",Log.DEBUG,"reportTypes length <1");
                    }
                } else {
                    Logger.log("ReportTypeFragment",Log.ERROR,"updateView: expandableListView null");
                }
            } else {
                // Neither the field nor the saved root is available, so the view the fragment
                // currently holds is searched instead.
                rootView = getView();
                if (rootView != null) {
                    recyclerView = rootView.findViewById(R.id.recycler_view);
                    if (recyclerView != null) {
                        if (refreshclusterObject != null && (refreshclusterObject.reportTypes.length >= 1)) {
                            Logger.log("ReportTypeFragment",Log.DEBUG,"reportTypes.length: " + refreshclusterObject.reportTypes.length);
                            recyclerView.setAdapter(new ReportTypeAdapter(getContext(), refreshclusterObject.reportTypes, ReportTypeFragment.this,manage));
                            RecyclerView.Adapter<?> currentAdapter = recyclerView.getAdapter();
                            if (currentAdapter != null) {
                                currentAdapter.notifyDataSetChanged();
                            } else {
                                Sentry.captureException(new IllegalAccessException("onCreateView: adapter from mainlistview null"));
                            }
                        } else {
                            try {
                                recyclerView.removeAllViews();
                            } catch (Exception e) {
                                Sentry.captureException(e);
                            }
                            Logger.log("ReportTypeFragment",Log.DEBUG,"reportTypes length <1");
                        }
                    } else {
                        Logger.log("ReportTypeFragment",Log.ERROR,"updateView: expandableListView null");
                    }
                } else {
                    Logger.log("ReportTypeFragment",Log.ERROR,"updateView: View null");
                }
            }
        }
    }
}
