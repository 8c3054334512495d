/*
 * Backs a spinner of Status entries, each row showing the status name next to a block colored with
 * its colorHex value. Positions index statusArray directly, and getStatusPositionById maps a
 * status id back to a position so a caller can preselect an entry. The closed view reuses inflated
 * rows through a ViewHolder tag, while getDropDownView inflates a new row on each call. Both
 * report failures to Sentry instead of throwing.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Status;

import io.sentry.Sentry;

public class StatusAdapter extends ArrayAdapter {
    public final Status[] statusArray;
    public final LayoutInflater layoutInflater;
    public StatusAdapter(Context context, int resource, Status[] statusArray) {
        super(context, resource, statusArray);
        this.statusArray = statusArray;
        this.layoutInflater = LayoutInflater.from(context);
    }



    @Override
    public int getCount() {
        return this.statusArray.length;
    }

    @Override
    public Object getItem(int position) {
        return this.statusArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Linear search that returns the first index whose status id matches, and 0 when none does, so
     * an unknown id selects the first status; with ids {3, 7, 9}, id 7 gives 1 and id 5 gives 0.
     */
    public int getStatusPositionById(int id) {
        int index = 0;
        for (Status status : statusArray) {
            if (status.id == id) {
                return index;
            }
            index += 1;
        }
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_status_item, viewGroup, false);
            holder = new ViewHolder();
            holder.statusText = convertView.findViewById(R.id.textView);
            holder.statusBlock = convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            holder.statusText.setText(this.statusArray[i].name);
            // colorHex is passed straight to setBackgroundColor, so it must already hold a packed
            // color int rather than a text value.
            holder.statusBlock.setBackgroundColor(this.statusArray[i].colorHex);

        } catch (Exception e) {
            Sentry.captureException(e);
        }

        return convertView;
    }
    @Override
    public View getDropDownView(int i, View convertView, ViewGroup parent) {
        // convertView is ignored here, so every drop-down row is inflated anew.
        View view = layoutInflater.inflate(R.layout.spinner_status_item, parent, false);
        TextView statusText = view.findViewById(R.id.textView);
        ImageView statusBlock = view.findViewById(R.id.imageView);


        try {
            statusText.setText(this.statusArray[i].name);
            statusBlock.setBackgroundColor(this.statusArray[i].colorHex);

        } catch (Exception e) {
            // Drop-down failures are also written to the local log at error level, in addition to
            // Sentry.
            Logger.log("StatusAdapter", Log.ERROR, e.toString());
            Sentry.captureException(e);
        }
        return view;
    }
    public static class ViewHolder {
        public TextView statusText;
        public ImageView statusBlock;
    }
}
