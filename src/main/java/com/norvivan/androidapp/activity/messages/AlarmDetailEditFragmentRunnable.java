/*
 * Sends the alarm being edited to the server by calling MainActivity.actionCall from run(), with
 * classId choosing one of four variants. The fragment's mAlarmID, mUcr and files are read when
 * run() executes, not when the runnable is built. Cases 0 and 1 put the alarm id in the endpoint
 * path and pass mode 3; case 2 and the default target the collection endpoint and pass mode 2.
 * Only cases 0 and 2 pass the attachment list.
 */
package com.norvivan.androidapp.activity.messages;

import com.norvivan.androidapp.activity.MainActivity;

import java.util.ArrayList;

public final class AlarmDetailEditFragmentRunnable implements Runnable {
    public final int classId;
    public final AlarmDetailEditFragment fragment;
    public final String data;
    public final MainActivity plmActivity;

    public AlarmDetailEditFragmentRunnable(AlarmDetailEditFragment alarmDetailEditFragment, MainActivity mainActivity, String str, int i) {
        this.classId = i;
        this.fragment = alarmDetailEditFragment;
        this.plmActivity = mainActivity;
        this.data = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any classId other than 0, 1 or 2 takes the default branch.
        switch (this.classId) {
            case 0:
                this.plmActivity.actionCall("https://app.alarming.example/api/v2/alarms/" + this.fragment.mAlarmID + "?ucr=" + this.fragment.mUcr, 3, this.data, 0, MainActivity.FragmentEnum.ALARMCREATE, this.fragment.files, this.fragment.mAlarmID);
                return;
            case 1:
                // Same endpoint as case 0, but tagged MESSAGEEDIT and passing neither files nor
                // the alarm id.
                this.plmActivity.actionCall("https://app.alarming.example/api/v2/alarms/" + this.fragment.mAlarmID + "?ucr=" + this.fragment.mUcr, 3, this.data, 0, MainActivity.FragmentEnum.MESSAGEEDIT);
                return;
            case 2:
                // Passes 0 where case 0 passes mAlarmID, since this call goes to the collection
                // endpoint without an id.
                this.plmActivity.actionCall("https://app.alarming.example/api/v2/alarms?ucr=" + this.fragment.mUcr, 2, this.data, 0, MainActivity.FragmentEnum.ALARMCREATE, this.fragment.files, 0);
                return;
            default:
                this.plmActivity.actionCall("https://app.alarming.example/api/v2/alarms?ucr=" + this.fragment.mUcr, 2, this.data, 0, MainActivity.FragmentEnum.ALARMCREATE);
                return;
        }
    }
}
