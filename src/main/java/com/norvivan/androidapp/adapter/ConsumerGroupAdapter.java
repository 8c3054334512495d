/*
 * Feeds an expandable list with one or three groups of consumers, each headed by its title with
 * the member count appended. The constructor fills the parallel lists titles and groups in display
 * order, so index i of one always belongs to index i of the other, and every adapter callback
 * reads both by that shared position. Without read access only the addressed group is built.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.models.Consumer;

import java.util.ArrayList;

/**
 * Who an item reached: the addressed members, those who read it (with read access) and members of other units
 * who read it, one group each.
 */
public class ConsumerGroupAdapter extends BaseExpandableListAdapter {
    final Context context;
    final ArrayList<String> titles = new ArrayList<>();
    final ArrayList<Consumer[]> groups = new ArrayList<>();

    public ConsumerGroupAdapter(Context context, Consumer[] addressed, Consumer[] read, Consumer[] foreigners, boolean hasReadAccess) {
        this.context = context;
        add(R.string.addressed_users_title, addressed);
        // Without read access, read and foreigners are ignored and getGroupCount returns 1.
        if (hasReadAccess) {
            add(R.string.consumer_group_read, read);
            add(R.string.consumer_group_foreign, foreigners);
        }
    }

    /**
     * A null array becomes an empty group, so the title ends in " (0)" and getChildrenCount
     * returns 0 instead of failing; with three consumers the title ends in " (3)".
     */
    void add(int title, Consumer[] consumers) {
        if (consumers == null) consumers = new Consumer[0];
        titles.add(context.getString(title) + " (" + consumers.length + ")");
        groups.add(consumers);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return titles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition)[childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id comes from the consumer rather than its position, which the true of hasStableIds
        // relies on; a consumer listed in two groups gets the same id in both.
        return groups.get(groupPosition)[childPosition].id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled header view is reused; a new one is inflated only when none is offered.
        if (convertView == null) convertView = LayoutInflater.from(context).inflate(R.layout.header_detaildialog, parent, false);
        ((TextView) convertView.findViewById(R.id.lblListHeader)).setText(titles.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = LayoutInflater.from(context).inflate(R.layout.item_detaildialog, parent, false);
        // The root of the inflated item layout is cast straight to TextView; when stdformatName is
        // null the name falls back to first and last name joined by a space.
        Consumer consumer = groups.get(groupPosition)[childPosition];
        ((TextView) convertView).setText(consumer.stdformatName != null ? consumer.stdformatName : consumer.firstname + " " + consumer.lastname);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Consumers are shown only, so no row can be selected.
        return false;
    }
}
