/*
 * Confirm-button handler for a MaterialTimePicker. It reads the chosen hour and minute from the
 * picker it was built with and hands them to the fragment's onTimeSet. The handler must be created
 * for the same picker it listens to, or it would read another dialog's values.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;

import com.google.android.material.timepicker.MaterialTimePicker;

public final class EventDetailEditFragmentLambda25 implements View.OnClickListener {
    public final int classId;
    public final EventDetailEditFragment fragment;
    public final MaterialTimePicker picker;

    public EventDetailEditFragmentLambda25(EventDetailEditFragment eventDetailEditFragment, MaterialTimePicker materialTimePicker, int i) {
        this.classId = i;
        this.fragment = eventDetailEditFragment;
        this.picker = materialTimePicker;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.classId;
        EventDetailEditFragment eventDetailEditFragment = this.fragment;
        MaterialTimePicker materialTimePicker = this.picker;
        // All five branches make the same call, so classId does not change behaviour. Which time
        // is changed depends only on the fragment's datesetting, set when the picker was opened.
        switch (i) {
            case 0:
                eventDetailEditFragment.onTimeSet(materialTimePicker.getHour(), materialTimePicker.getMinute());
                return;
            case 1:
                eventDetailEditFragment.onTimeSet(materialTimePicker.getHour(), materialTimePicker.getMinute());
                return;
            case 2:
                eventDetailEditFragment.onTimeSet(materialTimePicker.getHour(), materialTimePicker.getMinute());
                return;
            case 3:
                eventDetailEditFragment.onTimeSet(materialTimePicker.getHour(), materialTimePicker.getMinute());
                return;
            default:
                eventDetailEditFragment.onTimeSet(materialTimePicker.getHour(), materialTimePicker.getMinute());
                return;
        }
    }
}
