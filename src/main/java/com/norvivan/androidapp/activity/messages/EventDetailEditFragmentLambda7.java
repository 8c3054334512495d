/*
 * Checked-change listener for the toggles of the event edit form, with classId naming the toggle.
 * Each branch only flips view visibility on the fragment. Some branches first clear focus from the
 * type, address and message fields.
 */
package com.norvivan.androidapp.activity.messages;

import android.widget.CompoundButton;

public final class EventDetailEditFragmentLambda7 implements CompoundButton.OnCheckedChangeListener {
    public final int classId;
    public final EventDetailEditFragment fragment;

    public EventDetailEditFragmentLambda7(EventDetailEditFragment eventDetailEditFragment, int i) {
        this.classId = i;
        this.fragment = eventDetailEditFragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // i starts as VISIBLE (0) and becomes INVISIBLE (4) below, for the end clock of the
        // default branch.
        int i = 0;
        switch (this.classId) {
            // Only checking this box clears and hides the receiver list. Unchecking leaves it as
            // it is, since the other receiver options rebuild the list when they are checked.
            case 0:
                if (z) {
                    this.fragment.receiverView.removeAllViews();
                    this.fragment.receiverView.setVisibility(8);
                    return;
                }
                return;
            case 1:
                // Clearing focus from the text fields first stops the keyboard from staying on
                // them while the reminder rows change. When shown, focus moves to the push
                // checkbox.
                EventDetailEditFragment eventDetailEditFragment = this.fragment;
                eventDetailEditFragment.type.clearFocus();
                eventDetailEditFragment.address.clearFocus();
                eventDetailEditFragment.message.clearFocus();
                if (z) {
                    eventDetailEditFragment.reminderPush.requestFocus();
                    eventDetailEditFragment.reminderPush.setVisibility(0);
                    eventDetailEditFragment.reminderEmail.setVisibility(0);
                    eventDetailEditFragment.reminderRecipients.setVisibility(0);
                    eventDetailEditFragment.reminderSpinner.setVisibility(0);
                    eventDetailEditFragment.reminderDaterow.setVisibility(0);
                    return;
                }
                eventDetailEditFragment.reminderPush.setVisibility(8);
                eventDetailEditFragment.reminderEmail.setVisibility(8);
                eventDetailEditFragment.reminderRecipients.setVisibility(8);
                eventDetailEditFragment.reminderSpinner.setVisibility(8);
                eventDetailEditFragment.reminderDaterow.setVisibility(8);
                return;
            case 2:
                EventDetailEditFragment eventDetailEditFragment2 = this.fragment;
                eventDetailEditFragment2.type.clearFocus();
                eventDetailEditFragment2.address.clearFocus();
                eventDetailEditFragment2.message.clearFocus();
                if (z) {
                    eventDetailEditFragment2.responseUntilRow.setVisibility(0);
                    return;
                }
                eventDetailEditFragment2.responseUntilRow.setVisibility(8);
                return;
            // A checked box hides both clock views with INVISIBLE, which keeps their space so the
            // date rows do not shift. Unchecked shows them again.
            default:
                EventDetailEditFragment eventDetailEditFragment3 = this.fragment;
                eventDetailEditFragment3.startclock.setVisibility(z ? 4 : 0);
                if (z) {
                    i = 4;
                }
                eventDetailEditFragment3.endclock.setVisibility(i);
                return;
        }
    }
}
