/*
 * Binds an array of Note entries into a RecyclerView list. Each row shows the author name (or a
 * fallback string) and the note text, and even positions get a translucent tint. Each holder keeps
 * the note's timestamp so that a tap can pass a one-line summary to the AdapterCallback. Taps are
 * ignored when that timestamp is not positive.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Note;

public class CustomnoteAdapter extends RecyclerView.Adapter<CustomnoteAdapter.ReyclerViewHolder> {
    /**
     * Receives the summary text built in the row click listener.
     */
    public final AdapterCallback adapterCallback;
    public final LayoutInflater layoutInflater;
    public final Note[] notes;

    public interface AdapterCallback {
        void onCustomnoteClicked(String str);
    }

    public class ReyclerViewHolder extends RecyclerView.ViewHolder {
        public TextView consumer;
        /**
         * Timestamp of the bound note, read by the click listener at tap time; 0.0 means no usable
         * date.
         */
        public double date;
        public TextView note;
        public View view;

        public ReyclerViewHolder(View view) {
            super(view);
        }
    }

    public CustomnoteAdapter(Context context, Note[] notes, AdapterCallback adapterCallback) {
        Object str;
        StringBuilder append = new StringBuilder().append("new CustomnoteAdapter ");
        if (notes == null) {
            str = "notes null";
        } else {
            str = Integer.valueOf(notes.length);
        }
        // The log only records the array size; getItemCount still dereferences notes, so the array
        // must be non-null before the list is shown.
        Logger.log("CostumnoteAdapter", 3, append.append(str).toString());
        this.layoutInflater = LayoutInflater.from(context);
        this.notes = notes;
        this.adapterCallback = adapterCallback;
    }

    @Override
    public final int getItemCount() {
        return this.notes.length;
    }

    @Override
    public final ReyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = this.layoutInflater.inflate(R.layout.item_customnote, viewGroup, false);
        ReyclerViewHolder reyclerViewHolder = new ReyclerViewHolder(inflate);
        reyclerViewHolder.date = 0.0d;
        reyclerViewHolder.view = inflate;
        reyclerViewHolder.consumer = inflate.findViewById(R.id.name);
        reyclerViewHolder.note = inflate.findViewById(R.id.note);
        return reyclerViewHolder;
    }

    @Override
    public final void onBindViewHolder(final ReyclerViewHolder reyclerViewHolder, final int i) {
        final View view = reyclerViewHolder.view;
        final Note note = this.notes[i];
        // Positions 0, 2, 4, … get a 0x20-alpha black overlay to stripe the list.
        if (i % 2 == 0) {
            view.setBackgroundColor(Color.parseColor("#20000000"));
        }
        if (note != null) {
            if (note.name != null) {
                // A colon is appended so the name reads as a label in front of the note text.
                reyclerViewHolder.consumer.setText(note.name + ":");
            } else {
                reyclerViewHolder.consumer.setText(R.string.consumer_unkown);
            }
            reyclerViewHolder.note.setText(note.note);
            // The value is stored on the holder rather than captured, so the listener always uses
            // the note most recently bound to that holder.
            reyclerViewHolder.date = note.ts;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A zero or negative ts means no date, so the tap does nothing.
                    if (reyclerViewHolder.date > 0.0d) {
                        // Builds "<formatted date> <name>: <note>"; name is used as-is here, so a
                        // missing name appears as the text "null".
                        adapterCallback.onCustomnoteClicked(Bestandsdaten.diveraMiddleDateFormat.format(Double.valueOf(reyclerViewHolder.date)) + " " + note.name + ": " + note.note);
                    }
                }
            });
            return;
        }
        // Only reached for a null entry, so the suffix is always "and at pos"; that row gets no
        // text or click listener.
        String str = "Newsitem == null ".concat(this.notes[i] == null ? "and at pos" : "but not at pos");
        Logger.log("CostumnoteAdapter", 6, str);
    }
}
