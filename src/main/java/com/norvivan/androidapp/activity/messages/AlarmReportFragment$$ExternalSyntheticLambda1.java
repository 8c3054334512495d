/*
 * Click handler for AlarmReportFragment whose action is fixed when the handler is built. It either
 * closes the dialog, opens a date picker, or opens a time picker. Both pickers read the fragment's
 * shared static calendar, and each picker gets a follow-up listener bound to the same fragment.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;

import com.norvivan.androidapp.helper.PickerUtility;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final /* synthetic */ class AlarmReportFragment$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AlarmReportFragment f$0;

    public /* synthetic */ AlarmReportFragment$$ExternalSyntheticLambda1(AlarmReportFragment alarmReportFragment, int i) {
        this.$r8$classId = i;
        this.f$0 = alarmReportFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Calendar calendar;
        // $r8$classId selects the action; any value other than 0 or 1 falls through to the
        // time-picker branch.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.dismiss();
                return;
            case 1:
                AlarmReportFragment alarmReportFragment = this.f$0;
                Calendar currentCalendar = AlarmReportFragment.calendar;
                // The static calendar stays null until a fragment view has been created, so a new
                // GregorianCalendar seeds the picker with the current time instead.
                if (currentCalendar == null) {
                    calendar = new GregorianCalendar();
                } else {
                    calendar = currentCalendar;
                }
                PickerUtility.showDatePicker(alarmReportFragment.getParentFragmentManager(), calendar.getTimeInMillis())
                .addOnPositiveButtonClickListener(new MCEditFragmentLambda17(alarmReportFragment, 4))
                ;
                return;
            default:
                AlarmReportFragment fragment = this.f$0;
                // The picker instance is handed to its own positive-button listener together with
                // the fragment.
                final MaterialTimePicker picker = PickerUtility.showTimePicker(fragment.getParentFragmentManager(), AlarmReportFragment.calendar);
                picker.addOnPositiveButtonClickListener(new NewsFragment$$ExternalSyntheticLambda1(fragment, picker, 10));
                return;
        }
    }
}
