/*
 * Opens a date picker, time picker or selection dialog for one ReportType.Fields, chosen by
 * classId. Each picker branch first stores the field in the fragment's dateFields. It then shows
 * the picker through PickerUtility and attaches a positive-button listener built with the
 * fragment. Start values come from fields.calendar and fall back to a computed default when that
 * is null.
 */
package com.norvivan.androidapp.activity.messages;

import android.os.Bundle;
import android.view.View;

import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.DiveraException;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.PickerUtility;
import com.norvivan.androidapp.models.ReportType;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;

import io.sentry.Sentry;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ReportDetailFragmentDateTimeListener implements View.OnClickListener {
    // selects which action this listener performs
    public final int classId;
    public final ReportDetailFragment fragment;
    /**
     * The report field being edited; when its calendar is non-null it is the picker's starting
     * value.
     */
    public final ReportType.Fields fields;

    public ReportDetailFragmentDateTimeListener(ReportDetailFragment reportDetailFragment, ReportType.Fields fields, int i) {
        this.classId = i;
        this.fragment = reportDetailFragment;
        this.fields = fields;
    }

    @Override
    public final void onClick(View view) {
        int i = this.classId;
        ReportType.Fields fields = this.fields;
        ReportDetailFragment reportDetailFragment = this.fragment;
        switch (i) {
            // classId 0 and 3 both open a date picker with the same listener; they differ only in
            // the default for a null calendar, where 3 simply uses the current moment.
            case 0:
                reportDetailFragment.dateFields = fields;
                Calendar calendar = fields.calendar;
                if (calendar == null) {
                    // default: two hours from now, on the full hour
                    GregorianCalendar gregorianCalendar = new GregorianCalendar();
                    gregorianCalendar.setTime(new Date());
                    // Field 10 is Calendar.HOUR and 12 is Calendar.MINUTE; e.g. 22:30 plus two
                    // hours becomes 00:30, then 00:00 on the next day, so the picker opens on the
                    // following date.
                    gregorianCalendar.add(10, 2);
                    gregorianCalendar.set(12, 0);
                    calendar = gregorianCalendar;
                }
                // Only the millisecond value reaches the date picker, so the time of day in the
                // calendar does not reach the picker.
                MaterialDatePicker<Long> showDatePicker = PickerUtility.showDatePicker(reportDetailFragment.getParentFragmentManager(), calendar.getTimeInMillis());
                showDatePicker.addOnPositiveButtonClickListener(new MCEditFragmentLambda17(reportDetailFragment, 6));
                return;
            case 1:
                // The try also covers the cast to MainActivity: a host of another type throws
                // ClassCastException, which is logged and reported rather than crashing.
                try {
                    MainActivity mainActivity = (MainActivity) reportDetailFragment.getActivity();
                    if (mainActivity != null) {
                        ReportSelectionDialog reportSelectionDialog = new ReportSelectionDialog();
                        Bundle bundle = new Bundle();
                        // The field is handed over under arg_report_field through putSerializable,
                        // so Fields must be Serializable; the dialog goes to the child fragment
                        // manager.
                        bundle.putSerializable("arg_report_field", fields);
                        reportSelectionDialog.setArguments(bundle);
                        reportSelectionDialog.show(reportDetailFragment.getChildFragmentManager(), "ReportDetailFragment");
                        return;
                    }
                    Logger.log("ReportDetailFragment", 6, "Report Detail: MainActivity null");
                    Sentry.captureException(new DiveraNPException("Report Detail: MainActivity null", 0));
                    return;
                } catch (Exception e) {
                    Logger.log("ReportDetailFragment", 6, "ReportSelection error " + e);
                    Sentry.captureException(new DiveraException("ReportSelection error " + e));
                    return;
                }
            // classId 2 and any value above 3 both open a time picker with the same listener; a
            // null calendar starts from the current time.
            case 2:
                reportDetailFragment.dateFields = fields;
                GregorianCalendar gregorianCalendar2 = fields.calendar;
                if (gregorianCalendar2 == null) {
                    gregorianCalendar2 = new GregorianCalendar();
                }
                MaterialTimePicker showTimePicker = PickerUtility.showTimePicker(reportDetailFragment.getParentFragmentManager(), gregorianCalendar2);
                showTimePicker.addOnPositiveButtonClickListener(new NewsFragment$$ExternalSyntheticLambda1(reportDetailFragment, showTimePicker, 14));
                return;
            case 3:
                reportDetailFragment.dateFields = fields;
                Calendar calendar2 = fields.calendar;
                if (calendar2 == null) {
                    calendar2 = new GregorianCalendar();
                }
                MaterialDatePicker<Long> showDatePicker2 = PickerUtility.showDatePicker(reportDetailFragment.getParentFragmentManager(), calendar2.getTimeInMillis());
                showDatePicker2.addOnPositiveButtonClickListener(new MCEditFragmentLambda17(reportDetailFragment, 6));
                return;
            default:
                reportDetailFragment.dateFields = fields;
                GregorianCalendar gregorianCalendar3 = fields.calendar;
                if (gregorianCalendar3 == null) {
                    gregorianCalendar3 = new GregorianCalendar();
                }
                MaterialTimePicker showTimePicker2 = PickerUtility.showTimePicker(reportDetailFragment.getParentFragmentManager(), gregorianCalendar3);
                showTimePicker2.addOnPositiveButtonClickListener(new NewsFragment$$ExternalSyntheticLambda1(reportDetailFragment, showTimePicker2, 14));
                return;
        }
    }
}
