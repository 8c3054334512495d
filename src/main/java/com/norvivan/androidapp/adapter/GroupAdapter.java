/*
 * Lists groups as checkboxes in a RecyclerView, lets the user narrow them by name and reports
 * which group ids end up checked. Both constructors wrap each shown group in a CheckedGroup and
 * put the same object in consumerList (all entries) and filteredList (the entries displayed).
 * Because the object is shared, a tick made in a filtered view changes the entry that getIDs later
 * reads. The Filter rebuilds filteredList from consumerList and refreshes the list.
 */
package com.norvivan.androidapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.models.Cluster;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ConsumerViewHolder> implements Filterable {

    public final ArrayList<CheckedGroup> consumerList;
    public final ArrayList<CheckedGroup> filteredList = new ArrayList<>();

    public class ConsumerViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkbox;

        public ConsumerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps only groups whose id occurs in groupIDs, in groupArray order, and checks those whose
     * id occurs in consumers. Example: groups 1, 2, 3 with groupIDs {3, 1} and consumers {1} give
     * entries 1 (checked) and 3 (unchecked).
     */
    public GroupAdapter(final int[] consumers, final Cluster.Group[] groupArray, final int[] groupIDs) {
        consumerList = new ArrayList<>();
        for (final Cluster.Group group : groupArray) {
            for (final int groupID : groupIDs) {
                if (groupID == group.id) {
                    boolean checked = false;
                    for (int anInt : consumers) {
                        if (anInt == group.id) {
                            checked = true;
                            break;
                        }
                    }
                    CheckedGroup consumer = new CheckedGroup(group, checked);
                    filteredList.add(consumer);
                    consumerList.add(consumer);

                    // Stops after the first match, so a repeated id in groupIDs adds the group
                    // only once.
                    break;
                }
            }
        }
    }

    /**
     * Keeps every group in groupArray and checks it when its id occurs in statustextGroupIDs.
     */
    public GroupAdapter(final int[] statustextGroupIDs, final Cluster.Group[] groupArray) {
        consumerList = new ArrayList<>();
        for (final Cluster.Group group : groupArray) {
            boolean checked = false;
            for (int anInt : statustextGroupIDs) {
                if (anInt == group.id) {
                    checked = true;
                    break;
                }
            }
            CheckedGroup consumer = new CheckedGroup(group, checked);
            filteredList.add(consumer);
            consumerList.add(consumer);
        }
    }

    @Override
    public ConsumerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_consumerselection, parent, false);
        ConsumerViewHolder mViewHolder = new ConsumerViewHolder(v);
        mViewHolder.checkbox = v.findViewById(R.id.checkbox);
        return mViewHolder;
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @Override
    public void onBindViewHolder(ConsumerViewHolder holder, int i) {
        CheckedGroup consumer = filteredList.get(i);
        CheckBox box = (((ConsumerViewHolder) holder).checkbox);
        box.setText(consumer.group.name);
        // The listener is cleared before setChecked because a recycled box still carries the
        // previous item's listener, which would otherwise copy this item's state into that item.
        box.setOnCheckedChangeListener(null);
        box.setChecked(consumer.checked);
        box.setOnCheckedChangeListener((compoundButton, checked) -> consumer.checked = checked);
    }

    /**
     * Reads consumerList, not filteredList, so checked groups hidden by the current filter are
     * still returned, in list order.
     */
    public int[] getIDs() {
        final ArrayList<Integer> ids = new ArrayList<>();
        for (final CheckedGroup anObject : consumerList) {
            if (anObject.checked) ids.add(anObject.group.id);
        }
        Integer[] arr = ids.toArray(new Integer[0]);

        int[] result = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[i] = arr[i];
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        return consumerFilter;
    }

    public final Filter consumerFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            List<CheckedGroup> list = GroupAdapter.this.consumerList;
            final ArrayList<CheckedGroup> suggestions = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                suggestions.addAll(list);
            } else {
                final String filterPattern = constraint.toString().toLowerCase().trim();
                for (final CheckedGroup object : list) {
                    if (object.group.name.toLowerCase().contains(filterPattern)) {
                        suggestions.add(object);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = suggestions;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // Runs on the UI thread; filteredList is final, so it is emptied and refilled in place
            // before the whole list is redrawn.
            final ArrayList<CheckedGroup> filteredList = GroupAdapter.this.filteredList;
            filteredList.clear();
            filteredList.addAll((List<CheckedGroup>) results.values);
            notifyDataSetChanged();
        }

    };

    public class CheckedGroup {
        public final Cluster.Group group;
        public boolean    checked;

        public CheckedGroup(Cluster.Group group, boolean checked) {
            this.checked = checked;
            this.group = group;
        }
    }
}
