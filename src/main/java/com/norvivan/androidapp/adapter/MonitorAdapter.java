/*
 * Lists monitors and dashboards from an array copied at construction and sends taps to
 * WebviewMonitorFragment. Binding copies each monitor's id, flags and config id onto its holder,
 * and onItemClick acts only on those holder fields. Dashboards go to onDashboardCallback with
 * their config id, and other monitors go to onMethodCallback with their id and central flag. A
 * summary entry with id -1337 shows a multi-line notice with the dashboard count and dashboardTS
 * formatted as a date.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.monitor.WebviewMonitorFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.AbstractMonitor;
import com.norvivan.androidapp.models.Dashboard;

import java.util.ArrayList;

public class MonitorAdapter extends RecyclerView.Adapter<MonitorAdapter.ReyclerViewHolder> {
    public final LayoutInflater layoutInflater;
    public final Context context;
    public final AbstractMonitor[] abstractMonitors;
    public final WebviewMonitorFragment adapterCallback;
    /**
     * Held in seconds and multiplied by 1000 before formatting.
     */
    public final long dashboardTS;

    public MonitorAdapter(Context context, ArrayList<AbstractMonitor> monitorArrayList, WebviewMonitorFragment FA, long dashboardTS) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        // The list is copied into an array, so the item count is fixed and later changes to the
        // ArrayList do not reach the adapter.
        this.abstractMonitors = monitorArrayList.toArray(new AbstractMonitor[monitorArrayList.size()]);

        this.adapterCallback = FA;
        this.dashboardTS = dashboardTS;
    }

    public int getItemCount() {
        return this.abstractMonitors.length;
    }

    public void onBindViewHolder(ReyclerViewHolder reyclerViewHolder, int i) {
        AbstractMonitor monitor = abstractMonitors[i];
        if (monitor != null) {
            AppCompatImageView imageViewDetail = reyclerViewHolder.icon;
            TextView nameView = reyclerViewHolder.name;
            reyclerViewHolder.monitorId = monitor.id;
            reyclerViewHolder.isCentral = monitor.isCentral;
            reyclerViewHolder.isDashboard = monitor.isDashboard;
            reyclerViewHolder.dashboardID = monitor.config_id;
            // id -1337 marks the dashboard summary entry
            if (monitor.isDashboard && monitor.id == -1337) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dashboard_24dp,0,0,0);
                nameView.setMaxLines(4);
                try {
                    // For a summary entry that is not a Dashboard, the text is left as the holder
                    // last showed it; formatting errors are caught and logged.
                    if (monitor instanceof Dashboard) {
                        Dashboard d = (Dashboard) monitor;
                        nameView.setText(context.getString(R.string.monitor_dashboard_notice,
                            d.dashboardAmount,
                            Bestandsdaten.diveraMiddleDateYearFormat.format(dashboardTS * 1000L)));
                    }
                } catch (Exception e) {
                    Logger.log("MonitorAdapter", 6, "oBVH e dummy " + e);
                }
                // Resource 0 clears the chevron, so the summary row shows no detail arrow; its
                // negative id also makes onItemClick ignore taps on it.
                imageViewDetail.setImageResource(0);
            } else {
                nameView.setMaxLines(1);
                // The left drawable marks dashboards and the right one marks central monitors; 0
                // means no drawable.
                nameView.setCompoundDrawablesWithIntrinsicBounds(
                        monitor.isDashboard ? R.drawable.dashboard_24dp : 0,
                        0,
                            monitor.isCentral ? R.drawable.ic_baseline_supervisor_account_24 : 0,
                        0
                );
                nameView.setText(monitor.name);
                imageViewDetail.setImageResource(R.drawable.ic_chevron_right_white_36dp);
            }
            // The listener reads the holder's fields at tap time, so it follows whatever entry was
            // bound last.
            reyclerViewHolder.view.setOnClickListener(v -> onItemClick(reyclerViewHolder));
            return;
        }
        // Reached only for a null array entry, so it always logs "and at pos"; the holder keeps
        // its earlier fields and listener.
        Logger.log("MonitorAdapter", 6, "Alarmitem == null " + (monitor == null ? "and at pos" : "but not at pos"));
    }

    /** A tap on an entry: a dashboard or a monitor opens through the fragment. */
    public void onItemClick(ReyclerViewHolder holder) {
        // Ids of 0 or below are ignored, which covers the -1337 summary entry and holders never
        // bound.
        if (holder.monitorId <= 0) {
            Logger.log("MonitorAdapter", 6, "holder.id <=0");
        } else if (holder.isDashboard) {
            adapterCallback.onDashboardCallback(holder.dashboardID);
        } else {
            adapterCallback.onMethodCallback(holder.monitorId, holder.isCentral);
        }
    }

    public ReyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = layoutInflater.inflate(R.layout.item_webview_monitor, viewGroup, false);
        ReyclerViewHolder reyclerViewHolder = new ReyclerViewHolder(inflate);
        return reyclerViewHolder;
    }

    public interface AdapterCallback {
    }

    public static class ReyclerViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final AppCompatImageView icon;
        public final TextView name;

        /**
         * These defaults make a holder that was never bound ignore taps.
         */
        public int monitorId = 0;
        public String dashboardID = "0";
        public boolean isCentral = false;
        public boolean isDashboard = false;

        public ReyclerViewHolder(View view) {
            super(view);
            this.view = view;
            this.name = view.findViewById(R.id.name);
            this.icon = view.findViewById(R.id.imageViewDetail);
        }
    }
}
