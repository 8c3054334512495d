/*
 * Check-change listener that shows or hides parts of the PlannerEditFragment form, with classId
 * choosing which switch it serves. The visibility codes are View.VISIBLE (0), INVISIBLE (4) and
 * GONE (8): INVISIBLE keeps the control's layout space, while GONE frees it.
 */
package com.norvivan.androidapp.activity.status;

import android.widget.CompoundButton;

public final class PlannerEditFragmentLambda8 implements CompoundButton.OnCheckedChangeListener {
    public final int classId;
    public final PlannerEditFragment fragment;

    public PlannerEditFragmentLambda8(PlannerEditFragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = 8;
        PlannerEditFragment fragment = this.fragment;
        switch (this.classId) {
            case 0:
                PlannerEditFragment plannerEditFragment = fragment;
                // When checked, the repeat-end date is shown; when unchecked, it is hidden but
                // keeps its space.
                plannerEditFragment.repeatEndDate.setVisibility(z ? 0 : 4);
                return;
            case 1:
                PlannerEditFragment plannerEditFragment2 = fragment;
                // When checked, both clock controls are hidden and keep their space; when
                // unchecked, they are shown.
                plannerEditFragment2.beginnclock.setVisibility(z ? 4 : 0);
                plannerEditFragment2.endclock.setVisibility(z ? 4 : 0);
                return;
            default:
                PlannerEditFragment plannerEditFragment3 = fragment;
                // i starts as GONE and becomes VISIBLE only when the box is checked, and that one
                // value drives all three repeat rows.
                if (z) {
                    i = 0;
                }
                plannerEditFragment3.rowRepeatEnd.setVisibility(i);
                plannerEditFragment3.rowRepeatFrequenz.setVisibility(i);
                plannerEditFragment3.rowRepeatType.setVisibility(i);
                // Turning repeat off also hides the weekday boxes and the month group and moves
                // the type spinner back to its first item. Otherwise they could stay visible from
                // an earlier weekly or monthly choice. Turning repeat on leaves them to the
                // repeat-type selection.
                if (i == 8) {
                    plannerEditFragment3.cbRepeatWeekMonday.setVisibility(i);
                    plannerEditFragment3.cbRepeatWeekTuesday.setVisibility(i);
                    plannerEditFragment3.cbRepeatWeekWednesday.setVisibility(i);
                    plannerEditFragment3.cbRepeatWeekThursday.setVisibility(i);
                    plannerEditFragment3.cbRepeatWeekFriday.setVisibility(i);
                    plannerEditFragment3.cbRepeatWeekSaturday.setVisibility(i);
                    plannerEditFragment3.cbRepeatWeekSunday.setVisibility(i);
                    plannerEditFragment3.rgRepeatMonth.setVisibility(i);
                    plannerEditFragment3.type.setSelection(0);
                    return;
                }
                return;
        }
    }
}
