/*
 * Confirm handler for a Material date picker. It turns the selected epoch-millisecond value into
 * year, month and day and passes them to the fragment's onDateSet.
 */
package com.norvivan.androidapp.activity.messages;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.util.Calendar;

public final class EventDetailEditFragmentLambda29 implements MaterialPickerOnPositiveButtonClickListener {
    public final int classId;
    public final EventDetailEditFragment fragment;

    @Override // com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
    public final void onPositiveButtonClick(Object obj) {
        // The picker selection arrives as an Object and is cast to Long, the type a single-date
        // picker yields. The cast would fail for any other selection type.
        Long l = (Long) obj;
        switch (this.classId) {
            case 0:
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(l.longValue());
                // The fields are read in the device's default time zone. Calendar month index 2 is
                // zero-based, so January arrives as 0. Both branches are identical.
                this.fragment.onDateSet(calendar.get(1), calendar.get(2), calendar.get(5));
                return;
            default:
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(l.longValue());
                this.fragment.onDateSet(calendar2.get(1), calendar2.get(2), calendar2.get(5));
                return;
        }
    }

    public EventDetailEditFragmentLambda29(EventDetailEditFragment eventDetailEditFragment, int i) {
        this.classId = i;
        this.fragment = eventDetailEditFragment;
    }
}
