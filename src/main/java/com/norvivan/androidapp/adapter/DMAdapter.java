/*
 * Binds an array of DMitem entries into a RecyclerView list, reusing the news row layout to show
 * each item's date and title. Unread items show the title in bold-italic and read items in normal
 * style. A tap passes the item's positive id to the DMFragment. A missing date marks the shared
 * data as faulty and sends a report to Sentry instead of showing a date.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.home.DMFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.DMitem;

import io.sentry.Sentry;

import java.util.Date;

public class DMAdapter extends RecyclerView.Adapter<DMAdapter.ReyclerViewHolder> {
    /**
     * The fragment itself serves as the callback; onItemClicked receives the id of the tapped
     * item.
     */
    public final DMFragment adapterCallback;
    public final Context context;
    /**
     * Must be non-null, since getItemCount reads its length.
     */
    public final DMitem[] dMitems;
    public final LayoutInflater layoutInflater;

    public interface AdapterCallback {
    }

    public class ReyclerViewHolder extends RecyclerView.ViewHolder {
        public TextView date;
        public int id;
        public TextView type;
        public View view;

        public ReyclerViewHolder(View view) {
            super(view);
        }
    }

    public DMAdapter(Context context, DMitem[] dMitems, DMFragment adapterCallback) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.dMitems = dMitems;
        this.adapterCallback = adapterCallback;
    }

    @Override
    public final int getItemCount() {
        return this.dMitems.length;
    }

    @Override
    public final ReyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = this.layoutInflater.inflate(R.layout.item_news, viewGroup, false);
        ReyclerViewHolder reyclerViewHolder = new ReyclerViewHolder(inflate);
        // 0 is the unbound value, which the click listener treats as "ignore".
        reyclerViewHolder.id = 0;
        reyclerViewHolder.view = inflate;
        reyclerViewHolder.date = inflate.findViewById(R.id.date);
        reyclerViewHolder.type = inflate.findViewById(R.id.type);
        return reyclerViewHolder;
    }

    @Override
    public final void onBindViewHolder(final ReyclerViewHolder reyclerViewHolder, int i) {
        String str;
        final TextView textView = reyclerViewHolder.type;
        DMitem dMitem = this.dMitems[i];
        if (dMitem != null) {
            Date date = dMitem.date;
            if (date != null) {
                reyclerViewHolder.date.setText(Bestandsdaten.diveraDateFormat.format(date));
            } else {
                // With no date, the date view keeps whatever text it already had, and the data is
                // flagged and reported.
                Bestandsdaten.getMiniInstance(this.context).faultyData();
                Sentry.captureException(new NullPointerException("date dm"));
            }
            textView.setText(dMitem.title);
            // Stored on the holder so that the listener reads the id of the item currently bound,
            // not the one it was created with.
            reyclerViewHolder.id = dMitem.id;
            reyclerViewHolder.view.setOnClickListener(v -> {
                if (reyclerViewHolder.id > 0) adapterCallback.onItemClicked(reyclerViewHolder.id);
            });
            if (dMitem.unread) {
                // Style 3 is Typeface.BOLD_ITALIC and 0 is Typeface.NORMAL, both applied to the
                // view's current typeface.
                textView.setTypeface(textView.getTypeface(), 3);
            } else {
                textView.setTypeface(textView.getTypeface(), 0);
            }
        } else {
            StringBuilder append = new StringBuilder().append("DMitem == null ");
            if (dMitem == null) {
                str = "and at pos";
            } else {
                str = "but not at pos";
            }
            // Only reached for a null entry, so the message always ends with "and at pos"; the row
            // is left without text or a listener.
            Logger.log("DMAdapter", 6, append.append(str).toString());
        }
    }
}
