/*
 * Turns an array of events into a two-level expandable list: one group per month label and,
 * beneath it, that month's events. The constructor walks the array once, building months (labels
 * in order of first appearance) and data (label to event list). Every group and child lookup goes
 * through months to find the key and then through data to find the list, so the two must stay in
 * step. Child rows show a date range, title, participation icon and unread styling, and a click
 * swaps in the event's detail fragment through the EventFragment passed in.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.messages.EventDetailFragment;
import com.norvivan.androidapp.activity.messages.EventFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Eventitem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EventAdapter extends BaseExpandableListAdapter {

    public static final String               TAG       = "EventAdapter";
    /**
     * Shared static formatter for group labels: the full month name and four-digit year in the
     * default locale. Labels are the keys of data.
     */
    public static final SimpleDateFormat     dateMonth = new SimpleDateFormat("MMMM yyyy");
    public final EventFragment           adapterCallback;
    public final Context                    context;
    public final ArrayList               months;
    public final HashMap               data;
    
    public EventAdapter(Context context, Eventitem[] eventitems, EventFragment adapterCallback) {
        this.context = context;
        this.months = new ArrayList<>();
        this.data = new HashMap<>();
        Date start;
        List events = null;

        // -1 matches no Calendar.MONTH value (0 to 11), so the first non-null item always opens a
        // new group.
        int lastMonth = -1;
        if (eventitems != null) {
            for (final Eventitem item : eventitems) {
                if (item!=null) {
                    start = item.start;
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(start);
                    final int actualMonth = cal.get(Calendar.MONTH);
                    // Grouping follows array order, and a new group starts whenever an item's
                    // month differs from the previous item's. Example: starts in March, March,
                    // April give two groups holding two events and one event.
                    if (actualMonth != lastMonth) {
                        lastMonth = actualMonth;
                        
                        // Stores the list being filled under the previous label before a new list
                        // replaces it; the guard skips this on the first item, when no list exists
                        // yet.
                        if (events != null && months.size()>0) {
                            data.put(months.get(months.size()-1), events);
                        }
                        events = new ArrayList<>();
                        months.add(dateMonth.format(start));
                        
                    }
                    if (events == null) {
                        Logger.log(TAG, Log.ERROR, "eventlist null");
                        events = new ArrayList<>();
                    }
                    events.add(item);

                } else {
                    Logger.log(TAG, Log.ERROR, "eventitem null in foreach");
                }
            }
        } else {
            Logger.log(TAG, Log.ERROR, "eventitems null");
        }

        // The loop stores a list only when the next month begins, so the last month's list is
        // saved here. Without this step, getChildrenCount and getChild would find no list for the
        // final group and throw.
        if (events != null && months.size()>0) {
            data.put(months.get(months.size()-1), events);
        }
        this.adapterCallback = adapterCallback;
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosititon) {
        // Resolves the group's month label, then the list stored under that label.
        return ((List) this.data.get(this.months.get(groupPosition)))
                .get(childPosititon);
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int groupPos, final boolean isLastChild, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            final LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_event, null);
        }

        final TextView mTextViewDate = convertView.findViewById(R.id.date);
        final TextView mTextViewType = convertView.findViewById(R.id.type);
        final ImageView mImageViewParticipation = convertView.findViewById(R.id.imageViewPart);

        final Eventitem eventitem = (Eventitem) this.getChild(groupPosition, groupPos);

        if (eventitem != null) {
            final Date start = eventitem.start;
            final Date end = eventitem.end;
            final boolean fullday = eventitem.fullday;
            final int days = eventitem.days;

            // Full-day events show one day in diveraDayFormat, or start and end days when days >
            // 1. Timed events show the start in diveraDateFormat, then the end in
            // diveraShortDateFormat when days > 1 or in diveraHourDateFormat otherwise.
            if (fullday) {
                if (days > 1) {
                    mTextViewDate.setText(Bestandsdaten.diveraDayFormat.format(start) + " - " + Bestandsdaten.diveraDayFormat.format(end));
                } else {
                    mTextViewDate.setText(Bestandsdaten.diveraDayFormat.format(start));
                }
            } else {
                if (days > 1) {
                    mTextViewDate.setText(Bestandsdaten.diveraDateFormat.format(start) + " - " + Bestandsdaten.diveraShortDateFormat.format(end));
                } else {
                    mTextViewDate.setText(Bestandsdaten.diveraDateFormat.format(start) + " - " + Bestandsdaten.diveraHourDateFormat.format(end));
                }
            }
            mTextViewType.setText(eventitem.title);
            // The listener captures this row's eventitem, so a recycled view gets a fresh listener
            // on each bind and a click opens the event currently shown.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    final int id = eventitem.id;
                    // Ids of zero or below open nothing.
                    if (id > 0) {
                        // open the event details in place of the list
                        final EventFragment callback = EventAdapter.this.adapterCallback;
                        Logger.log("EventFragment", Log.DEBUG, "AF callback " + id);
                        final EventDetailFragment fragment = EventDetailFragment.newInstance(id, callback.bestandsdaten.activeUCR);
                        final FragmentTransaction transaction = callback.getFragmentManager().beginTransaction();
                        // Replaces the content container, and the back-stack entry lets Back
                        // return to the list. The app bar is hidden before the commit, and
                        // commitAllowingStateLoss lets the commit go through even after the
                        // activity's state has been saved.
                        transaction.replace(R.id.contentFragment, fragment, "DETAIL_TAG");
                        transaction.addToBackStack("BACK_STACK");
                        ((MainActivity) callback.getActivity()).showAppbar(false);
                        transaction.commitAllowingStateLoss();
                    }
                }

            });
            // Only when ucrSelfAddressed is set: participation 1 shows a check, 3 shows a cross,
            // and any other value shows a help icon if responseType is non-zero.
            if (eventitem.ucrSelfAddressed) {
                if (eventitem.participation == 1) {
                    mImageViewParticipation.setImageResource(R.drawable.ic_check_white_36dp);
                } else if (eventitem.participation == 3) {
                    mImageViewParticipation.setImageResource(R.drawable.ic_close_white_36dp);
                } else if (eventitem.responseType != 0) mImageViewParticipation.setImageResource(R.drawable.ic_help_white_36dp);
            }
            // Both branches set the style because the row may be recycled from an unread event;
            // without the else branch, a read event could stay bold italic.
            if (eventitem.unread) {
                mTextViewType.setTypeface(mTextViewType.getTypeface(), Typeface.BOLD_ITALIC);
            } else {
                mTextViewType.setTypeface(mTextViewType.getTypeface(), Typeface.NORMAL);
            }
        } else {
            Logger.log(TAG, Log.ERROR, "Eventitem == null ");
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        return ((List) this.data.get(this.months.get(groupPosition))).size();
    }

    @Override
    public Object getGroup(final int position) {
        return this.months.get(position);
    }

    @Override
    public int getGroupCount() {
        return this.months.size();
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        final String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            final LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.event_month, null);
        }

        final TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    public interface AdapterCallback {}
}
