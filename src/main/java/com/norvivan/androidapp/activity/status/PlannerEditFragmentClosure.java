/*
 * Switches the repeat-detail controls of a PlannerEditFragment whenever an item is selected in the
 * repeat-type spinner. The weekly choice shows the seven weekday check boxes, the monthly choice
 * shows the month radio group, and any other choice hides both. The visibility values are the
 * Android View constants 0 (VISIBLE) and 8 (GONE), so hidden controls take no layout space.
 */
package com.norvivan.androidapp.activity.status;

import android.view.View;
import android.widget.AdapterView;

import com.norvivan.androidapp.R;

class PlannerEditFragmentClosure implements AdapterView.OnItemSelectedListener {
    /**
     * The fragment's check boxes and radio group must already be bound before the first selection
     * event arrives, because every branch touches them.
     */
    public final PlannerEditFragment fragment;

    public PlannerEditFragmentClosure(PlannerEditFragment plannerEditFragment) {
        this.fragment = plannerEditFragment;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        // Matching compares the item's toString() with the localized resource strings, so spinner
        // entries must use exactly those strings. An entry that matches neither falls through to
        // the branch that hides everything.
        if (adapterView.getItemAtPosition(i).toString().equals(this.fragment.getContext().getString(R.string.planner_edit_type_weekly))) {
            this.fragment.cbRepeatWeekMonday.setVisibility(0);
            this.fragment.cbRepeatWeekTuesday.setVisibility(0);
            this.fragment.cbRepeatWeekWednesday.setVisibility(0);
            this.fragment.cbRepeatWeekThursday.setVisibility(0);
            this.fragment.cbRepeatWeekFriday.setVisibility(0);
            this.fragment.cbRepeatWeekSaturday.setVisibility(0);
            this.fragment.cbRepeatWeekSunday.setVisibility(0);
            this.fragment.rgRepeatMonth.setVisibility(8);
        } else if (adapterView.getItemAtPosition(i).toString().equals(this.fragment.getContext().getString(R.string.planner_edit_type_monthly))) {
            this.fragment.cbRepeatWeekMonday.setVisibility(8);
            this.fragment.cbRepeatWeekTuesday.setVisibility(8);
            this.fragment.cbRepeatWeekWednesday.setVisibility(8);
            this.fragment.cbRepeatWeekThursday.setVisibility(8);
            this.fragment.cbRepeatWeekFriday.setVisibility(8);
            this.fragment.cbRepeatWeekSaturday.setVisibility(8);
            this.fragment.cbRepeatWeekSunday.setVisibility(8);
            this.fragment.rgRepeatMonth.setVisibility(0);
        } else {
            this.fragment.cbRepeatWeekMonday.setVisibility(8);
            this.fragment.cbRepeatWeekTuesday.setVisibility(8);
            this.fragment.cbRepeatWeekWednesday.setVisibility(8);
            this.fragment.cbRepeatWeekThursday.setVisibility(8);
            this.fragment.cbRepeatWeekFriday.setVisibility(8);
            this.fragment.cbRepeatWeekSaturday.setVisibility(8);
            this.fragment.cbRepeatWeekSunday.setVisibility(8);
            this.fragment.rgRepeatMonth.setVisibility(8);
        }
    }

    /**
     * When nothing is selected, the current visibility is left unchanged.
     */
    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
