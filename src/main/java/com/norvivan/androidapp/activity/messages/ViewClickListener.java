/*
 * Handles clicks on the alarm edit fragment's controls, with classId choosing the action. The
 * actions are: open a time picker or a date picker for the publish time, hide the soft keyboard,
 * open the position dialog, dismiss the fragment, or add an attachment. Both picker cases set the
 * fragment's datesetting to PUBLISH before showing the picker. Their results arrive through
 * positive-button listeners that are given the fragment. Failures along the keyboard and position
 * paths are logged and end the click without throwing.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.activity.PositionFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.PickerUtility;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.timepicker.MaterialTimePicker;

import io.sentry.Sentry;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class ViewClickListener implements View.OnClickListener {
    public final int classId;
    public final AlarmDetailEditFragment fragment;

    public ViewClickListener(AlarmDetailEditFragment alarmDetailEditFragment, int i) {
        this.classId = i;
        this.fragment = alarmDetailEditFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        final DialogFragment dialogFragment;
        switch (this.classId) {
            case 0:
                this.fragment.datesetting = AlarmDetailEditFragment.Datesetting.PUBLISH;
                // The time picker is seeded with publishCalendar as it is, unlike the date case
                // below, which substitutes the current time when it is null.
                final MaterialTimePicker timePicker = PickerUtility.showTimePicker(this.fragment.getParentFragmentManager(), this.fragment.publishCalendar);
                timePicker.addOnPositiveButtonClickListener(new NewsFragment$$ExternalSyntheticLambda1(this.fragment, timePicker, 1));
                return;
            case 1:
                this.fragment.datesetting = AlarmDetailEditFragment.Datesetting.PUBLISH;
                Calendar calendar = this.fragment.publishCalendar;
                // With no publish date set, a new GregorianCalendar holds the current time, so the
                // date picker opens on today.
                if (calendar == null) {
                    calendar = new GregorianCalendar();
                }
                PickerUtility.showDatePicker(this.fragment.getParentFragmentManager(), calendar.getTimeInMillis()).addOnPositiveButtonClickListener(new MCEditFragmentLambda17(this.fragment, 1));
                return;
            case 2:
                // Hides the keyboard using the focused view of the dialog's window. A missing
                // window, missing focus or missing InputMethodManager is each logged at level 3
                // and ends the click.
                InputMethodManager inputMethodManager = (InputMethodManager) this.fragment.getContext().getSystemService("input_method");
                Window window = this.fragment.getDialog().getWindow();
                if (window == null) {
                    Logger.log("AlarmDetailEdit", 3, "window is null");
                    return;
                }
                View currentFocus = window.getCurrentFocus();
                if (currentFocus == null) {
                    Logger.log("AlarmDetailEdit", 3, "focus is null");
                    return;
                } else if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    return;
                } else {
                    Logger.log("AlarmDetailEdit", 3, "imm is null");
                    return;
                }
            case 3:
                String text = this.fragment.autoCompView.getText().toString();
                int ucr = this.fragment.mUcr;
                // A coordinate of exactly 0.0 counts as unset. For example, lat 52.1 with lng 0.0
                // still passes null, so the dialog opens without a starting point.
                if (this.fragment.lat == 0.0d || this.fragment.lng == 0.0d) {
                    dialogFragment = PositionFragment.newInstance(text, ucr, null);
                } else {
                    dialogFragment = PositionFragment.newInstance(text, ucr, new LatLng(this.fragment.lat, this.fragment.lng));
                }
                final Activity activity = this.fragment.getActivity();
                // getActivity() returns null when the fragment is not attached, in which case the
                // dialog is not shown.
                if (activity == null) {
                    Logger.log("AlarmDetailEdit", 6, "activity null on show positiondialog");
                    return;
                }
                if (activity instanceof AppCompatActivity) {
                    Logger.log("AlarmDetailEdit", 3, "AppCompatActivity");
                    // Showing a dialog on a finishing activity is avoided; the case is logged and
                    // reported to Sentry instead.
                    if (activity.isFinishing()) {
                        Logger.log("AlarmDetailEdit", 6, "activity is finishing on show positiondialog");
                        Sentry.captureException(new Exception("Activity is finishing on show positiondialog"));
                        return;
                    }
                    dialogFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "PositionFragment");
                    return;
                }
                // Only an AppCompatActivity provides getSupportFragmentManager, so any other
                // activity type is reported to Sentry as a ClassCastException and no dialog is
                // shown.
                Logger.log("AlarmDetailEdit", 6, "not AppCompatActivity");
                Sentry.captureException(new ClassCastException());
                return;
            case 4:
                this.fragment.dismiss();
                return;
            // Any classId outside 0 to 4 adds an attachment.
            default:
                this.fragment.addAttachment();
                return;
        }
    }
}
