/*
 * A single click listener serves three message-row actions, and the id given at construction picks
 * one. Ids 0 and 1 pass the holder's message and row view to the adapter callback, with false and
 * true respectively. Any other id starts a download when the message has attachments and otherwise
 * acts like id 0. Each branch reads the holder's message at click time, so a recycled holder
 * reports whatever message it holds now, and a null message is only logged.
 */
package com.norvivan.androidapp.adapter;

import android.view.View;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Message;

public final /* synthetic */ class MessageAdapter$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MessageAdapter f$0;
    public final /* synthetic */ MessageAdapter.MessageHolder f$1;

    /**
     * Both references are kept for the listener's lifetime, so every click reads the current
     * fields of this same holder and adapter.
     */
    public /* synthetic */ MessageAdapter$$ExternalSyntheticLambda0(MessageAdapter messageAdapter, MessageAdapter.MessageHolder messageHolder, int i) {
        this.$r8$classId = i;
        this.f$0 = messageAdapter;
        this.f$1 = messageHolder;
    }

    public final void onClick(View view) {
        int i = this.$r8$classId;
        MessageAdapter.MessageHolder messageHolder = this.f$1;
        MessageAdapter messageAdapter = this.f$0;
        // Example: built with id 1, a click on a holder showing message 42 calls
        // onMethodCallback(message42, true, itemview).
        switch (i) {
            case 0:
                Message message = messageHolder.message;
                if (message != null) {
                    MessageAdapter.AdapterCallback adapterCallback = messageAdapter.adapterCallback;
                    View view2 = messageHolder.itemview;
                    adapterCallback.onMethodCallback(message, false, view2);
                    return;
                }
                Logger.log("MessageAdapter", 6, "onclick holder null");
                return;
            case 1:
                Message message2 = messageHolder.message;
                if (message2 != null) {
                    MessageAdapter.AdapterCallback adapterCallback2 = messageAdapter.adapterCallback;
                    View view3 = messageHolder.itemview;
                    adapterCallback2.onMethodCallback(message2, true, view3);
                    return;
                }
                Logger.log("MessageAdapter", 6, "onclick holder null");
                return;
            // Any id other than 0 or 1 lands here, for example 2 or 7.
            default:
                Message message3 = messageHolder.message;
                if (message3 != null) {
                    int i2 = message3.attachmentCount;
                    MessageAdapter.AdapterCallback adapterCallback3 = messageAdapter.adapterCallback;
                    // An attachmentCount of 0 or below falls through to the plain callback with
                    // false, the same as id 0.
                    if (i2 > 0) {
                        adapterCallback3.downloadCallback(message3);
                        return;
                    }
                    View view4 = messageHolder.itemview;
                    adapterCallback3.onMethodCallback(message3, false, view4);
                    return;
                }
                Logger.log("MessageAdapter", 6, "onclick holder null");
                return;
        }
    }
}
