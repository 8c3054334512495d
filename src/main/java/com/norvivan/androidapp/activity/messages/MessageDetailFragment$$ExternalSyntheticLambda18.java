/*
 * Listens for layout changes of a view and, when its bottom edge has moved, schedules follow-up
 * work on the fragment's message list 100 ms later. The fragment's static lltExecuted counter
 * decides which runnable is posted: above zero, one that gets only the fragment; otherwise, one
 * that also gets the list adapter.
 */
package com.norvivan.androidapp.activity.messages;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

public final class MessageDetailFragment$$ExternalSyntheticLambda18 implements View.OnLayoutChangeListener {
    public final MessageDetailFragment f$0;

    public MessageDetailFragment$$ExternalSyntheticLambda18(MessageDetailFragment messageDetailFragment) {
        this.f$0 = messageDetailFragment;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        String str;
        // The log line records both edge checks. For example, bottom moving from 1200 to 900 with
        // top unchanged gives "onLayoutChange  posting  top stayed". Only the bottom comparison
        // affects what happens below.
        StringBuilder sb = new StringBuilder("onLayoutChange ");
        if (bottom != oldBottom) {
            str = " posting ";
        } else {
            str = " not posting";
        }
        sb.append(str);
        if (oldTop != top) {
            str = " top changed ";
        } else {
            str = " top stayed";
        }
        sb.append(str);
        Log.i("MessageDetFrag", sb.toString());
        // Only react when the bottom edge moved, e.g. when the keyboard opens or closes
        if (bottom == oldBottom) {
            Log.i("MessageDetFrag", "OnLayoutChange: Do nothing.");
            return;
        }
        MessageDetailFragment messageDetailFragment = this.f$0;
        RecyclerView.Adapter adapter = messageDetailFragment.recyclerView.getAdapter();
        // Without an adapter nothing is posted; the case is logged and reported to Sentry as a new
        // NullPointerException.
        if (adapter == null) {
            Logger.log("MessageDetFrag", 6, "OnLayoutChange adapter == null!");
            Sentry.captureException(new NullPointerException());
        } else if (MessageDetailFragment.lltExecuted > 0) {
            Log.i("MessageDetFrag", "LLT exe 1 " + MessageDetailFragment.lltExecuted);
            // Both branches post to the RecyclerView with the same 100 ms delay, so the work runs
            // later on the view's thread instead of inside this layout callback.
            messageDetailFragment.recyclerView.postDelayed(new MessageDetailFragment$$ExternalSyntheticLambda0(messageDetailFragment, 3), 100L);
        } else {
            messageDetailFragment.recyclerView.postDelayed(new MessageDetailFragment$$ExternalSyntheticLambda15(messageDetailFragment, adapter, 4), 100L);
        }
    }
}
