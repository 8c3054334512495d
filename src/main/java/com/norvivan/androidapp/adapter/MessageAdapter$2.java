/*
 * This scroll listener asks for older messages when the user scrolls up near the top of the list.
 * It shares state with the adapter. Paging stops once the entry at index 0 has the id
 * firstMessageID. The loading flag blocks a second request, and this listener only ever sets it to
 * true. The adapter's thread is passed to the load-more listener.
 */
package com.norvivan.androidapp.adapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Message;

class MessageAdapter$2 extends RecyclerView.OnScrollListener {
    public final /* synthetic */ LinearLayoutManager linearLayoutManager;
    public final /* synthetic */ MessageAdapter messageAdapter;

    public MessageAdapter$2(MessageAdapter messageAdapter, LinearLayoutManager linearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager;
        this.messageAdapter = messageAdapter;
    }

    public void onScrolled(RecyclerView recyclerView, int i, int i2) {
        // Only upward scrolls, which have a negative dy, are handled; downward scrolls and passes
        // with dy 0 do nothing.
        if (i2 < 0) {
            MessageAdapter messageAdapter = this.messageAdapter;
            if (messageAdapter.firstMessageNotFound) {
                SortedList messages = messageAdapter.messages;
                if (messages.size() > 0) {
                    Message message = (Message) messages.get(0);
                    // Once index 0 holds firstMessageID, firstMessageNotFound is cleared and
                    // nothing here sets it again, so paging stops for good.
                    if (message != null && message.id == this.messageAdapter.firstMessageID) {
                        Logger.log("MessageAdapter", 3, "first message found");
                        this.messageAdapter.firstMessageNotFound = false;
                    }
                }
            }
            if (this.messageAdapter.firstMessageNotFound) {
                MessageAdapter messageAdapter2 = this.messageAdapter;
                boolean z = messageAdapter2.loading;
                LinearLayoutManager linearLayoutManager = this.linearLayoutManager;
                Logger.log("MessageAdapter", 3, "onScrolled FirstMessage not found " + z + " " + linearLayoutManager.findFirstVisibleItemPosition());
                if (!this.messageAdapter.loading) {
                    MessageAdapter messageAdapter3 = this.messageAdapter;
                    // Loading starts when the first visible position is 10 or less. For example,
                    // position 8 gives -2 and loads, while position 11 gives 1 and does not.
                    if (linearLayoutManager.findFirstVisibleItemPosition() - 10 <= 0) {
                        MessageAdapter.OnLoadMoreListener onLoadMoreListener = messageAdapter3.onLoadMoreListener;
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.loadOlderMessages(messageAdapter3.thread);
                        }
                        // loading is set even when no listener is attached, so in that case no
                        // request is made and paging stays blocked.
                        this.messageAdapter.loading = true;
                    }
                }
            }
        }
    }
}
