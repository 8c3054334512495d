/*
 * Builds the message-channel request for MainActivity.actionCall and sends it with the given body.
 * The URL either targets one existing channel by its ID or targets the channel collection.
 */
package com.norvivan.androidapp.activity.messages;

import com.norvivan.androidapp.activity.MainActivity;

public final class MCEditFragmentLambda0 implements Runnable {
    // 0 = update the existing message channel, otherwise create a new one
    public final int classId;
    public final MainActivity activity;
    public final MCEditFragment fragment;
    public final String body;

    /**
     * The fragment is kept, not its values, so the channel ID and ucr are taken from it only when
     * run() executes.
     */
    public MCEditFragmentLambda0(MCEditFragment mCEditFragment, MainActivity mainActivity, String str, int i) {
        this.classId = i;
        this.fragment = mCEditFragment;
        this.activity = mainActivity;
        this.body = str;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                // mMCID and mUcr are read at this moment, so changes made to the fragment after
                // construction are included in the URL.
                this.activity.actionCall("https://app.messaging.example/api/v2/message-channels/" + this.fragment.mMCID + "?ucr=" + this.fragment.mUcr, 3, this.body, 0, MainActivity.FragmentEnum.MCCREATE);
                return;
            default:
                this.activity.actionCall("https://app.messaging.example/api/v2/message-channels?ucr=" + this.fragment.mUcr, 2, this.body, 0, MainActivity.FragmentEnum.MCCREATE);
                return;
        }
    }
}
