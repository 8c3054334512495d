/*
 * Handles clicks on the edit fragment's date, time, keyboard, consumer-dialog and close buttons.
 * The classId passed at construction selects the branch. The date and time branches first store on
 * the fragment's datesetting field which value is being edited (access start, access end or
 * delete). They then open a date picker through the fragment or a time picker through
 * PickerUtility. The other branches hide the soft keyboard, open ConsumerDialog with the fragment
 * as its target, or dismiss the fragment.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.PickerUtility;
import com.google.android.material.timepicker.MaterialTimePicker;

import io.sentry.Sentry;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class MCEditClickListener implements View.OnClickListener {
    /**
     * Picks the branch; 0 to 8 each have a case, and any other value dismisses the fragment.
     */
    public final int classId;
    public final MCEditFragment fragment;

    public MCEditClickListener(MCEditFragment fragment, int i) {
        this.classId = i;
        this.fragment = fragment;
    }

    @Override 
    public final void onClick(View view) {
        int i = this.classId;
        MCEditFragment mCEditFragment = this.fragment;
        switch (i) {
            case 0:
                mCEditFragment.datesetting = MCEditFragment.Datesetting.ACCESS_END;
                GregorianCalendar endDate = mCEditFragment.endCalendar;
                // If no end date has been chosen yet, the picker opens on a new GregorianCalendar,
                // which holds the current date and time.
                if (endDate == null) {
                    endDate = new GregorianCalendar();
                }
                mCEditFragment.materialDatePicker(endDate);
                return;
            case 1:
                mCEditFragment.datesetting = MCEditFragment.Datesetting.ACCESS_END;
                GregorianCalendar endTime = mCEditFragment.endCalendar;
                MaterialTimePicker endTimePicker = PickerUtility.showTimePicker(mCEditFragment.getParentFragmentManager(), endTime);
                // All three time-picker branches register the same listener type with the same 5.
                // They differ only in the picker passed in and the datesetting value written just
                // before.
                endTimePicker.addOnPositiveButtonClickListener(new NewsFragment$$ExternalSyntheticLambda1(mCEditFragment, endTimePicker, 5));
                return;
            case 2:
                mCEditFragment.datesetting = MCEditFragment.Datesetting.ACCESS_START;
                GregorianCalendar startTime = mCEditFragment.startCalendar;
                MaterialTimePicker startTimePicker = PickerUtility.showTimePicker(mCEditFragment.getParentFragmentManager(), startTime);
                startTimePicker.addOnPositiveButtonClickListener(new NewsFragment$$ExternalSyntheticLambda1(mCEditFragment, startTimePicker, 5));
                return;
            case 3:
                mCEditFragment.datesetting = MCEditFragment.Datesetting.DELETE;
                GregorianCalendar deleteDate = mCEditFragment.deleteCalendar;
                if (deleteDate == null) {
                    deleteDate = new GregorianCalendar();
                }
                mCEditFragment.materialDatePicker(deleteDate);
                return;
            case 4:
                // Unlike the other time branches, this one does not read deleteCalendar: the
                // picker always starts from the hour after the current time.
                mCEditFragment.datesetting = MCEditFragment.Datesetting.DELETE;
                // next full hour from now
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(new Date());
                // Field 10 is Calendar.HOUR and 12 is Calendar.MINUTE. At 14:37 this gives 15:37,
                // then 15:00; at 23:20 the added hour rolls into the next day, giving 00:00.
                calendar.add(10, 1);
                calendar.set(12, 0);
                MaterialTimePicker deleteTimePicker = PickerUtility.showTimePicker(mCEditFragment.getParentFragmentManager(), calendar);
                deleteTimePicker.addOnPositiveButtonClickListener(new NewsFragment$$ExternalSyntheticLambda1(mCEditFragment, deleteTimePicker, 5));
                return;
            case 5:
                mCEditFragment.datesetting = MCEditFragment.Datesetting.ACCESS_START;
                // Uses the same null fallback as the end date, so an unset start date opens the
                // picker on today.
                GregorianCalendar startDate = mCEditFragment.startCalendar;
                if (startDate == null) {
                    startDate = new GregorianCalendar();
                }
                mCEditFragment.materialDatePicker(startDate);
                return;
            case 6:
                InputMethodManager inputMethodManager = (InputMethodManager) mCEditFragment.getContext().getSystemService("input_method");
                Window window = mCEditFragment.getDialog().getWindow();
                if (window != null) {
                    View currentFocus = window.getCurrentFocus();
                    if (currentFocus != null) {
                        if (inputMethodManager != null) {
                            // Hides the keyboard tied to whichever view has focus in the dialog's
                            // window. If the window, the focused view or the manager is missing,
                            // that is logged and the click does nothing else.
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            return;
                        } else {
                            Logger.log("MCEdit", 3, "imm is null");
                            return;
                        }
                    }
                    Logger.log("MCEdit", 3, "focus is null");
                    return;
                }
                Logger.log("MCEdit", 3, "window is null");
                return;
            case 7: {
                // Passing true here and false in case 8 is the only difference between the two
                // consumer-dialog branches.
                ConsumerDialog newInstance = ConsumerDialog.newInstance(mCEditFragment.entitities, true);
                Activity activity = mCEditFragment.getActivity();
                if (activity == null) {
                    Logger.log("MCEdit", 6, "activity null on show consumerdialog");
                    return;
                } else if (!(activity instanceof AppCompatActivity)) {
                    Logger.log("MCEdit", 6, "not AppCompatActivity");
                    Sentry.captureException(new ClassCastException());
                    return;
                } else {
                    Logger.log("MCEdit", 3, "AppCompatActivity");
                    // A finishing activity is not used to show the dialog; that case is logged and
                    // reported to Sentry.
                    if (!activity.isFinishing()) {
                        FragmentManager supportFragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                        newInstance.show(supportFragmentManager, "ConsumerDialog");
                        // Sets this fragment as the dialog's target with request code 456238, so
                        // the dialog can hand its result back to MCEditFragment.
                        newInstance.setTargetFragment(mCEditFragment, 456238);
                        return;
                    }
                    Logger.log("MCEdit", 6, "activity is finishing on show consumerdialog");
                    Sentry.captureException(new Exception("Activity is finishing on show consumerdialog"));
                    return;
                }
            }
            case 8: {
                ConsumerDialog newInstance = ConsumerDialog.newInstance(mCEditFragment.entitities, false);
                Activity activity = mCEditFragment.getActivity();
                if (activity == null) {
                    Logger.log("MCEdit", 6, "activity null on show consumerdialog");
                    return;
                } else if (!(activity instanceof AppCompatActivity)) {
                    Logger.log("MCEdit", 6, "not AppCompatActivity");
                    Sentry.captureException(new ClassCastException());
                    return;
                } else {
                    Logger.log("MCEdit", 3, "AppCompatActivity");
                    if (!activity.isFinishing()) {
                        FragmentManager supportFragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                        newInstance.show(supportFragmentManager, "ConsumerDialog");
                        newInstance.setTargetFragment(mCEditFragment, 456238);
                        return;
                    }
                    Logger.log("MCEdit", 6, "activity is finishing on show consumerdialog");
                    Sentry.captureException(new Exception("Activity is finishing on show consumerdialog"));
                    return;
                }
            }
            default:
                // Any classId outside 0 to 8 closes the fragment.
                mCEditFragment.dismiss();
                return;
        }
    }
}
