/*
 * Shows consumers as checkbox rows in a RecyclerView with a text filter. Each consumer is wrapped
 * once in a CheckedConsumer that holds its checked state. consumerList holds every wrapper and
 * filteredList holds the ones on screen; both lists share the same objects. Checkbox changes write
 * into those shared objects, so getIDs, which reads consumerList, also counts checked consumers
 * that the current filter hides.
 */
package com.norvivan.androidapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.models.Consumer;

import java.util.ArrayList;
import java.util.List;

public class ConsumerAdapter extends RecyclerView.Adapter<ConsumerAdapter.ConsumerViewHolder> implements Filterable {
    final public Filter consumerFilter = new Filter() {
        @Override
        public Filter.FilterResults performFiltering(CharSequence constraint) {
            // Despite its name, copy refers to consumerList itself; filtering always starts from
            // the full set, never from the previous result.
            ArrayList<CheckedConsumer> copy = consumerList;
            List<CheckedConsumer> filteredList = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(copy);
            } else {
                // Matching is a case-insensitive substring test on the full name after trimming.
                // For example, " Mül" becomes "mül" and matches "Anna Müller". An empty or null
                // constraint restores every consumer.
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (CheckedConsumer consumer : copy) {
                    if (consumer.consumer.getConsumerFullName().toLowerCase().contains(filterPattern)) {
                        filteredList.add(consumer);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the displayed list in place with the filter result and redraws all rows;
            // consumerList is left untouched.
            filteredList.clear();
            filteredList.addAll((List<CheckedConsumer>) results.values);
            notifyDataSetChanged();
        }
    };


    final public ArrayList<CheckedConsumer> filteredList = new ArrayList<>();
    public final ArrayList<CheckedConsumer> consumerList = new ArrayList<>();

    public class ConsumerViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkbox;

        public ConsumerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class CheckedConsumer {
        public final Consumer consumer;
        public boolean checked = false;

        public CheckedConsumer(Consumer consumer, boolean checked) {
            this.checked = checked;
            this.consumer = consumer;
        }
    }

    /**
     * Includes every consumer in allConsumers order and marks it checked when its id appears in
     * checked.
     */
    public ConsumerAdapter(int[] checked, Consumer[] allConsumers) {
        for (Consumer consumer : allConsumers) {
            boolean c = false;
            for (int id : checked) {
                if (id == consumer.id) {
                    c = true;
                    break;
                }
            }
            CheckedConsumer co = new CheckedConsumer(consumer, c);
            filteredList.add(co);
            consumerList.add(co);
        }
    }

    /**
     * Includes only consumers whose id appears in filter. The break adds each consumer at most
     * once even if filter repeats its id, and checked ids outside filter have no effect.
     */
    public ConsumerAdapter(int[] checked, Consumer[] allConsumers, int[] filter) {
        for (Consumer consumer : allConsumers) {
            for (int id : filter) {
                if (id == consumer.id) {
                    boolean c = false;
                    for (int idd : checked) {
                        if (idd == consumer.id) {
                            c = true;
                            break;
                        }
                    }
                    CheckedConsumer co = new CheckedConsumer(consumer, c);
                    filteredList.add(co);
                    consumerList.add(co);
                    break;
                }
            }

        }
    }

    @NonNull
    @Override
    public ConsumerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_consumerselection, parent, false);
        ConsumerViewHolder viewHolder = new ConsumerViewHolder(view);
        viewHolder.checkbox = view.findViewById(R.id.checkbox);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ConsumerViewHolder holder, final int position) {
        CheckedConsumer consumer = filteredList.get(position);
        holder.checkbox.setText(consumer.consumer.getConsumerFullName());
        // The listener is removed before setChecked so that a recycled holder's old listener does
        // not write the new value into the consumer it showed before.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(consumer.checked);
        holder.checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> consumer.checked = isChecked);

    }

    @Override
    public int getItemCount() {
        return this.filteredList.size();
    }

    @Override
    public Filter getFilter() {
        return consumerFilter;
    }

    /**
     * Collects checked ids in consumerList order, including rows hidden by the filter; with
     * nothing checked it returns an empty array.
     */
    public int[] getIDs() {
        ArrayList<Integer> ints = new ArrayList<>();
        for (CheckedConsumer consumer : consumerList) {
            if (consumer.checked)
                ints.add(consumer.consumer.id);
        }
        Integer[] IntegerArray = ints.toArray(new Integer[0]);
        int[] arr = new int[ints.size()];
        for (int i = 0; i < ints.size(); ++i) arr[i] = IntegerArray[i];
        return arr;
    }
}
