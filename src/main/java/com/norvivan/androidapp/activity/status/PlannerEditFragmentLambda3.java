/*
 * Click handler for the PlannerEditFragment controls, with classId choosing the action. Each date
 * and time case first records in the fragment's datesetting which value it edits (begin, end or
 * repeat end). It then opens a picker whose positive button goes to PlannerEditFragmentLambda15 or
 * PlannerEditFragmentLambda12, and those call back into the fragment. The end-date picker allows
 * only the days from the begin date up to 30 days later, and the repeat-end picker only days from
 * the end date on. Case 5 starts the server request on a new thread and closes the dialog; any
 * classId above 5 only closes it.
 */
package com.norvivan.androidapp.activity.status;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.PickerUtility;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class PlannerEditFragmentLambda3 implements View.OnClickListener {
    public final int classId;
    public final PlannerEditFragment fragment;

    public PlannerEditFragmentLambda3(PlannerEditFragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlannerEditFragment fragment = this.fragment;
        switch (this.classId) {
            case 0:
                // Begin date: the picker opens on the current begin date, or on today when none is
                // set, with no constraints.
                PlannerEditFragment.Datesetting datesetting = PlannerEditFragment.Datesetting.BEGIN;
                PlannerEditFragment plannerEditFragment = fragment;
                plannerEditFragment.datesetting = datesetting;
                Calendar calendar = plannerEditFragment.beginCalendar;
                if (calendar == null) {
                    calendar = new GregorianCalendar();
                }
                PickerUtility.showDatePicker(plannerEditFragment.getParentFragmentManager(), calendar.getTimeInMillis()).addOnPositiveButtonClickListener(new PlannerEditFragmentLambda15(plannerEditFragment, 1));
                return;
            case 1:
                PlannerEditFragment.Datesetting datesetting2 = PlannerEditFragment.Datesetting.END;
                PlannerEditFragment plannerEditFragment2 = fragment;
                plannerEditFragment2.datesetting = datesetting2;
                Calendar calendar2 = plannerEditFragment2.endCalendar;
                if (calendar2 == null) {
                    // End date: the begin date is used as the initial selection when there is no
                    // end date. beginCalendar must be non-null here, because every limit below is
                    // derived from it.
                    calendar2 = plannerEditFragment2.beginCalendar;
                }
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTime(plannerEditFragment2.beginCalendar.getTime());
                // Field 6 is DAY_OF_YEAR, so the upper limit is 30 days after begin. For example,
                // begin 10 May 09:00 gives a limit of 9 June 09:00.
                gregorianCalendar.add(6, 30);
                Log.i("PlannerEditFragment", "beg: " + plannerEditFragment2.beginCalendar);
                Log.i("PlannerEditFragment", "max: " + gregorianCalendar);
                // A copy truncated to midnight serves as the forward bound, so the begin day
                // itself stays selectable even though begin carries a time of day. Cloning leaves
                // beginCalendar itself unchanged.
                Calendar calendar3 = (Calendar) plannerEditFragment2.beginCalendar.clone();
                calendar3.set(11, 0);
                calendar3.set(12, 0);
                calendar3.set(13, 0);
                calendar3.set(14, 0);
                CalendarConstraints.Builder builder = new CalendarConstraints.Builder();
                builder.setStart(plannerEditFragment2.beginCalendar.getTimeInMillis());
                builder.setEnd(gregorianCalendar.getTimeInMillis());
                // Both validators must pass: a day is allowed only if it is on or after the begin
                // day's midnight and before the 30-day limit.
                builder.setValidator(CompositeDateValidator.allOf(Arrays.<CalendarConstraints.DateValidator>asList(DateValidatorPointForward.from(calendar3.getTimeInMillis()), DateValidatorPointBackward.before(gregorianCalendar.getTimeInMillis()))));
                CalendarConstraints build = builder.build();
                PickerUtility.showDatePicker(plannerEditFragment2.getParentFragmentManager(), calendar2.getTimeInMillis(), build).addOnPositiveButtonClickListener(new PlannerEditFragmentLambda15(plannerEditFragment2, 0));
                return;
            case 2:
                PlannerEditFragment.Datesetting datesetting3 = PlannerEditFragment.Datesetting.REPEATEND;
                PlannerEditFragment plannerEditFragment3 = fragment;
                plannerEditFragment3.datesetting = datesetting3;
                Calendar calendar4 = plannerEditFragment3.repeatEndCalendar;
                if (calendar4 == null) {
                    calendar4 = new GregorianCalendar();
                }
                // Repeat end: endCalendar must be non-null. Days from the end date's midnight
                // onward are allowed, with no upper limit.
                Calendar calendar5 = (Calendar) plannerEditFragment3.endCalendar.clone();
                calendar5.set(11, 0);
                calendar5.set(12, 0);
                calendar5.set(13, 0);
                calendar5.set(14, 0);
                CalendarConstraints.Builder builder2 = new CalendarConstraints.Builder();
                builder2.setStart(plannerEditFragment3.endCalendar.getTimeInMillis());
                builder2.setValidator(DateValidatorPointForward.from(calendar5.getTimeInMillis()));
                CalendarConstraints build2 = builder2.build();
                PickerUtility.showDatePicker(plannerEditFragment3.getParentFragmentManager(), calendar4.getTimeInMillis(), build2).addOnPositiveButtonClickListener(new PlannerEditFragmentLambda15(plannerEditFragment3, 2));
                return;
            case 3:
                // Cases 3 and 4 set datesetting to END or BEGIN before opening a time picker
                // seeded from the matching calendar. onTimeSet receives only hour and minute, so
                // datesetting is what identifies the target.
                PlannerEditFragment.Datesetting datesetting4 = PlannerEditFragment.Datesetting.END;
                PlannerEditFragment plannerEditFragment4 = fragment;
                plannerEditFragment4.datesetting = datesetting4;
                MaterialTimePicker showTimePicker = PickerUtility.showTimePicker(plannerEditFragment4.getParentFragmentManager(), plannerEditFragment4.endCalendar);
                showTimePicker.addOnPositiveButtonClickListener(new PlannerEditFragmentLambda12(plannerEditFragment4, showTimePicker, 0));
                return;
            case 4:
                PlannerEditFragment.Datesetting datesetting5 = PlannerEditFragment.Datesetting.BEGIN;
                PlannerEditFragment plannerEditFragment5 = fragment;
                plannerEditFragment5.datesetting = datesetting5;
                MaterialTimePicker showTimePicker2 = PickerUtility.showTimePicker(plannerEditFragment5.getParentFragmentManager(), plannerEditFragment5.beginCalendar);
                showTimePicker2.addOnPositiveButtonClickListener(new PlannerEditFragmentLambda12(plannerEditFragment5, showTimePicker2, 1));
                return;
            case 5:
                PlannerEditFragment plannerEditFragment6 = fragment;
                FragmentActivity activity = plannerEditFragment6.getActivity();
                // The request needs MainActivity.actionCall. With any other host activity nothing
                // is sent and the dialog stays open.
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    // The request runs on a new thread so the click returns at once, and dismiss()
                    // does not wait for it. The runnable reads mPlannerEventId and mUcr from the
                    // fragment when it executes.
                    new Thread(new PlannerEditFragmentLambda14(plannerEditFragment6, mainActivity, 0)).start();
                    plannerEditFragment6.dismiss();
                    return;
                }
                return;
            default:
                fragment.dismiss();
                return;
        }
    }
}
