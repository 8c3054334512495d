/*
 * Fills a RecyclerView with exactly one row from the item_dummy layout. The row's text is a string
 * resource chosen by the Type and unread flag fixed at construction. onCreateViewHolder caches the
 * row's TextView in the holder, and onBindViewHolder only sets its text, so every binding shows
 * the same message for the adapter's lifetime.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.R;

public class DummyAdapter extends RecyclerView.Adapter<DummyAdapter.ReyclerViewHolder> {

    
    /**
     * Selects the message set: with unread true, DM, NEWS, ALARM and MC pick their unread variant,
     * while MESSAGE and MONITOR show one text either way.
     */
    public enum Type {
        ALARM,
        NEWS,
        DM,
        MC,
        MESSAGE,
        MONITOR,
    }

    public final LayoutInflater           layoutInflater;
    public final boolean                  unread;
    public final DummyAdapter.Type        type;
    
    public DummyAdapter(Context context, boolean unread, Type type) {
        this.layoutInflater = LayoutInflater.from(context);
        this.unread = unread;
        this.type = type;
    }

    @Override
    public ReyclerViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        final View v = layoutInflater.inflate(R.layout.item_dummy, parent, false);
        final ReyclerViewHolder mViewHolder = new ReyclerViewHolder(v);
        // Looked up once per holder, so binding only sets text and skips a view search.
        mViewHolder.type = v.findViewById(R.id.type);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(ReyclerViewHolder holder, final int pos) {
        final TextView type = ((ReyclerViewHolder) holder).type;
        // Example: type ALARM with unread true shows adapter_empty_unread_alarm, and with unread
        // false shows adapter_empty_alarm.
        switch (this.type) {
            case MESSAGE:
                type.setText(R.string.adapter_empty_message);
                break;
            case MONITOR:
                type.setText(R.string.empty_adapter_monitor);
                break;
            case DM:
                if (unread) type.setText(R.string.adapter_empty_unread_dm); else type.setText(R.string.adapter_empty_dm);break;
            case NEWS:
                if (unread) {
                    type.setText(R.string.adapter_empty_unread);
                } else {
                    type.setText(R.string.adapter_empty);
                } break;
            case ALARM:
                if (unread) {
                    type.setText(R.string.adapter_empty_unread_alarm);
                } else {
                    type.setText(R.string.adapter_empty_alarm);
                } break;
            case MC:
                if (unread) type.setText(R.string.adapter_empty_unread_mc); else type.setText(R.string.adapter_empty_mc);break;
        }

    }
    
    public interface AdapterCallback {}

    @Override
    public int getItemCount() {
        // Always a single row, so onBindViewHolder only ever sees position 0 and ignores pos.
        return 1;
    }

    public class ReyclerViewHolder extends RecyclerView.ViewHolder {
        public TextView type;

        public ReyclerViewHolder(View view) {
            super(view);
        }
    }

}
