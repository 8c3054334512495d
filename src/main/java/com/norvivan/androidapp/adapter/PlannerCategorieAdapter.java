/*
 * Spinner adapter over an array of StatusplanCategories, answering count, item and id straight
 * from that array, with the position as the id. The selected view is inflated once and reused
 * through a tagged holder. Every dropdown row is a freshly built white TextView showing the
 * category title.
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
import com.norvivan.androidapp.models.StatusplanCategories;

import io.sentry.Sentry;

public class PlannerCategorieAdapter extends ArrayAdapter {

    public Context context;
    public LayoutInflater layoutInflater;
    public StatusplanCategories[] categoriesArray;

    /**
     * The objects array must really be a StatusplanCategories array, or this cast throws
     * ClassCastException.
     */
    public PlannerCategorieAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
        this.context = context;
        this.categoriesArray = (StatusplanCategories[]) objects;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public static class ViewHolder {
        public TextView statusText;
    }

    @Override
    public int getCount() {
        return categoriesArray.length;
    }

    @Override
    public Object getItem(int position) {
        return categoriesArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // convertView is not reused here; the text size is 15 dip, while the padding values are
        // raw pixels.
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);

        // Appending to an empty string turns a null title into the text null instead of throwing.
        view.setText(new StringBuilder().append("").append(categoriesArray[position].title).toString());
        view.setPadding(12,3, 12, 3);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_status_item, parent, false);
            holder = new ViewHolder();
            holder.statusText = convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // An exception, such as one from an out-of-range position, is sent to Sentry and the row
        // keeps its previous text.
        try {
            holder.statusText.setText(new StringBuilder().append("").append(categoriesArray[position].title).toString());
        }
        catch (Exception e){
            Sentry.captureException(e);
        }

        return convertView;
    }


}
