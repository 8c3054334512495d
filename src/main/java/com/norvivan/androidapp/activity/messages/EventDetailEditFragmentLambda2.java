/*
 * One click listener class serving many buttons of the event edit dialog, where classId picks the
 * action. Date and time buttons first store which Datesetting they edit in the fragment, then open
 * a date or time picker seeded from the matching calendar. The picker's confirm callback
 * (EventDetailEditFragmentLambda25 or EventDetailEditFragmentLambda29) passes back only the picked
 * values, so the fragment's datesetting field is what ties a result to start, end, reminder,
 * response-until or publish. Other ids hide the keyboard, close the dialog or add an attachment.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.PickerUtility;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class EventDetailEditFragmentLambda2 implements View.OnClickListener {
    public final int classId;
    public final EventDetailEditFragment fragment;

    public EventDetailEditFragmentLambda2(EventDetailEditFragment eventDetailEditFragment, int i) {
        this.classId = i;
        this.fragment = eventDetailEditFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Calendar calendar;
        int i = this.classId;
        EventDetailEditFragment.Datesetting datesetting = EventDetailEditFragment.Datesetting.REMINDER;
        EventDetailEditFragment eventDetailEditFragment = this.fragment;
        EventDetailEditFragment.Datesetting datesetting2 = EventDetailEditFragment.Datesetting.END;
        EventDetailEditFragment.Datesetting datesetting3 = EventDetailEditFragment.Datesetting.START;
        EventDetailEditFragment.Datesetting datesetting4 = EventDetailEditFragment.Datesetting.RESPONSEUNTIL;
        EventDetailEditFragment.Datesetting datesetting5 = EventDetailEditFragment.Datesetting.PUBLISH;
        // The datesetting write must come before the picker opens. Otherwise a confirm would apply
        // the picked value to whichever setting was chosen last.
        switch (i) {
            // With no end set yet, the default is two hours ahead, rounded down to the full hour.
            // For example, at 14:37, Calendar.HOUR (10) +2 gives 16:37, and Calendar.MINUTE (12)
            // set to 0 gives 16:00.
            case 0:
                eventDetailEditFragment.datesetting = datesetting2;
                Calendar calendar2 = eventDetailEditFragment.endCalendar;
                if (calendar2 == null) {
                    calendar2 = new GregorianCalendar();
                    calendar2.setTime(new Date());
                    calendar2.add(10, 2);
                    calendar2.set(12, 0);
                }
                eventDetailEditFragment.datePickerWithConstraints(calendar2);
                return;
            // The reminder default is one hour ahead on the full hour, for example 14:37 becomes
            // 15:00. The null check is on reminderDate while the value shown comes from
            // reminderCalendar.
            case 1:
                eventDetailEditFragment.datesetting = datesetting;
                if (eventDetailEditFragment.reminderDate != null) {
                    calendar = eventDetailEditFragment.reminderCalendar;
                } else {
                    calendar = new GregorianCalendar();
                    calendar.setTime(new Date());
                    calendar.add(10, 1);
                    calendar.set(12, 0);
                }
                eventDetailEditFragment.datePickerWithConstraints(calendar);
                return;
            // This button opens only a time picker, seeded from publishCalendar, after marking the
            // reminder as the target.
            case 2:
                eventDetailEditFragment.datesetting = datesetting;
                MaterialTimePicker showTimePicker = PickerUtility.showTimePicker(eventDetailEditFragment.getParentFragmentManager(),eventDetailEditFragment.publishCalendar);
                showTimePicker.addOnPositiveButtonClickListener(new EventDetailEditFragmentLambda25(eventDetailEditFragment, showTimePicker, 1));
                return;
            // responseuntilCalendar is a static field of the fragment, unlike the other calendars,
            // so its value is shared by all instances.
            case 3:
                eventDetailEditFragment.datesetting = datesetting4;
                Calendar calendar4 = EventDetailEditFragment.responseuntilCalendar;
                if (calendar4 == null) {
                    calendar4 = new GregorianCalendar();
                    calendar4.setTime(new Date());
                    calendar4.add(10, 1);
                    calendar4.set(12, 0);
                }
                eventDetailEditFragment.datePickerWithConstraints(calendar4);
                return;
            case 4:
                eventDetailEditFragment.datesetting = datesetting4;
                MaterialTimePicker showTimePicker6 = PickerUtility.showTimePicker(eventDetailEditFragment.getParentFragmentManager(),EventDetailEditFragment.responseuntilCalendar);
                showTimePicker6.addOnPositiveButtonClickListener(new EventDetailEditFragmentLambda25(eventDetailEditFragment, showTimePicker6, 2));
                return;
            // The publish date picker takes epoch milliseconds. A null publishCalendar falls back
            // to a new GregorianCalendar, which is the current time, and this case has no hour
            // rounding.
            case 5:
                eventDetailEditFragment.datesetting = datesetting5;
                Calendar calendar5 = eventDetailEditFragment.publishCalendar;
                Calendar calendar3 = calendar5 == null ? new GregorianCalendar() : calendar5;
                PickerUtility.showDatePicker(eventDetailEditFragment.getParentFragmentManager(), calendar3.getTimeInMillis())
                        .addOnPositiveButtonClickListener(new EventDetailEditFragmentLambda29(eventDetailEditFragment, 1));
                return;
            // The start default is one hour ahead on the full hour, the same rule as the reminder.
            case 6:
                eventDetailEditFragment.datesetting = datesetting3;
                Calendar calendar6 = eventDetailEditFragment.startCalendar;
                if (calendar6 == null) {
                    calendar6 = new GregorianCalendar();
                    calendar6.setTime(new Date());
                    calendar6.add(10, 1);
                    calendar6.set(12, 0);
                }
                eventDetailEditFragment.datePickerWithConstraints(calendar6);
                return;
            // Each time picker gets its own Lambda25 id (0 start, 1 this reminder button, 2
            // response-until, 3 end, 4 publish). The confirm handler treats all ids the same.
            case 7:
                eventDetailEditFragment.datesetting = datesetting5;
                MaterialTimePicker showTimePicker2 = PickerUtility.showTimePicker(eventDetailEditFragment.getParentFragmentManager(),eventDetailEditFragment.publishCalendar);
                showTimePicker2.addOnPositiveButtonClickListener(new EventDetailEditFragmentLambda25(eventDetailEditFragment, showTimePicker2, 4));
                return;
            case 8:
                eventDetailEditFragment.datesetting = datesetting2;
                MaterialTimePicker showTimePicker4 = PickerUtility.showTimePicker(eventDetailEditFragment.getParentFragmentManager(),eventDetailEditFragment.endCalendar);
                showTimePicker4.addOnPositiveButtonClickListener(new EventDetailEditFragmentLambda25(eventDetailEditFragment, showTimePicker4, 3));
                return;
            case 9:
                eventDetailEditFragment.datesetting = datesetting3;
                MaterialTimePicker showTimePicker5 = PickerUtility.showTimePicker(eventDetailEditFragment.getParentFragmentManager(),eventDetailEditFragment.startCalendar);
                showTimePicker5.addOnPositiveButtonClickListener(new EventDetailEditFragmentLambda25(eventDetailEditFragment, showTimePicker5, 0));
                return;
            // Hides the soft keyboard for whatever view has focus in the dialog's window. Each
            // missing link (window, focused view, input manager) is logged at level 3 and ends the
            // click without effect.
            case 10:
                InputMethodManager inputMethodManager = (InputMethodManager) eventDetailEditFragment.getContext().getSystemService("input_method");
                Window window = eventDetailEditFragment.requireDialog().getWindow();
                if (window != null) {
                    View currentFocus = window.getCurrentFocus();
                    if (currentFocus != null) {
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            return;
                        } else {
                            Logger.log("EventDetailEdit", 3, "imm is null");
                            return;
                        }
                    } else {
                        Logger.log("EventDetailEdit", 3, "focus is null");
                        return;
                    }
                } else {
                    Logger.log("EventDetailEdit", 3, "window is null");
                    return;
                }
            // Closes the dialog fragment without any saving in this listener.
            case 11:
                eventDetailEditFragment.dismiss();
                return;
            // Every id not listed, 12 and up, adds an attachment.
            default:
                eventDetailEditFragment.addAttachment();
                return;
        }
    }
}
