/*
 * Lists report types in a RecyclerView and, when manage is true, appends one extra row after them
 * that leads to report type management. Each bound holder stores an id, either the report type's
 * id or the fixed manage_ID for the extra row. A click hands that id to the AdapterCallback, so
 * the receiver tells the management row from a report by comparing with manage_ID. Row views are
 * looked up once per holder and rebound by position.
 */
package com.norvivan.androidapp.adapter;

import static android.graphics.Typeface.BOLD;
import static android.graphics.Typeface.NORMAL;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.ReportType;

public class ReportTypeAdapter extends RecyclerView.Adapter<ReportTypeAdapter.ReyclerViewHolder> {
    public final AdapterCallback adapterCallback;

    public class ReyclerViewHolder extends RecyclerView.ViewHolder {
        public ReyclerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
        public View view;
        /**
         * The id of the row last bound to this holder, read by the click listener at click time.
         * When the report type at a position is null it is not reassigned, so it keeps the value
         * from the holder's previous binding, or 0 for a new holder.
         */
        public int id = 0;
        public TextView report;
    }
    public final ReportType[] reportTypes;
    public final LayoutInflater layoutInflater;
    public final boolean manage;
    /**
     * Private value sent to the callback when the management row is clicked.
     */
    private static final int manage_ID = 456564123;


    public ReportTypeAdapter(Context context, ReportType[] reportTypes, AdapterCallback adapterCallback, boolean manage) {
        this.layoutInflater = LayoutInflater.from(context);
        this.reportTypes = reportTypes;
        this.adapterCallback = adapterCallback;
        this.manage = manage;
    }

    @Override
    public int getItemCount() {

        // With 5 report types and manage true there are 6 rows, and the extra one sits at position
        // 5.
        return reportTypes.length + (manage? 1 : 0);
    }


    @NonNull
    @Override
    public ReyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.item_reporttype, parent, false);
        ReyclerViewHolder reyclerViewHolder = new ReyclerViewHolder(v);
        reyclerViewHolder.view = v;
        reyclerViewHolder.report = v.findViewById(R.id.reporttype_title);

        return reyclerViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ReyclerViewHolder holder, final int position) {
        final ReyclerViewHolder reyclerViewHolder = (ReyclerViewHolder) holder;

        TextView statustext = reyclerViewHolder.report;

        // the extra last row opens the report type management
        if (position == reportTypes.length) {
            // This branch is only reachable when manage is true, since only then does getItemCount
            // reach past the last report type.
            statustext.setText(R.string.report_manage);
            reyclerViewHolder.id = manage_ID;
            statustext.setTypeface(statustext.getTypeface(), BOLD);
        } else {
            final ReportType reportType = reportTypes[position];
            if (reportType != null) {
                if(reportType.name != null) {
                    statustext.setText(reportType.name);
                } else {
                    // A missing name is only logged, so the row keeps whatever text its recycled
                    // view had.
                    Logger.log("reporttypeName");
                }
                reyclerViewHolder.id = reportType.id;
            } else {
                Logger.log("ReportAdapter", Log.ERROR, "reporttype == null " + (reportType == null ?  "and at pos" : "but not at pos"));
            }
            statustext.setTypeface(statustext.getTypeface(), NORMAL);
        }

        // The listener is set on every bind and reads the holder's id field when clicked, not the
        // position captured at bind time.
        reyclerViewHolder.view.setOnClickListener(view -> adapterCallback.onMethodCallback(reyclerViewHolder.id));
    }

    public interface AdapterCallback {
        /**
         * Receives the row's id (a report type id or manage_ID), not its adapter position.
         */
        void onMethodCallback(int position);
    }

}
