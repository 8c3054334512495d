/*
 * Builds an expandable list for one week with seven groups, Monday first, each holding the
 * calendar entries that begin on that weekday. The constructor sorts the entries into per-day
 * lists and gives every day a date, taken from its first entry or else from the week of the given
 * calendar. Group rows show the formatted day, bold when it has entries, with an add control that
 * opens a new edit dialog for that date. Child rows show the time span, the title with a priority
 * marker and two status colours, and a click opens the edit dialog for that entry. Both dialogs
 * are shown through the week fragment's fragment manager under the same tag.
 */
package com.norvivan.androidapp.adapter;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.status.PlannerEditFragment;
import com.norvivan.androidapp.activity.status.PlannerWeekFragment;
import com.norvivan.androidapp.elements.StatusBox;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Calendarobject;

import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;

public class CalendarAdapter extends BaseExpandableListAdapter {

	public final Context context;
	/**
	 * One Calendar per weekday slot; once the constructor ends, no slot is null.
	 */
	public final Calendar days[];
	/**
	 * A slot stays null for a day with no entries, so readers must handle null, as
	 * getChildrenCount does.
	 */
	public final ArrayList data[];
	public final PlannerWeekFragment adapterCallback;
	/**
	 * Fallback label, used only when the context has no resources; otherwise it is replaced by the
	 * string resource.
	 */
	public String prio = "(Prio!)";

	public interface AdapterCallback {
	}

	/**
	 * list must not be null, since its length is logged before the loop. cal only supplies the
	 * week for days that get no entry.
	 */
	public CalendarAdapter(final Context context, final Calendarobject.CalendarEntry[] list,
	                       final PlannerWeekFragment adapterCallback, final Calendar cal) {
		super();
		this.context = context;
		days = new Calendar[7];
		data = new ArrayList[7];
		final Resources res = context.getResources();
		if (res!=null)
			prio=res.getString(R.string.planer_prio);
		Logger.log("CalendarAdapter", Log.DEBUG, "new CalAdapter with "+list.length);
		for (final Calendarobject.CalendarEntry eventitem: list) {
			// An exception for one entry is logged and the loop moves on, so one bad entry does
			// not drop the rest.
			try{
				if (eventitem != null) {
					final Calendar eventcal;
					eventcal = Calendar.getInstance();
					eventcal.setTimeInMillis(eventitem.beginn);
					// index 0 is Monday, 6 is Sunday
					int day;
					switch (eventcal.get(Calendar.DAY_OF_WEEK)) {
						case Calendar.SUNDAY:
							day = 6;
							break;
						case Calendar.MONDAY:
							day = 0;
							break;
						case Calendar.TUESDAY:
							day = 1;
							break;
						case Calendar.WEDNESDAY:
							day = 2;
							break;
						case Calendar.THURSDAY:
							day = 3;
							break;
						case Calendar.FRIDAY:
							day = 4;
							break;
						case Calendar.SATURDAY:
							day = 5;
							break;
						default:
							// DAY_OF_WEEK always yields one of the seven constants above, so this
							// branch is not reached.
							day = -1;
					}
					if (data[day]==null) {
						Logger.log("CalendarAdapter", Log.DEBUG, "new day " + day);
						data[day] = new ArrayList();
						// Only the first entry of a day sets its date, keeping that entry's start
						// time. For example, a Tuesday entry at 14:30 makes days[1] Tuesday 14:30.
						if (days[day] == null) {
							days[day] = eventcal;
						}
					}
					data[day].add(eventitem);
				}
				else {
					Logger.log("CalendarAdapter", Log.ERROR, "eventitem null in foreach");
				}

			} catch (final Exception e) {
				Logger.log("CalendarAdapter", Log.ERROR, "for error: " + e);
			}
		}
		// days without entries get the matching weekday of the given week
		for (int i = 0; i < days.length; i++) {
			if (days[i] == null) {
			    final Calendar d;
				d=Calendar.getInstance();
				// Copies cal's time into a new instance so that setting the weekday below leaves
				// cal unchanged.
				d.setTime(cal.getTime());
				int dof=-1;
                switch (i) {
                    case 0:
                        dof = Calendar.MONDAY;
                        break;
                    case 1:
                        dof = Calendar.TUESDAY;
                        break;
                    case 2:
                        dof = Calendar.WEDNESDAY;
                        break;
                    case 3:
                        dof = Calendar.THURSDAY;
                        break;
                    case 4:
                        dof = Calendar.FRIDAY;
                        break;
                    case 5:
                        dof = Calendar.SATURDAY;
                        break;
                    case 6:
                        dof = Calendar.SUNDAY;
                        break;
                }
                // Moves to that weekday within the week holding cal, as the Calendar's first day
                // of week defines it. For example, with weeks starting Monday and cal on a
                // Wednesday the 10th, i = 6 gives Sunday the 14th.
                d.set(Calendar.DAY_OF_WEEK, dof);
				days[i] = d;
			}
		}

		this.adapterCallback = adapterCallback;
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosititon) {
		// Only valid for positions below getChildrenCount, because an empty day has a null list.
		return this.data[groupPosition].get(childPosititon);
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// Position within the day, so ids repeat across groups; this is why hasStableIds returns
		// false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
                             View convertView, final ViewGroup parent) {

		// Recycled rows keep their old listener, which is replaced below on every bind so a click
		// always targets the entry shown.
		if (convertView == null) {
			final LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.item_calplaner, null);
		}

