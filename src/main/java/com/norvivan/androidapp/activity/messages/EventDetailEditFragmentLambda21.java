/*
 * Runnable that sends the edited event to the server through MainActivity.actionCall, with the
 * JSON body handed in by the fragment. classId picks the target. Ids 0 and 1 address the existing
 * event by mEventID on an event-specific URL, while 2 and the default post to the collection URL.
 * Ids 0 and 2 also pass the fragment's attached files along with the event id, which is 0 for a
 * new event. Each request carries the fragment's mUcr as the ucr query parameter.
 */
package com.norvivan.androidapp.activity.messages;

import com.norvivan.androidapp.activity.MainActivity;

public final class EventDetailEditFragmentLambda21 implements Runnable {
    public final int classId;
    public final MainActivity activity;
    public final String body;
    public final EventDetailEditFragment fragment;

    public EventDetailEditFragmentLambda21(EventDetailEditFragment eventDetailEditFragment, MainActivity mainActivity, String str, int i) {
        this.classId = i;
        this.fragment = eventDetailEditFragment;
        this.activity = mainActivity;
        this.body = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.classId;
        EventDetailEditFragment eventDetailEditFragment = this.fragment;
        MainActivity mainActivity = this.activity;
        String str = this.body;
        // Only case 1 returns to MESSAGEEDIT; every other case names EVENTCREATE as the fragment
        // to return to.
        switch (i) {
            case 0:
                mainActivity.actionCall("https://app.example/api/v2/events/" + eventDetailEditFragment.mEventID + "?ucr=" + eventDetailEditFragment.mUcr, 3, str, 0, MainActivity.FragmentEnum.EVENTCREATE, eventDetailEditFragment.files, eventDetailEditFragment.mEventID);
                return;
            case 1:
                mainActivity.actionCall("https://app.example/api/v2/events/" + eventDetailEditFragment.mEventID + "?ucr=" + eventDetailEditFragment.mUcr, 3, str, 0, MainActivity.FragmentEnum.MESSAGEEDIT);
                return;
            // Without files, the default case uses the shorter actionCall overload.
            case 2:
                mainActivity.actionCall("https://app.example/api/v2/events?ucr=" + eventDetailEditFragment.mUcr, 2, str, 0, MainActivity.FragmentEnum.EVENTCREATE, eventDetailEditFragment.files, 0);
                return;
            default:
                mainActivity.actionCall("https://app.example/api/v2/events?ucr=" + eventDetailEditFragment.mUcr, 2, str, 0, MainActivity.FragmentEnum.EVENTCREATE);
                return;
        }
    }
}
