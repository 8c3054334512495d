/*
 * Keeps a SortedList of messages ordered by id and turns each change in that list into the
 * matching range notification on the owning adapter. The item and content checks decide whether an
 * added message is new, replaces an existing row, or only needs a redraw.
 */
package com.norvivan.androidapp.adapter;

import android.util.Log;

import androidx.recyclerview.widget.SortedList;

import com.norvivan.androidapp.models.Message;

import java.util.Date;

class MessageAdapter$1 extends SortedList.Callback<Message> {
    public final /* synthetic */ MessageAdapter messageAdapter;

    public MessageAdapter$1(MessageAdapter messageAdapter) {
        this.messageAdapter = messageAdapter;
    }

    public void onChanged(int i, int i2) {
        Log.i("MessageAdapter", i + " onChanged " + i2);
        this.messageAdapter.notifyItemRangeChanged(i, i2);
    }

    public void onInserted(int i, int i2) {
        this.messageAdapter.notifyItemRangeInserted(i, i2);
    }

    public void onRemoved(int i, int i2) {
        this.messageAdapter.notifyItemRangeRemoved(i, i2);
    }

    public void onMoved(int i, int i2) {
        this.messageAdapter.notifyItemMoved(i, i2);
    }

    /**
     * Messages are ordered by id alone, so two messages with the same id take the same position.
     */
    public int compare(Message message, Message message2) {
        return Integer.compare(message.id, message2.id);
    }

    /**
     * Content matches when id and thread agree. If both timestamps exist, they decide; otherwise,
     * if both texts exist, the texts decide; if neither pair is complete, the messages count as
     * the same. Example: equal ids and threads, one tsUpdate null, and texts "a" and "b" give
     * false.
     */
    public boolean areContentsTheSame(Message message, Message message2) {
        if (message.id != message2.id || message.thread != message2.thread) {
            return false;
        }
        Date date = message.tsUpdate;
        if (date != null) {
            Date date2 = message2.tsUpdate;
            if (date2 != null) {
                return date.equals(date2);
            }
        }
        String str = message.text;
        if (str != null) {
            String str2 = message2.text;
            if (str2 != null) {
                return str.equals(str2);
            }
        }
        return true;
    }

    /**
     * Same item means same id, consistent with compare, so an updated copy of a message replaces
     * its row instead of adding a second one.
     */
    public boolean areItemsTheSame(Message message, Message message2) {
        return message.id == message2.id;
    }
}
