/*
 * Feeds a spinner with report type options, shifting the real options down by one so that position
 * 0 shows a placeholder with id "0" and a name from a string resource. getCount, getItem, getView
 * and getDropDownView all follow the same mapping: index 0 is the placeholder, and any other index
 * i is optionsArray[i-1]. The closed spinner reuses an inflated row through a ViewHolder tag,
 * while each drop-down row is a newly built TextView.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.models.ReportType;

import io.sentry.Sentry;

public class ReportSpinnerAdapter extends ArrayAdapter {
    public ReportType.Options dummyOption;
    public ReportType.Options[] optionsArray;
    public Context context;
    public LayoutInflater layoutInflater;

    public ReportSpinnerAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        // The cast requires the passed array to really be a ReportType.Options[]; the overridden
        // count and item methods read only this field, not the copy held by the super class.
        this.optionsArray = (ReportType.Options[]) objects;
        // The placeholder is built once per adapter and is returned for position 0 by every
        // accessor.
        dummyOption = new ReportType.Options();
        dummyOption.id = "0";
        dummyOption.name = context.getString(R.string.multi_select_no_selection);
    }


    @Override
    public int getCount() {
        // position 0 is reserved for the placeholder option
        return optionsArray.length + 1;
    }


    @Override
    public Object getItem(int i) {
        // With three options, getCount is 4; getItem(0) is the placeholder and getItem(3) is
        // optionsArray[2].
        if (i==0)
            return dummyOption;

        return optionsArray[i-1];
    }

    @Override
    public long getItemId(int i) {
        // Ids are spinner positions, not option ids; read the option itself through getItem to get
        // its id.
        return i;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each drop-down row is a new TextView; setPadding takes raw
        // pixels, while the text size is in dip.
        TextView tv = new TextView(context);
        tv.setBackgroundColor(parent.getContext().getColor(R.color.colorPrimary));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        if(position == 0){
            tv.setText(dummyOption.name);
        }else {
            tv.setText(optionsArray[position-1].name);
        }
        tv.setPadding(12, 3, 12, 3);

        return tv;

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
        // Errors while setting the text go to Sentry instead of crashing, and the row is still
        // returned.
        try {
            if (i == 0) {
                holder.statusText.setText(dummyOption.name);
            } else {
                holder.statusText.setText(optionsArray[i-1].name);
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView statusText;
    }

}
