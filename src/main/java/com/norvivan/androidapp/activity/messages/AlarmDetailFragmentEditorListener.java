/*
 * Handles the editor action of the custom answer field on an alarm or event detail screen, casting
 * the shared AbstractDetailFragment to AlarmDetailFragment when classId is 0 and to
 * EventDetailFragment otherwise. In both cases action id 786 or IME_NULL sends the answer and
 * returns true to mark the action consumed; any other id returns false, leaving the action to the
 * TextView's own handling.
 */
package com.norvivan.androidapp.activity.messages;

import com.norvivan.androidapp.helper.Logger;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public final class AlarmDetailFragmentEditorListener implements TextView.OnEditorActionListener {
    private final int classId;
    /**
     * Its concrete type must match classId, or the cast in onEditorAction throws
     * ClassCastException.
     */
    private final AbstractDetailFragment fragment;

    public AlarmDetailFragmentEditorListener(AbstractDetailFragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (classId) {
            case 0:
                AlarmDetailFragment alarmDetailFragment = (AlarmDetailFragment) this.fragment;
                // Every action id is logged at level 3, the value of Log.DEBUG, before the check.
                Logger.log("AlarmDetailFragment", 3, "Editor Action " + actionId);
                // action id 786 or IME_NULL sends the answer
                if (actionId == 786 || actionId == EditorInfo.IME_NULL) {
                    alarmDetailFragment.sendCustomAnswer();
                    return true;
                } else
                    return false;
            default:
                EventDetailFragment eventDetailFragment = (EventDetailFragment) this.fragment;
                FragmentActivity activity = EventDetailFragment.mActivity;
                Logger.log("EventDetailFragment", 3, "Editor Action " + actionId);
                if (actionId == 786 || actionId == EditorInfo.IME_NULL) {
                    eventDetailFragment.sendCustomAnswer();
                    return true;
                } else
                    return false;
        }
    }
}
