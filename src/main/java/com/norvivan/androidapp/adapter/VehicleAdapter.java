/*
 * Lists vehicles in a RecyclerView, each row showing a date, the vehicle name, an FMS status box
 * and a status note, and reports a click by passing the vehicle's id to the AdapterCallback. One
 * constructor takes every given vehicle, while the other keeps only those whose id appears in
 * vehiclesUCRaccess. On each bind, the given FMS items are searched for the vehicle's FMSStatusID
 * to color the status box and show its number.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;

import java.util.ArrayList;
import java.util.Arrays;

public class VehicleAdapter extends RecyclerView.Adapter<VehicleAdapter.ReyclerViewHolder> {
    public final AdapterCallback adapterCallback;

    public class ReyclerViewHolder extends RecyclerView.ViewHolder {
        public ReyclerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
        public View view;
        /**
         * Set on bind to the vehicle's id; the click listener reads it when clicked.
         */
        public int id = 0;
        public TextView date;
        public TextView vehicle;
        public TextView freetext;
        public TextView statusBox;
    }
    /**
     * A raw ArrayList, so onBindViewHolder casts each element back to Cluster.Vehicle.
     */
    public final ArrayList vehicleArrayList;
    public final Cluster.FMSItem[] fmsItems;
    public final LayoutInflater layoutInflater;

    public VehicleAdapter(Context context, Cluster.Vehicle[] vehicles, Cluster.FMSItem[] fmsItems,AdapterCallback adapterCallback) {
        this.layoutInflater = LayoutInflater.from(context);
        // A null vehicles array gives an empty list and zero rows; otherwise the references are
        // copied into a new list, so later changes to the array do not change the rows.
        this.vehicleArrayList = vehicles != null ? new ArrayList<>(Arrays.asList(vehicles)): new ArrayList<>();
        this.fmsItems = fmsItems;
        this.adapterCallback = adapterCallback;
    }
    public VehicleAdapter(Context context, Cluster.Vehicle[] vehicles, Cluster.FMSItem[] fmsItems, int[] vehiclesUCRaccess,AdapterCallback adapterCallback) {
        this.layoutInflater = LayoutInflater.from(context);
        // The argument is only an initial capacity; the list starts empty and is filled by the
        // loop below.
        this.vehicleArrayList = new ArrayList(vehiclesUCRaccess.length);
        // keep only the vehicles the user has access to
        for (Cluster.Vehicle vehicle : vehicles) {
            for (int id : vehiclesUCRaccess) {
                if (id == vehicle.id) { vehicleArrayList.add(vehicle); break;}
            }
        }
        this.fmsItems = fmsItems;
        this.adapterCallback = adapterCallback;
    }

    @Override
    public int getItemCount() {
        return vehicleArrayList.size();
    }


    @NonNull
    @Override
    public ReyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.item_vehicle, parent, false);
        ReyclerViewHolder reyclerViewHolder = new ReyclerViewHolder(v);
        reyclerViewHolder.view = v;
        reyclerViewHolder.date = v.findViewById(R.id.date);
        reyclerViewHolder.vehicle = v.findViewById(R.id.vehicle);
        reyclerViewHolder.freetext = v.findViewById(R.id.freetext);
        reyclerViewHolder.statusBox = v.findViewById(R.id.statusBox);

        return reyclerViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ReyclerViewHolder holder, final int position) {
        final ReyclerViewHolder reyclerViewHolder = (ReyclerViewHolder) holder;

        final Cluster.Vehicle vehicle = (Cluster.Vehicle) vehicleArrayList.get(position);
        if (vehicle != null) {
            if (vehicle.date != null) {
                reyclerViewHolder.date.setText(Bestandsdaten.diveraMiddleDateFormat.format(vehicle.date));
            } else {
                Logger.log("date");
            }
            // vehicle name
            TextView vehicleText = reyclerViewHolder.vehicle;
            TextView freetext = reyclerViewHolder.freetext;
            TextView statusBox = reyclerViewHolder.statusBox;
            // An empty name falls back to the short name in parentheses, so a short name "A1"
            // shows as "(A1)".
            vehicleText.setText(vehicle.name.isEmpty() ? "(" + vehicle.shortname + ")" : vehicle.name);
            reyclerViewHolder.id = vehicle.id;
            reyclerViewHolder.view.setOnClickListener(arg0 -> adapterCallback.onMethodCallback(reyclerViewHolder.id));

            // A negative FMSStatusID skips the lookup and leaves the status box as it is.
            if (vehicle.FMSStatusID > -1) {
                // The first FMS item with a matching id wins; Color.parseColor throws
                // IllegalArgumentException for a color string it does not recognize.
                for (Cluster.FMSItem fmsItem : fmsItems) {
                    if (vehicle.FMSStatusID == fmsItem.id) {
                        statusBox.setBackgroundColor(Color.parseColor(fmsItem.colorHex));
                        // Concatenating with "" turns the number into text; passing a bare int to
                        // setText would be read as a string resource id.
                        statusBox.setText("" + fmsItem.number);
                        break;
                    }
                }
            }
            // A note of only whitespace counts as empty, and the text is cleared so a reused row
            // does not show an earlier note.
            if (vehicle.FMSStatusNote != null && !vehicle.FMSStatusNote.trim().isEmpty()) {
                freetext.setText(vehicle.FMSStatusNote);
            } else {
                freetext.setText("");
            }
        } else {
            Logger.log("VehicleAdapter", Log.ERROR, "vehicle == null " + (vehicle == null ?  "and at pos" : "but not at pos"));
        }

    }

    public interface AdapterCallback {
        /**
         * Receives the clicked vehicle's id, not its adapter position.
         */
        void onMethodCallback(int position);
    }

}
