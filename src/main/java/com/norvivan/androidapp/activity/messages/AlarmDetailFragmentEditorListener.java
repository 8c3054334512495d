package com.norvivan.androidapp.activity.messages;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.sqlite.SQLiteStatement$_CC;

public final class AlarmDetailFragmentEditorListener implements TextView.OnEditorActionListener {
    private final int classId;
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
                SQLiteStatement$_CC.m(actionId, 3, "Editor Action ", "AlarmDetailFragment");
                // action id 786 or IME_NULL sends the answer
                if (actionId == 786 || actionId == EditorInfo.IME_NULL) {
                    alarmDetailFragment.sendCustomAnswer();
                    return true;
                } else
                    return false;
            default:
                EventDetailFragment eventDetailFragment = (EventDetailFragment) this.fragment;
                FragmentActivity activity = EventDetailFragment.mActivity;
                SQLiteStatement$_CC.m(actionId, 3, "Editor Action ", "EventDetailFragment");
                if (actionId == 786 || actionId == EditorInfo.IME_NULL) {
                    eventDetailFragment.sendCustomAnswer$1();
                    return true;
                } else
                    return false;
        }
    }
}
