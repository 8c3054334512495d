/*
 * Backs a spinner for picking a Cluster.Vehicle, showing each vehicle's getName() text. Positions
 * index vehicleitems directly. The closed view reuses a spinner_status_item row through a
 * ViewHolder tag and reports errors to Sentry, while the drop-down builds a white, 15 dip TextView
 * on each call.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.models.Cluster;

import io.sentry.Sentry;

public class VehicleStatusAdapter extends ArrayAdapter {

    public final Cluster.Vehicle[] vehicleitems;
    public final Context context;
    public final LayoutInflater layoutInflater;
    public VehicleStatusAdapter(Context context, int resource, Cluster.Vehicle[] vehicleitems) {
        super(context, resource, vehicleitems);
        this.context = context;
        this.vehicleitems = vehicleitems;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return vehicleitems.length;
    }

    @Override
    public Object getItem(int position) {
        return vehicleitems[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a selected id indexes vehicleitems directly.
        return position;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so a new TextView is built for each drop-down row, with padding
        // in raw pixels.
        TextView tv = new TextView(context);

        tv.setTextColor(Color.WHITE);

        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tv.setText(this.vehicleitems[position].getName());
        tv.setPadding(12, 3, 12, 3);

        return tv;
    }
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            // Only the text view of spinner_status_item is looked up; its image view is not bound
            // here.
            convertView = layoutInflater.inflate(R.layout.spinner_status_item, viewGroup, false);
            holder = new ViewHolder();
            holder.vehicleText = convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // An exception here goes to Sentry and the reused row keeps its previous text.
            holder.vehicleText.setText(this.vehicleitems[i].getName());

        } catch (Exception e) {
            Sentry.captureException(e);
        }


        return convertView;
    }

    public static class ViewHolder {
        public TextView vehicleText;
    }
}
