/*
 * Receives the date picked in a MaterialDatePicker, given as milliseconds in a Long, and applies
 * it. classId 0 to 2 pass year, month and day to PlannerEditFragment.onDateSet; the caller has
 * already set datesetting to say which date that is. Any other value updates the static calendar
 * of StatusDetailDialogFragment, after checking that the result is not in the past.
 */
package com.norvivan.androidapp.activity.status;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class PlannerEditFragmentLambda15 implements MaterialPickerOnPositiveButtonClickListener {
    public final int classId;
    public final DialogFragment fragment;

    public PlannerEditFragmentLambda15(DialogFragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override // com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
    public final void onPositiveButtonClick(Object obj) {
        switch (this.classId) {
            case 0:
                PlannerEditFragment plannerEditFragment = (PlannerEditFragment) this.fragment;
                Long l = (Long) obj;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(l.longValue());
                // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH is
                // zero-based, so March arrives as 2.
                plannerEditFragment.onDateSet(calendar.get(1), calendar.get(2), calendar.get(5));
                return;
            case 1:
                PlannerEditFragment plannerEditFragment2 = (PlannerEditFragment) this.fragment;
                Long l2 = (Long) obj;
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(l2.longValue());
                plannerEditFragment2.onDateSet(calendar2.get(1), calendar2.get(2), calendar2.get(5));
                return;
            case 2:
                PlannerEditFragment plannerEditFragment3 = (PlannerEditFragment) this.fragment;
                Long l3 = (Long) obj;
                Calendar calendar3 = Calendar.getInstance();
                calendar3.setTimeInMillis(l3.longValue());
                plannerEditFragment3.onDateSet(calendar3.get(1), calendar3.get(2), calendar3.get(5));
                return;
            default:
                StatusDetailDialogFragment statusDetailDialogFragment = (StatusDetailDialogFragment) this.fragment;
                Long l4 = (Long) obj;
                Calendar calendar4 = Calendar.getInstance();
                calendar4.setTimeInMillis(l4.longValue());
                // Combines the picked day with HOUR_OF_DAY (11) and MINUTE (12) of the stored
                // calendar, then adds one hour, since field 10 is HOUR.
                GregorianCalendar gregorianCalendar = new GregorianCalendar(calendar4.get(1), calendar4.get(2), calendar4.get(5), StatusDetailDialogFragment.calendar.get(11), StatusDetailDialogFragment.calendar.get(12));
                gregorianCalendar.add(10, 1);
                // Example: at 14:30 today with a stored time of 13:00, picking today gives 14:00
                // after the added hour. That is before now, so it is rejected with a snackbar. A
                // stored time of 14:00 gives 15:00 and is accepted, and the accepted value keeps
                // the added hour.
                if (gregorianCalendar.before(new GregorianCalendar())) {
                    Logger.log("statusdetaildialog", 3, "Date is before now!");
                    View view = statusDetailDialogFragment.inflated_view;
                    if (view != null) {
                        int i = R.string.hint_date_past;
                        Snackbar make = Snackbar.make(view, view.getResources().getText(i), 0);
                        make.setAction("Action", null);
                        make.show();
                        return;
                    }
                    // Without an inflated view there is nothing to anchor the snackbar to. Only a
                    // log line is written, and the stored date stays unchanged.
                    Logger.log("rootview");
                    return;
                }
                // Replaces the shared static calendar, then refreshes the button caption so it
                // shows the new value.
                StatusDetailDialogFragment.calendar = gregorianCalendar;
                statusDetailDialogFragment.setButtontext();
                return;
        }
    }
}
