/*
 * Records which detail item's note field has focus by writing the item's id into the fragment, or
 * 0 when focus is lost. Kind 0 casts the fragment to EventDetailFragment, and any other kind casts
 * it to AlarmDetailFragment; a fragment of the wrong type throws ClassCastException.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;

public final class EventDetailFocusListener implements View.OnFocusChangeListener {

    public final int kind;
    public final AbstractDetailFragment fragment;

    public EventDetailFocusListener(AbstractDetailFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (kind == 0){
            EventDetailFragment eventFragment = (EventDetailFragment) fragment;
            eventFragment.etNoteHasFocus = hasFocus ? eventFragment.mEventitem.id : 0;
        }
        else{
            AlarmDetailFragment alarmFragment = (AlarmDetailFragment) fragment;
            alarmFragment.etNoteHasFocus = hasFocus ? alarmFragment.mAlarmitem.id : 0;
        }
    }
}
