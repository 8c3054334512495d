/*
 * Shows one week of calendar entries in an expandable list and lets the user step back or forward
 * a week at a time. The shared Calendar cal holds the displayed week: the arrow buttons shift it
 * in place and call fill, which looks the week up by its tag in the central calendar object. If
 * the week is found, fill builds a CalendarAdapter; if not, it asks Bestandsdaten to fetch the
 * week. An "ACTION_NEW_DATA" broadcast then reaches RefreshReceiver, which may move cal to a given
 * day and calls fill again. The receiver is registered in onResume and unregistered in onDestroy.
 */
package com.norvivan.androidapp.activity.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.CalendarAdapter;
import com.norvivan.androidapp.elements.MessageFab;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Calendarobject;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PlannerWeekFragment extends Fragment implements CalendarAdapter.AdapterCallback {
    private final String LOGGER_TAG = "PlannerWeekF";
    public ImageButton leftIB;
    public TextView header;
    public Bestandsdaten bestandsdaten;
    public Calendarobject calendarobject;
    public ExpandableListView expandableListView;
    public ProgressBar progressBar;
    /**
     * Week tag of the displayed week; fill uses it as the key into calendarEntrys.
     */
    public String currentWeek;
    /**
     * Kalender (mit der aktuellen Woche)
     */
    public Calendar cal;
    /**
     * Copy of cal taken when a fetch for a missing week is requested; fill sets it back to null
     * once the week is present.
     */
    public Calendar loadingCal;

    @Nullable
    @Override
    public final View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        if (getActivity() != null) {
            bestandsdaten = Bestandsdaten.getInstance(getActivity(), false);
        } else {
            Logger.log(LOGGER_TAG, Log.ERROR, "getActivity null");
            bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        }

        Logger.log(LOGGER_TAG, Log.DEBUG, "CreateView");

        View rootView = inflater.inflate(R.layout.fragment_planerweek, container, false);
        expandableListView = rootView.findViewById(R.id.expandablelistview);
        leftIB = rootView.findViewById(R.id.leftIB);
        cal = Calendar.getInstance();

        header = rootView.findViewById(R.id.weekheader);
        // The header first shows the raw tag of today's week; fill then replaces it with the
        // formatted header string.
        currentWeek = Calendarobject.weekTag(Calendar.getInstance());
        header.setText(currentWeek);

        leftIB.setOnClickListener(v -> {
            if (cal == null) cal = Calendar.getInstance();
            // cal is changed in place, so fill and the edit dialog see the new week without any
            // reassignment.
            cal.add(GregorianCalendar.WEEK_OF_YEAR, -1);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            fill();
        });

        MessageFab messageFab = rootView.findViewById(R.id.messageFab);
        messageFab.setImageResource(R.drawable.ic_note_add_white_24dp);
        messageFab.setOnClickListener(v -> {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Any earlier dialog under the same tag is removed in the same transaction, so at most
            // one edit dialog is shown.
            Fragment prev = getFragmentManager().findFragmentByTag("EDIT_TAG");
            if (prev != null) {
                ft.remove(prev);
                ft.addToBackStack(null);
            }
            // The dialog gets the currently displayed week and the active UCR.
            PlannerEditFragment.newInstance(cal, Bestandsdaten.getInstance(getContext(), false).activeUCR)
                    .show(ft, "EDIT_TAG");
        });

        ImageButton rightIB = rootView.findViewById(R.id.rightIB);
        rightIB.setOnClickListener(v -> {
            if (cal == null) cal = Calendar.getInstance();
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            cal.add(GregorianCalendar.WEEK_OF_YEAR, 1);
            fill();

        });

        // The click listeners read progressBar when clicked, not when created, so assigning it
        // after they are attached still works; they null-check it all the same.
        progressBar = rootView.findViewById(R.id.progressBar3);

        // Initial load of the current week; a missing Bestandsdaten is reported to Sentry instead.
        if (bestandsdaten != null) {
            fill();
        } else {
            Sentry.captureException(new Exception("Bestandsdaten or centralEventobject null"));
        }

        ((MainActivity) getActivity()).mContainer = container;
        return rootView;
    }


    /**
     * Either renders the week in cal from cached data or starts a fetch for it. Example: when
     * stepping to a week whose tag is not in calendarEntrys, fill shows the progress bar, stores a
     * copy of cal in loadingCal and calls fetchCalendarData. A later calendar broadcast calls fill
     * again, and this time the first branch builds the adapter and hides the progress bar.
     */
    public final void fill() {
        // The field may be unset when fill runs from the receiver, so it is looked up again from
        // the fragment's view.
        if(expandableListView == null)
        {
            View v = getView();
            if(v != null) {
                expandableListView = v.findViewById(R.id.expandablelistview);
                if(expandableListView == null)
                {
                    Logger.log(LOGGER_TAG, Log.ERROR, "Fill: Expandable Listview still null!");
                    return;
                }
            }
        }
        currentWeek = Calendarobject.weekTag(cal);
        Logger.log(LOGGER_TAG, Log.DEBUG, "fill with " + currentWeek);

        header.setText(getString(R.string.planer_fragment_header, currentWeek));

        /*
         * Initiate Adapter
         */
        calendarobject = bestandsdaten.getCentralCalendarobject(bestandsdaten.activeUCR);
        // The week must be a key of the map before get(currentWeek) is used.
        if (calendarobject != null && calendarobject.calendarEntrys != null && calendarobject.calendarEntrys.containsKey(currentWeek)) {
            // Clearing it marks that no fetch is pending for the shown week.
            loadingCal = null;
            Calendarobject.CalendarEntry[] currentEntrys;
            if (calendarobject.calendarEntrys != null) {
                // The cast requires the map to hold ArrayList values.
                ArrayList<Calendarobject.CalendarEntry> list = (ArrayList<Calendarobject.CalendarEntry>) calendarobject.calendarEntrys.get(currentWeek);
                currentEntrys = list.toArray(new Calendarobject.CalendarEntry[list.size()]);
            } else {
                currentEntrys = new Calendarobject.CalendarEntry[0];
            }
            if (currentEntrys != null) {
                try {
                    // Fragment.getContext returns null once the fragment is detached, so both
                    // checks keep the adapter from being built after the fragment has left its
                    // activity.
                    if (isAdded()) {
                        ExpandableListView elv = expandableListView;
                        Context context = getContext();
                        if (context != null) {
                            CalendarAdapter adapter = new CalendarAdapter(context, currentEntrys, this, cal);
                            elv.setAdapter(adapter);
                            // expand every weekday that has entries
                            for (int group = 0; group < 7; group++) {
                                if (adapter.getChildrenCount(group) > 0) {
                                    elv.expandGroup(group);
                                }
                            }
                        } else {
                            Logger.log(LOGGER_TAG, Log.ERROR, "EF updateView: context null!");
                        }
                    } else {
                        Logger.log(LOGGER_TAG, Log.DEBUG, "fill: notAdded!");
                    }

                } catch (Exception e) {
                    // Failures while building or expanding the list are reported rather than
                    // thrown; the progress bar below is still hidden.
                    Sentry.captureException(e);
                }
            } else {
                Logger.log(LOGGER_TAG, Log.ERROR, "Current CalendarEvents empty!");
            }
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

        } else {
            if (calendarobject == null) {
                Logger.log(LOGGER_TAG, Log.DEBUG, "calendarobject null");
            } else {
                Logger.log(LOGGER_TAG, Log.DEBUG, currentWeek + " not in calendarobject");
            }
            // Each time this branch is taken, a copy of the requested week is stored and a fetch
            // is started.
            if (loadingCal == null || loadingCal != cal) {
                if (progressBar != null) {
                    Logger.log(LOGGER_TAG, Log.DEBUG, "Fill Else: " + (loadingCal == null ? " loadcalendar object null " : currentWeek));
                    progressBar.setVisibility(View.VISIBLE);
                }
                loadingCal = Calendar.getInstance();
                // The time is copied rather than the reference, so later week steps on cal do not
                // change loadingCal.
                loadingCal.setTime(cal.getTime());
                Logger.log(LOGGER_TAG, Log.DEBUG, "fetching " + cal.get(GregorianCalendar.WEEK_OF_YEAR) + "/" + cal.get(GregorianCalendar.MONTH));
                // No data is returned here; the list is refreshed when RefreshReceiver gets a
                // successful calendar broadcast and calls fill.
                bestandsdaten.fetchCalendarData(cal.getTime(), bestandsdaten.activeUCR);
            } else {
                Logger.log(LOGGER_TAG, Log.DEBUG, "Fill Else "
                        + (cal == null ? "cal null " : (loadingCal != cal ? "cal different" : "cal same " + cal.get(GregorianCalendar.WEEK_OF_YEAR) + "/" + cal.get(GregorianCalendar.MONTH))));
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onResume never registered it; that case is only logged.
        super.onDestroy();
        try {
            if(getContext() != null) {
                getContext().unregisterReceiver(refreshReceiver);
            }
        } catch (IllegalArgumentException iae) {
            Logger.log(LOGGER_TAG, Log.DEBUG, " onStop IAEx: " + iae);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NEW_DATA");

        if(getContext() != null) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            ContextCompat.registerReceiver(getContext(),
                    refreshReceiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * One instance per fragment, so the object unregistered in onDestroy is the one registered in
     * onResume.
     */
    public final RefreshReceiver refreshReceiver = new RefreshReceiver();

    public class RefreshReceiver extends BroadcastReceiver {
        public RefreshReceiver() {
            Logger.log(LOGGER_TAG, Log.DEBUG, "RefreshReceiver created");
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Acts only when both "success" and "calendar" are true; any other broadcast is
            // ignored.
            if(intent.getBooleanExtra("success", false))
            {
                if(intent.getBooleanExtra("calendar", false))
                {
                    if(intent.getBooleanExtra("new_calendar", false))
                    {
                        Logger.log(LOGGER_TAG, Log.DEBUG, "new cal, refreshing object");
                        calendarobject = bestandsdaten.getCentralCalendarobject(bestandsdaten.activeUCR);
                    }
                    // The extra is in seconds and is scaled to millis, e.g. 86400 becomes
                    // 86,400,000 ms; a missing or zero value leaves the displayed week unchanged.
                    long newTime = intent.getLongExtra("calendar_day", 0);
                    if(newTime > 0) {
                        Logger.log(LOGGER_TAG, Log.DEBUG, "Newday: " + newTime);
                        cal.setTimeInMillis(newTime * 1000);
                    }
                    Logger.log(LOGGER_TAG, Log.DEBUG, "onReceive calendar true, refreshing Data!");
                    fill();
                }
            }
        }
    }
}
