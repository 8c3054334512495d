/*
 * Backs a spinner of Time entries, showing each entry's display text. Positions index timeArray
 * directly in the count, item and both view methods. The closed view reuses a row inflated from
 * spinner_item through a ViewHolder tag and reports text errors to Sentry, while the drop-down
 * builds a plain TextView on each call.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.models.Time;

import io.sentry.Sentry;

public class TimeAdapter extends ArrayAdapter {
    public final Context context;
    public final LayoutInflater layoutInflater;
    public final Time[] timeArray;
    /**
     * Takes a FragmentActivity but keeps it only as a Context for inflating and building views.
     */
    public TimeAdapter(FragmentActivity context, int resource, Time[] timeArray) {
        super(context, resource, timeArray);
        this.context = context;
        this.timeArray = timeArray;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return timeArray.length;
    }

    @Override
    public Object getItem(int position) {
        return timeArray[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a selected id indexes timeArray directly.
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_item, viewGroup, false);
            holder = new ViewHolder();
            holder.statusText = convertView.findViewById(R.id.textView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // An exception here goes to Sentry and the reused row keeps its previous text.
            holder.statusText.setText(this.timeArray[i].display);

        } catch (Exception e) {
            Sentry.captureException(e);
        }


        return convertView;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each drop-down row is a new TextView; the text size is 15 dip
        // and the padding is in raw pixels.
        TextView tv = new TextView(context);

        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tv.setText(this.timeArray[position].display);
        tv.setPadding(12, 3, 12, 3);

        return tv;
    }


    public static class ViewHolder {
        public TextView statusText;
    }
}
