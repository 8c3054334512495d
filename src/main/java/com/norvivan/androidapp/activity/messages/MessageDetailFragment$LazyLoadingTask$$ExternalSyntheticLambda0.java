/*
 * Runnable that passes the boolean captured at construction to the current listener of a
 * LazyLoadingTask.
 */
package com.norvivan.androidapp.activity.messages;

import com.norvivan.androidapp.adapter.MessageAdapter;
import com.norvivan.androidapp.helper.Logger;

public final class MessageDetailFragment$LazyLoadingTask$$ExternalSyntheticLambda0 implements Runnable {
    public final MessageDetailFragment.LazyLoadingTask f$0;
    public final boolean f$1;

    public MessageDetailFragment$LazyLoadingTask$$ExternalSyntheticLambda0(MessageDetailFragment.LazyLoadingTask lazyLoadingTask, boolean z) {
        this.f$0 = lazyLoadingTask;
        this.f$1 = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The listener is read when the runnable runs, not when it is built, so a listener cleared
        // in the meantime is only logged here and not called.
        MessageAdapter.OnTaskCompleted onTaskCompleted = this.f$0.listener;
        if (onTaskCompleted != null) {
            onTaskCompleted.onTaskCompleted(this.f$1);
        } else {
            Logger.log("MessageDetFrag", 6, "LLT listener null after handler post");
        }
    }
}
