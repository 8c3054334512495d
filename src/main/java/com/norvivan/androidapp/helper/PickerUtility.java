/*
 * Creates and at once shows a Material date picker or 24-hour time picker under a fixed fragment
 * tag, and returns it so the caller can attach its listeners.
 */
package com.norvivan.androidapp.helper;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.util.Calendar;

/** Material date and time pickers, shown at once; callers add their positive-button listener. */
public final class PickerUtility {
    private PickerUtility() {
    }

    /**
     * selection is epoch milliseconds, which MaterialDatePicker reads in UTC.
     */
    public static MaterialDatePicker<Long> showDatePicker(FragmentManager fm, long selection) {
        return showDatePicker(fm, selection, null);
    }

    public static MaterialDatePicker<Long> showDatePicker(FragmentManager fm, long selection, CalendarConstraints constraints) {
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker().setSelection(selection);
        // With null constraints the picker keeps its default selectable range.
        if (constraints != null) builder.setCalendarConstraints(constraints);
        MaterialDatePicker<Long> picker = builder.build();
        picker.show(fm, "DATE_PICKER");
        return picker;
    }

    public static MaterialTimePicker showTimePicker(FragmentManager fm, Calendar calendar) {
        // Only hour of day and minute are read, so a calendar at 14:05 opens the picker at 14:05.
        MaterialTimePicker picker = new MaterialTimePicker.Builder().setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(calendar.get(Calendar.HOUR_OF_DAY)).setMinute(calendar.get(Calendar.MINUTE)).build();
        picker.show(fm, "TIME_PICKER");
        return picker;
    }
}
