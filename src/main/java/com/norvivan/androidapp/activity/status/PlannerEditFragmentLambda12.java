/*
 * Positive-button handler for a MaterialTimePicker. It forwards the chosen hour and minute to
 * PlannerEditFragment.onTimeSet.
 */
package com.norvivan.androidapp.activity.status;

import android.view.View;

import com.google.android.material.timepicker.MaterialTimePicker;

public final class PlannerEditFragmentLambda12 implements View.OnClickListener {
    public final int classId;
    public final PlannerEditFragment fragment;
    public final MaterialTimePicker picker;

    public PlannerEditFragmentLambda12(PlannerEditFragment fragment, MaterialTimePicker picker, int classId) {
        this.classId = classId;
        this.fragment = fragment;
        this.picker = picker;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.classId;
        MaterialTimePicker materialTimePicker = this.picker;
        PlannerEditFragment plannerEditFragment = this.fragment;
        // Both classId branches make the same call. Which value is being edited is not decided
        // here: the caller sets the fragment's datesetting before it opens the picker.
        switch (i) {
            case 0:
                plannerEditFragment.onTimeSet(materialTimePicker.getHour(), materialTimePicker.getMinute());
                return;
            default:
                plannerEditFragment.onTimeSet(materialTimePicker.getHour(), materialTimePicker.getMinute());
                return;
        }
    }
}