		final TextView date = (TextView) convertView.findViewById(R.id.date);
		final TextView type = (TextView) convertView.findViewById(R.id.type);
        final StatusBox duringST = (StatusBox) convertView.findViewById(R.id.statusDuring);
        final StatusBox afterST = (StatusBox) convertView.findViewById(R.id.statusAfter);

        final Calendarobject.CalendarEntry child = (Calendarobject.CalendarEntry) getChild(groupPosition, childPosition);
        if (child != null) {
			if (child.fullday) {
                date.setText(R.string.planer_fullday);
            } else {
                final Format df = Bestandsdaten.diveraHourDateFormat;
                // beginn and end are epoch milliseconds, printed with the shared hour format as
                // "start - end".
                date.setText(df.format(child.beginn) + " - " + df.format(child.end));
            }
			final String name = child.title;

            if (child.prio) {
                type.setText(name + " " + this.prio);
            } else {
                type.setText(name);
            }
            duringST.setBackgroundColor(child.duringStatus.colorHex);
            afterST.setBackgroundColor(child.afterStatus.colorHex);
            convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final int id = child.id;
					// Only entries with a positive id open the editor; a click on any other entry
					// does nothing.
					if (id>0) {
						final PlannerWeekFragment callback = CalendarAdapter.this.adapterCallback;
						Logger.log("PlannerWeekF", Log.DEBUG, "AF callback " + id);
						final int ucr = callback.bestandsdaten.activeUCR;
						final FragmentTransaction ft = callback.getFragmentManager().beginTransaction();
						// Removes any dialog already under this tag so only one edit dialog
						// exists. The back stack entry lets Back undo the transaction.
						final Fragment prev = callback.getFragmentManager().findFragmentByTag("EDIT_TAG");
						if (prev != null) {
							ft.remove(prev);
						}
						ft.addToBackStack(null);
						Logger.log("PlannerEditFragment", Log.DEBUG, "newInstance: ");
						final PlannerEditFragment editFragment = new PlannerEditFragment();
						final Bundle args = new Bundle();
						// The dialog gets the entry id and the active UCR as arguments, not the
						// entry object.
						args.putInt("plannerEventId", id);
						args.putInt("ucr", ucr);
						editFragment.setArguments(args);
						editFragment.show(ft, "EDIT_TAG");
                    }
				}
			});
		} else {
			Logger.log("CalendarAdapter", Log.ERROR, "Eventitem == null ");
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
	    final ArrayList d=this.data[groupPosition];
	    if (d==null) {
	        return 0;
        } else {
	        return d.size();
        }
	}

	@Override
	public Object getGroup(final int groupPosition) {
		return this.days[groupPosition];
	}

	@Override
	public int getGroupCount() {
		// Always seven groups, one per weekday, even when the week has no entries.
		return 7;
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
			final ViewGroup parent) {
	    final Calendar date=days[groupPosition];
        if (convertView == null) {
			final LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.planer_day, null);
		}
		final TextView group_day = (TextView) convertView.findViewById(R.id.lblListHeader);
		// Bold marks days that have entries, and normal resets recycled headers that were bold.
		if (getChildrenCount(groupPosition) > 0)
			group_day.setTypeface(null, Typeface.BOLD);
		else
			group_day.setTypeface(null, Typeface.NORMAL);
		// days never holds null after the constructor, so getTime is safe to call for every group.
		group_day.setText(Bestandsdaten.diveraDayFormat.format(date.getTime()));
        final TextView addPlaner = (TextView) convertView.findViewById(R.id.addPlaner);
        addPlaner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final PlannerWeekFragment callback = CalendarAdapter.this.adapterCallback;
                final FragmentTransaction ft = callback.getFragmentManager().beginTransaction();
                final Fragment prev = callback.getFragmentManager().findFragmentByTag("EDIT_TAG");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                final int ucr = callback.bestandsdaten.activeUCR;
                // date is the Calendar captured for this group, so the new entry is preset to that
                // day.
                PlannerEditFragment.newInstance(date, ucr).show(ft, "EDIT_TAG");
            }
        });
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they cannot be stable across data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(final int arg0, final int arg1) {
		// Every entry row can be selected, including those whose click does nothing.
		return true;
	}
}
