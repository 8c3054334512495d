package com.norvivan.androidapp.helper;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Calendar;

/** A time picker at the given time that hands the chosen minute and hour to setTimeselected's callback. */
public final class TimerPickerUtility {
    public interface TimeSelected {
        void timeSelected(int minute, int hour);
    }

    final MaterialTimePicker picker;

    public TimerPickerUtility(FragmentManager fm, long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        picker = PickerUtility.showTimePicker(fm, calendar);
    }

    public void setTimeselected(TimeSelected callback) {
        picker.addOnPositiveButtonClickListener(v -> callback.timeSelected(picker.getMinute(), picker.getHour()));
    }
}
