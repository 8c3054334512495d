/*
 * Shows a list of StatusHistory entries, one row each with the formatted timestamp, the status
 * name and color looked up by status id, how the change came about, an optional note and an
 * optional vehicle. Status and vehicle details come from the Bestandsdaten instance fetched in the
 * constructor, which also supplies the central Cluster for its activeUCR. Vehicle names appear
 * only when that cluster was found. The current-status label, note row and vehicle row get their
 * visibility set on every bind, because holders are reused for other positions.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.StatusHistory;

public class StatusHistoryViewAdapter extends RecyclerView.Adapter<StatusHistoryViewAdapter.ViewHolder> {

    public final StatusHistory[] statusHistories;
    public final Context mContext;
    public final Bestandsdaten bestandsdaten;
    /**
     * Stays null when Bestandsdaten.getInstance returns null; onBindViewHolder checks it before
     * looking up a vehicle name.
     */
    public Cluster cluster;

    public StatusHistoryViewAdapter(FragmentActivity context, StatusHistory[] histories) {
        this.statusHistories = histories;
        this.mContext = context;
        this.bestandsdaten = Bestandsdaten.getInstance(context, false);
        if (bestandsdaten != null) {
            cluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All child views are looked up once per holder, so binding only has to set values.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_status_history, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.mView = view;
        viewHolder.dateTextView = (TextView) view.findViewById(R.id.textViewDate);
        viewHolder.statusTextView = (TextView) view.findViewById(R.id.textViewStatus);
        viewHolder.statusImageView = (ImageView) view.findViewById(R.id.imageViewDetail);
        viewHolder.currentTextView = (TextView) view.findViewById(R.id.textViewCurrentStatus);
        viewHolder.textViewType = (TextView) view.findViewById(R.id.textViewType);
        viewHolder.textViewVehicle = (TextView) view.findViewById(R.id.textViewVehicle);
        viewHolder.textViewNote = (TextView) view.findViewById(R.id.textViewNote);
        viewHolder.vehicleRow = (TableRow) view.findViewById(R.id.vehicleRow);
        viewHolder.noteRow = (TableRow) view.findViewById(R.id.noteRow);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final StatusHistory sh = statusHistories[position];
        final TextView dateTextView = holder.dateTextView;
        final TextView currentTextView = holder.currentTextView;
        final TextView textViewType = holder.textViewType;
        // The timestamp is formatted with the shared Bestandsdaten.diveraDateFormat.
        dateTextView.setText(Bestandsdaten.diveraDateFormat.format(sh.timestamp));
        // The status name and color come from the status that has the entry's statusID.
        Status status = bestandsdaten.getStatusWithID(sh.statusID);
        holder.statusTextView.setText(status.name);
        holder.statusImageView.setBackgroundColor(status.colorHex);
        // An active entry is the current status: its label is shown and the row gets the highlight
        // background.
        if (sh.active) {
            Logger.log("StatusHyViewAdapter", Log.DEBUG, "Active!");
            currentTextView.setVisibility(View.VISIBLE);
            holder.mView.setBackgroundColor(mContext.getColor(R.color.highlight_transp));
        } else {
            // INVISIBLE hides the label but keeps its space in the layout.
            currentTextView.setVisibility(View.INVISIBLE);
        }
        // Type codes 0 through 9 each select their own string resource; any other value, such as
        // 10 or -1, shows the unknown-type text.
        switch (sh.type) {
            case 0:
                textViewType.setText(R.string.history_manu);
                break;
            case 1:
                textViewType.setText(R.string.history_auto);
                break;
            case 2:
                textViewType.setText(R.string.history_plan_st);
                break;
            case 3:
                textViewType.setText(R.string.history_plan_end);
                break;
            case 4:
                textViewType.setText(R.string.history_telefon);
                break;
            case 5:
                textViewType.setText(R.string.history_geofence_entry);
                break;
            case 6:
                textViewType.setText(R.string.history_geofence_exit);
                break;
            case 7:
                textViewType.setText(R.string.history_pager);
                break;
            case 8:
                textViewType.setText(R.string.history_veccrew);
                break;
            case 9:
                textViewType.setText(R.string.history_monitor);
                break;
            default:
                textViewType.setText(R.string.history_type_unk);
                break;
        }
        // GONE hides the note row and collapses its space.
        if (sh.note.isEmpty()) {
            holder.noteRow.setVisibility(View.GONE);
        } else {
            holder.noteRow.setVisibility(View.VISIBLE);
            holder.textViewNote.setText(sh.note);
        }

        // The vehicle row is shown for any positive vehicle id, and hidden for 0 or a negative id;
        // the name is filled in only when a cluster is present.
        if (sh.vehicle > 0) {
            holder.vehicleRow.setVisibility(View.VISIBLE);
            if (cluster != null) {
                Cluster.Vehicle vehicle = cluster.getVehicle(sh.vehicle);
                holder.textViewVehicle.setText(vehicle.getName());
            }
        } else {
            holder.vehicleRow.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // One row per history entry.
        return statusHistories.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView dateTextView;
        public TextView statusTextView;
        public TextView currentTextView;
        public ImageView statusImageView;
        public TextView textViewType;
        public TextView textViewNote;
        public TextView textViewVehicle;
        public TableRow vehicleRow;
        public TableRow noteRow;
        public ViewHolder(@NonNull View view) {
            super(view);
        }
    }
}
