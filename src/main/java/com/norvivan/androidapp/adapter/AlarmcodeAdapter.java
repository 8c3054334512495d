/*
 * Feeds a spinner with alarm codes held in a fixed array. The closed spinner uses an inflated
 * layout whose views are cached in a ViewHolder stored as the view's tag, and it shows the code's
 * own priority flag. Drop-down rows are plain TextViews built on each call, with a priority icon
 * only when the active user's showPriority allows it. getPosition maps an alarm code id back to
 * its index for preselection.
 */
package com.norvivan.androidapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.User;

import io.sentry.Sentry;

public class AlarmcodeAdapter extends ArrayAdapter<Cluster.Alarmcode> {

    public final Cluster.Alarmcode[] alarmcodes;
    public final Context context;
    public final LayoutInflater layoutInflater;

    /**
     * The array goes to the superclass, but count and items are read from this class's field. The
     * array must be non-null because its length is logged here.
     */
    public AlarmcodeAdapter(Context context, int ressource, Cluster.Alarmcode[] alarmcodes) {
        super(context, ressource, alarmcodes);
        Logger.log("AlarmcodeAdapter", Log.DEBUG,"AlarmCode()"+alarmcodes.length);
        this.context = context;
        this.alarmcodes = alarmcodes;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return alarmcodes.length;
    }

    public Cluster.Alarmcode getItem(int pos) {
        return alarmcodes[pos];
    }

    /**
     * Returns the index of the first code with the given id, or -1. For ids [5, 9, 9] and id 9 the
     * result is 1, and for id 7 it is -1.
     */
    public int getPosition(int id) {
        int result = -1;
        if (alarmcodes != null ) {
            for (int i = 0; i < alarmcodes.length; i++) {
                if (alarmcodes[i].id ==  id) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public static class ViewHolder {
        public TextView statusText;
        public ImageView prioIV;
    }

    /**
     * Ignores the recycled view and builds a fresh label each time.
     */
    public View getDropDownView(int position, View recycled, ViewGroup parent) {
        TextView label = new TextView(context);
        label.setBackgroundColor(parent.getContext().getColor(R.color.colorPrimary));
        // The size is given in dip, so it scales with screen density.
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(context, false);
        boolean addPRIOIcon = false;
        if (bestandsdaten != null) {
            User user = bestandsdaten.getCentralUser(bestandsdaten.activeUCR);
            // The second argument is fixed to true, unlike the item adapter, which passes the
            // item's editable flag.
            if (user != null && user.showPriority(alarmcodes[position].priority, true)) {
                addPRIOIcon = true;
            }
        }
        // Resource id 0 means no drawable, so only an end-side icon is ever set.
        label.setCompoundDrawablesWithIntrinsicBounds( 0, 0, addPRIOIcon?R.drawable.ic_alarm_light_white_18dp:0, 0);
        label.setText(alarmcodes[position].name);
        // These padding values are raw pixels.
        label.setPadding(12,3,12,3);

        return label;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View recycled, ViewGroup parent) {
        ViewHolder holder;
        // Recycled views are assumed to come from this method, since their tag is cast to
        // ViewHolder.
        if (recycled == null) {
            recycled = this.layoutInflater.inflate(R.layout.spinner_alarmcode, parent, false);
            holder = new ViewHolder();
            holder.statusText = recycled.findViewById(R.id.textView);
            holder.prioIV = recycled.findViewById(R.id.prioIV);
            recycled.setTag(holder);
        } else {
            holder = (ViewHolder) recycled.getTag();
        }
        // Failures while filling the row go to Sentry, and the view is returned anyway.
        try {
            holder.statusText.setText(alarmcodes[position].name);
            // INVISIBLE rather than GONE keeps the icon's space, so the text stays aligned whether
            // or not the code has priority.
            holder.prioIV.setVisibility(alarmcodes[position].priority?View.VISIBLE:View.INVISIBLE);
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return recycled;
    }
}
