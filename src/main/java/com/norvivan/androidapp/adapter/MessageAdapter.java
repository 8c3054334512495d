/*
 * Backs a RecyclerView chat list with a SortedList of Message objects, and picks a sent or
 * received row layout by comparing each author with the active user id in Bestandsdaten. The
 * constructor fills the list through addAll, or inserts a single date-only placeholder when it
 * gets no messages, and attaches a scroll listener when the RecyclerView uses a
 * LinearLayoutManager. addAll decides whether an incoming list replaces the current one, is an
 * unchanged copy, or is merged in, and reports whether anything changed. onBindViewHolder compares
 * each message with the one before it to decide day separators, grouping by author and whether a
 * parent quote from findQuote is shown, then rewires the row's ConstraintLayout. refillList asks
 * the OnLoadMoreListener for older messages of the current thread, guarded by the shared loading
 * flag.
 */
package com.norvivan.androidapp.adapter;

import static androidx.constraintlayout.widget.ConstraintSet.BOTTOM;
import static androidx.constraintlayout.widget.ConstraintSet.LEFT;
import static androidx.constraintlayout.widget.ConstraintSet.PARENT_ID;
import static androidx.constraintlayout.widget.ConstraintSet.RIGHT;
import static androidx.constraintlayout.widget.ConstraintSet.TOP;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.elements.AvatarView;
import com.norvivan.androidapp.elements.ImFlexboxLayout;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Message;
import com.norvivan.androidapp.models.Messengerchannel;

import java.util.Date;
import java.util.List;

/**
 * Holds the list state and the per-row binding logic. Every public mutation of the list goes
 * through SortedList batched updates, so the RecyclerView is notified once per batch rather than
 * once per item.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * The two view type ids only need to differ from each other. getItemViewType returns one of
     * them and onCreateViewHolder and onBindViewHolder switch on it.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 111;

    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 222;
    /**
     * The live data set. Its order, and whether an added message replaces an equal one already in
     * it, are decided by the callback passed to the SortedList in the constructor.
     */
    public final SortedList<Message> messages;


    /**
     * Fixed at construction: the channel's firstMessageID when a channel is given and thread is
     * zero or negative, otherwise the thread id itself. This is separate from getFirstMessageID,
     * which reads the current first list item.
     */
    public final int firstMessageID;
    /**
     * Extra messages searched by findQuote after the adapter's own list. Every non-null element is
     * cast to Message, so the list must hold only Message objects or nulls.
     */
    public final List parents;
    public final Bestandsdaten bestandsdaten;
    /**
     * Pixel sizes for 2, 3, 4, 6 and 30 dp, computed once in the constructor for this device and
     * reused on every bind.
     */
    public final int twoDP;
    public final int threeDP;
    public final int fourDP;
    public final int sixDP;
    public final int thirtyDP;
    public final AdapterCallback adapterCallback;
    public OnLoadMoreListener onLoadMoreListener;
    /**
     * Id of the thread being shown. A message whose parentID equals it is treated as belonging to
     * this thread, so it gets no quote and, without replies of its own, no chevron.
     */
    public int thread;
    /**
     * Reset to true by clear.
     */
    public boolean firstMessageNotFound = true;
    /**
     * Resolves author ids to display names for quotes, name labels and avatars. It stays null when
     * bestandsdaten is null at construction.
     */
    public Cluster cluster;
    /**
     * Set to true by refillList before older messages are requested. While true, further
     * refillList calls return at once.
     */
    public boolean loading = false;
    public final Context context;

    public MessageAdapter(Context context,
                           List messages,
                          AdapterCallback callback,
                          Bestandsdaten bestandsdaten,
                          int thread,
                          RecyclerView newsRecyclerView,
                          Messengerchannel channel,
                          List parents) {

        Logger.log("MessageAdapter", Log.DEBUG, "new MessageAdapter: " + thread);

        this.context = context;
        adapterCallback = callback;
        this.thread = thread;
        this.bestandsdaten = bestandsdaten;
        this.parents = parents;
        // Example: thread 0 with a channel gives channel.firstMessageID, while thread 57 gives 57
        // whether or not a channel is passed.
        if (channel != null && thread <= 0)
            this.firstMessageID = channel.firstMessageID;
        else this.firstMessageID = thread;

        //convert dip to pixels once (Device Specific)
        DisplayMetrics disp = context.getResources().getDisplayMetrics();
        // applyDimension with DIP multiplies by the display density, and the int cast truncates.
        // At density 1.5, 3 dp is 4.5 px and is stored as 4, while 30 dp is 45 px.
        twoDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, disp);
        threeDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, disp);
        fourDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, disp);
        sixDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, disp);
        thirtyDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, disp);



        // With null Bestandsdaten the cluster stays null. getItemViewType then treats every row as
        // received, and findQuote returns an empty string.
        if (this.bestandsdaten == null) Logger.log("MessageAdapter", Log.ERROR, "BESTANDSDATEN NULL ON CREATE");
        else {
            cluster = this.bestandsdaten.getCentralCluster(this.bestandsdaten.activeUCR);
        }

        // The list must exist before addAll or clear can run below, because both operate on
        // this.messages.
        this.messages = new SortedList<>(Message.class, new MessageAdapter$1(this));
        // An empty input still produces one row: a Message built from the current date. The
        // received-row branch renders items flagged dateDummy as a date header with a no-messages
        // text.
        if (messages.isEmpty()) {
            Logger.log("MessageAdapter", Log.DEBUG, "messages.size() == 0 adding dummydate");
            // A freshly created SortedList is empty at this point, so the clear call only matters
            // if the callback inserts items itself.
            if (this.messages.size() > 0)
                clear();

            Date dummyDate = new Date();
            this.messages.add(new Message(dummyDate));
        } else  {
            Logger.log("MessageAdapter", Log.DEBUG, "new Adapter adding all");
            // The adapter list is empty here, so addAll skips its comparison logic and simply adds
            // every message in one batch.
            addAll(messages);
        }

        // The scroll listener is only attached for a LinearLayoutManager. It is given that
        // manager, so any other layout manager gets no listener at all.
        RecyclerView.LayoutManager layoutManager = newsRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

            newsRecyclerView.addOnScrollListener(new MessageAdapter$2(this, linearLayoutManager));
        }
    }


    /**
     * Builds the quote label for a parent message. It searches the adapter's own messages first,
     * then parents, and formats message_answer_to with the author name from the cluster and at
     * most the first 10 characters of the text. For example, "Hello world again" becomes "Hello
     * worl". It returns an empty string when the id is not found or when the context or cluster is
     * null.
     */
    private String findQuote(int messageId) {
        // Fields are copied into locals once so that every null check and the later use read the
        // same references.
        Context c = context;
        Cluster cluster = this.cluster;
        SortedList<Message> messages = this.messages;
        if (messages != null && cluster != null && c != null)
            for (int i = 0; i < messages.size(); i++) {
                Message msg = messages.get(i);
                if (msg != null && msg.id == messageId) {
                    return c.getResources().getString(R.string.message_answer_to, cluster.getConsumerName(msg.authorID),
                            msg.text.substring(0, Math.min(msg.text.length(), 10)));
                }
            }
        // The parents list is searched only when the id is not in the visible list, so a message
        // present in both is quoted from the adapter's copy.
        if (parents != null && cluster != null && c != null)
            for (Object p : parents) {
                Message msg = (Message) p;
                if (msg != null && msg.id == messageId)
                    return c.getResources().getString(R.string.message_answer_to, cluster.getConsumerName(msg.authorID),
                            msg.text.substring(0, Math.min(msg.text.length(), 10)));
            }
        return "";
    }

    /**
     * Merges messageList into the adapter and returns whether the caller should treat this as a
     * change. It clears first on a thread or channel switch. It returns false without touching the
     * list when the incoming list has the same size, the same last id, and matching ids and
     * tsUpdate values position by position. When the adapter is empty, messageList must not be
     * null, because isEmpty is called on it directly.
     */
    public boolean addAll(List<Message> messageList) {
        boolean changeOccured = true;
        Message firstMsgOld;
        int size = messages.size();
        if (size > 0) {
            // The second element, or the only one, serves as the reference message for comparing
            // old and new lists, here and in the matching line for the new list.
            firstMsgOld = messages.get((size > 1) ? 1 : 0);
            // An empty or null incoming list wipes the adapter. For null, the add loop below then
            // only logs, and the method returns true.
            if (messageList == null || messageList.isEmpty()) clear();
            else {
                Message firstMsgNew = messageList.get((messageList.size() > 1) ? 1 : 0);
                // Different parentID or messageChannelId on the reference messages means a
                // different conversation, so the old rows are dropped before the new ones are
                // added. A null reference on either side also counts as a switch.
                if (firstMsgOld == null || firstMsgNew == null || (firstMsgOld.parentID != firstMsgNew.parentID) ||
                        (firstMsgNew.messageChannelId != firstMsgOld.messageChannelId))
                    clear();//thread change
                else {
                    // When the sizes differ, only a log line is written and control falls through
                    // to the batched add with changeOccured still true.
                    if (messageList.size() != messages.size())
                        Logger.log("MessageAdapter", Log.DEBUG, "update different size");
                    else {
                        Logger.log("MessageAdapter", Log.DEBUG, "update with same size");
                        Message lastMessage = messages.get(messages.size() - 1);
                        Message lastNewMessage = messageList.get(messageList.size() - 1);
                        if (lastMessage != null) {
                            int lastMessageId = lastMessage.id;
                            if (lastNewMessage != null) {
                                int lastNewMessageId = lastNewMessage.id;
                                Log.i("MessageAdapter", lastMessageId + ": " + lastMessage.text);
                                Log.i("MessageAdapter", lastNewMessageId + ": " + lastNewMessage.text);

                                // The pairwise scan only runs when both last ids match. If the
                                // last ids differ, changeOccured stays true and the new list is
                                // added.
                                if (lastMessageId == lastNewMessageId) {
                                    boolean found = true;
                                    for (int i = 0; i < messages.size(); i++) {
                                        Message messageOld = messages.get(i);
                                        // The indexes line up because this branch requires
                                        // messageList and messages to have the same size.
                                        Message messageNew = messageList.get(i);
                                        if (messageOld == null || messageNew == null) continue;
                                        if (messageOld.id != messageNew.id) found = false;
                                        // A null tsUpdate on the new message is not counted as a
                                        // difference. For example, old tsUpdate T and new null
                                        // still counts as unchanged at that position.
                                        if (messageNew.tsUpdate != null && !messageNew.tsUpdate.equals(messageOld.tsUpdate)) found = false;
                                        if (!found) {
                                            // content changed, but the last message stays the same
                                            changeOccured = false;
                                            break;
                                        }
                                    }
                                    if (found) {
                                        Logger.log("MessageAdapter", Log.DEBUG, "addAll no change found!");
                                        // Early exit: identical content means no batch is started
                                        // and the list is left exactly as it was.
                                        return false;
                                    }
                                }
                                Logger.log("MessageAdapter", Log.DEBUG, changeOccured ? "new lastmessage " + lastNewMessageId : " same lastmessage");
                            } else changeOccured = false;
                        } else changeOccured = false;
                    }
                }
            }
        } else if (messageList.isEmpty()) {
            // An empty adapter receiving an empty list reports no change, though the empty batch
            // below still runs.
            changeOccured = false;
        }
        // All additions sit inside one batch, so the RecyclerView gets combined change
        // notifications when endBatchedUpdates is called.
        messages.beginBatchedUpdates();
        if (messageList != null) for (int i = 0; i < messageList.size(); i++) {
            Log.i("MessageAdapter", i + " adding " + messageList.get(i).text);
            messages.add(messageList.get(i));
        }
        else Logger.log("MessageAdapter", Log.ERROR, "messageList == null!");
        messages.endBatchedUpdates();
        return changeOccured;
    }

    /**
     * Removes every message in one batch and resets firstMessageNotFound.
     */
    public void clear() {
        SortedList<Message> messages = this.messages;
        messages.beginBatchedUpdates();
        firstMessageNotFound = true;
        while (messages.size() > 0) {
            // Removing from the end avoids shifting the remaining indexes on each removal.
            messages.removeItemAt(messages.size() - 1);
        }
        messages.endBatchedUpdates();
    }

    /**
     * Returns the id of the message at index 0 of the current list. It returns 0 for an empty list
     * and uses the sentinels -1 for a null list and -2 for a null first item, so callers must
     * treat values of 0 or below as having no real first message.
     */
    public int getFirstMessageID() {
        SortedList<Message> messages = this.messages;
        int firstMessageID;
        if (null == messages) {
            Logger.log("MessageAdapter", Log.ERROR, "getFirstMessageID() null");
            return -1;
        } else {
            if (messages.size() == 0) {
                firstMessageID = 0;
            } else {
                Message message = messages.get(0);
                if (message == null) {
                    Logger.log("MessageAdapter", Log.ERROR, "getFirstMessageId() returned message == null");
                    return -2;
                }
                firstMessageID = message.id;
                Log.i("MessageAdapter", "LLT getFirstMessage " + firstMessageID);
            }
            return firstMessageID;
        }
    }


    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        Message message = messages.get(position);
        // A row counts as sent only when the author matches the active user id. A null message or
        // missing Bestandsdaten falls back to the received layout.
        if (message != null && bestandsdaten != null && (message.authorID == bestandsdaten.activeUCR))
            return VIEW_TYPE_MESSAGE_SENT;
        return VIEW_TYPE_MESSAGE_RECEIVED;
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        MessageHolder messageHolder = null;
        // The holder subclass must match the view type, because onBindViewHolder casts to
        // SentMessageHolder or ReceivedMessageHolder based on this same value.
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_sent, parent, false);
            messageHolder = new SentMessageHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received, parent, false);
            messageHolder = new ReceivedMessageHolder(view);
        }

        final MessageHolder finalMessageHolder = messageHolder;
        // The row click, long-click and attachment click listeners are objects built from this
        // adapter, the holder and a selector number. They are created once per holder, not per
        // bind.
        messageHolder.itemview.setOnClickListener(new MessageAdapter$$ExternalSyntheticLambda0(this, messageHolder, 0));
        messageHolder.itemview.setOnLongClickListener(new MessageAdapter$$ExternalSyntheticLambda1(this, messageHolder, 0));
        // Reads finalMessageHolder.message when the tap happens, not when the listener is created.
        // A recycled holder therefore reports whatever message was last bound to it, which
        // onBindViewHolder stores before laying out the row.
        messageHolder.timeText.setOnClickListener(v -> adapterCallback.onMethodCallback(finalMessageHolder.message, false, v));
        messageHolder.attachments.setOnClickListener(new MessageAdapter$$ExternalSyntheticLambda0(this, messageHolder, 2));
        return messageHolder;
    }

    /**
     * Static inner class to initialize the views of rows
     */
    public static abstract class MessageHolder extends RecyclerView.ViewHolder {
        public final TextView messageText;
        public final TextView timeText;
        public final TextView quoteText;
        public final TextView dateText;
        public final ImFlexboxLayout flexboxLayout;
        public final TextView attachments;
        public final ConstraintLayout itemview;
        public Message message;

        public MessageHolder(View itemView) {
            super(itemView);
            // The cast requires the root of both row layouts to be a ConstraintLayout.
            // onBindViewHolder rewires that root with ConstraintSet.
            itemview = (ConstraintLayout) itemView;
            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            dateText = itemView.findViewById(R.id.dateView);
            quoteText = itemView.findViewById(R.id.quoteTV);
            attachments = itemView.findViewById(R.id.attachments);
            View bubbleContainer = itemView.findViewById(R.id.bubble_container);
            flexboxLayout = itemView.findViewById(R.id.flexbox);
        }
    }

    /**
     * Adds the author name label and avatar, which only received rows show.
     */
    public class ReceivedMessageHolder extends MessageHolder {
        public final TextView nameText;
        public final AvatarView avatarView;

        public ReceivedMessageHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatarView);
            nameText = itemView.findViewById(R.id.text_message_name);
        }
    }

    public class SentMessageHolder extends MessageHolder {
        public SentMessageHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // TEXT holds the text actually shown. It falls back to messenger_no_description when the
        // message text is null or empty and is later compared in length with the quote.
        String TEXT;
        SortedList<Message> messages = this.messages;
        Message item = messages.get(position);
        Message item2;
        // item2 is the message directly above. It drives the day separator, the grouping of
        // consecutive rows and the quote suppression, and it is null for the first row, which
        // therefore always shows a date.
        if (position > 0) item2 = messages.get(position - 1);
        else {
            item2 = null;
        }
        if (item == null) {
            Logger.log("MessageAdapter", Log.ERROR, "item == null " + (null == messages.get(position) ?
                            "and at pos" : "but not at pos"));
            return;
        }
        Attachment[] attachments = item.attachments;
        final int attachmentCount = item.attachmentCount;
        final String messageText = item.text;
        final int parentID = item.parentID;
        final int threadMessageCount = item.threadMessageCount;
        int viewType = holder.getItemViewType();


        switch (viewType) {
            case VIEW_TYPE_MESSAGE_SENT: {
                SentMessageHolder holder1 = (SentMessageHolder) holder;
                final TextView messageTV = holder1.messageText;
                TEXT = messageText;
                final TextView attachmentsTV = holder1.attachments;
                final TextView dateTV = holder1.dateText;
                final View itemView = holder1.itemView;
                final TextView quoteTV = holder1.quoteText;
                final ConstraintLayout itemview = holder1.itemview;
                final MessageAdapter messageAdapter = MessageAdapter.this;
                final Context context = messageAdapter.context;
                final int thirtyDP = messageAdapter.thirtyDP;
                final int twoDP = messageAdapter.twoDP;
                final int fourDP = messageAdapter.fourDP;
                final TextView timeText = holder1.timeText;
                // A trailing chevron appears when the message has thread replies or belongs to a
                // parent other than the shown thread. With thread 0, parentID 12 shows it. With
                // thread 12, parentID 12 and no replies, it does not.
                timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        !(threadMessageCount > 0 || (parentID > 0 && parentID != messageAdapter.thread)) ?
                                0 : R.drawable.ic_chevron_right_white_24dp, 0);
                ConstraintSet constraintSet1;
                holder1.message = item;
                if (messageText == null || messageText.isEmpty())
                    TEXT = context.getString(R.string.messenger_no_description);

                if (attachmentCount > 0) {

                    attachmentsTV.setVisibility(View.VISIBLE);
                    StringBuilder attachmentString = new StringBuilder();
                    // Attachment titles are concatenated with no separator. The loop walks the
                    // attachments array while the visibility check uses attachmentCount, so the
                    // two are expected to agree.
                    for (Attachment attachment : attachments) {
                        if (attachment != null)
                            attachmentString.append(attachment.title);
                    }
                    attachmentsTV.setText(attachmentString.toString());
                } else {
                    attachmentsTV.setVisibility(View.GONE);
                }
                // Same calendar day as the row above, compared through returnDayString(null): the
                // date header is hidden and the bubble is anchored to the top of the row.
                if (item2 != null && item.returnDayString(null).equals(item2.returnDayString(null))) {
                    timeText.setText(item.returnDateString());
                    messageTV.setText(TEXT);
                    dateTV.setVisibility(View.GONE);
                    // The quote is shown only when the parent differs from the previous row's
                    // parent and from the shown thread. A run of replies to the same parent
                    // therefore shows the quote once, on its first row.
                    if (parentID > 0 && parentID != item2.parentID && parentID != messageAdapter.thread) {
                        quoteTV.setVisibility(View.VISIBLE);
                        String quote = messageAdapter.findQuote(parentID);
                        quoteTV.setText(quote);
                        // A quote more than 10 characters longer than the text gets the wide
                        // layout, where the bubble spans the quote. For example, TEXT "ok" (length
                        // 2) with a 20-character quote exceeds 12 and uses it. Otherwise the
                        // bubble follows the flexbox.
                        if (quote.length() > TEXT.length() + 10) {
                            constraintSet1 = new ConstraintSet();
                            // clone copies the row's current constraints. Any connection not set
                            // again here keeps whatever an earlier bind of this recycled row
                            // applied, which is why each branch re-anchors the bubble, quote and
                            // flexbox.
                            constraintSet1.clone(itemview);
                            constraintSet1.connect(R.id.bubble_container, TOP, PARENT_ID, TOP);
                            constraintSet1.connect(R.id.bubble_container, RIGHT, R.id.quoteTV, RIGHT);
                            constraintSet1.connect(R.id.bubble_container, LEFT, R.id.quoteTV, LEFT);
                            // Clearing quoteTV drops its old anchors before it is pinned to the
                            // parent's right and top edges.
                            constraintSet1.clear(R.id.quoteTV);
                            constraintSet1.connect(R.id.quoteTV, RIGHT, PARENT_ID, RIGHT);
                            constraintSet1.connect(R.id.quoteTV, TOP, PARENT_ID, TOP);
                            constraintSet1.connect(R.id.flexbox, TOP, R.id.quoteTV, BOTTOM);
                            constraintSet1.applyTo(itemview);
                            itemView.setPadding(thirtyDP, twoDP, fourDP, twoDP);
                        } else {
                            constraintSet1 = new ConstraintSet();
                            constraintSet1.clone(itemview);
                            constraintSet1.connect(R.id.bubble_container, TOP, PARENT_ID, TOP);
                            constraintSet1.connect(R.id.bubble_container, RIGHT, R.id.flexbox, RIGHT);
                            constraintSet1.connect(R.id.bubble_container, LEFT, R.id.flexbox, LEFT);
                            constraintSet1.connect(R.id.quoteTV, LEFT, R.id.bubble_container, LEFT);
                            constraintSet1.connect(R.id.quoteTV, TOP, PARENT_ID, TOP);
                            constraintSet1.connect(R.id.flexbox, TOP, R.id.quoteTV, BOTTOM);
                            constraintSet1.applyTo(itemview);
                            itemView.setPadding(thirtyDP, twoDP, fourDP, twoDP);
                        }

                    } else {
                        quoteTV.setVisibility(View.GONE);
                        constraintSet1 = new ConstraintSet();
                        constraintSet1.clone(itemview);
                        constraintSet1.connect(R.id.bubble_container, TOP, PARENT_ID, TOP);
                        constraintSet1.connect(R.id.bubble_container, RIGHT, R.id.flexbox, RIGHT);
                        constraintSet1.connect(R.id.bubble_container, LEFT, R.id.flexbox, LEFT);
                        constraintSet1.connect(R.id.flexbox, TOP, PARENT_ID, TOP);
                        constraintSet1.applyTo(itemview);
                        // The negative top padding pulls a same-day unquoted sent row closer to
                        // the row above. Sent rows use 30 dp on the left and 4 dp on the right, so
                        // they sit toward the right.
                        itemView.setPadding(thirtyDP, -twoDP, fourDP, twoDP);

                    }
                    return;
                }
                // Reached only when the day differs from the row above or there is no row above.
                // The date header is shown and the bubble, quote and flexbox are anchored below
                // dateView.
                dateTV.setText(item.returnDayString(context));
                dateTV.setVisibility(View.VISIBLE);
                timeText.setText(item.returnDateString());
                messageTV.setText(TEXT);

                // item2 may be null here, since this is also the path for the first row, so the
                // parent comparison is guarded.
                if (parentID > 0 && (item2 == null || parentID != item2.parentID) && parentID != messageAdapter.thread) {
                    quoteTV.setVisibility(View.VISIBLE);
                    String quote = messageAdapter.findQuote(parentID);
                    quoteTV.setText(quote);
                    if (quote.length() > TEXT.length() + 10) {
                        constraintSet1 = new ConstraintSet();
                        constraintSet1.clone(itemview);
                        constraintSet1.connect(R.id.bubble_container, TOP, R.id.dateView, BOTTOM);
                        constraintSet1.connect(R.id.bubble_container, RIGHT, R.id.quoteTV, RIGHT);
                        constraintSet1.connect(R.id.bubble_container, LEFT, R.id.quoteTV, LEFT);
                        constraintSet1.clear(R.id.quoteTV);
                        constraintSet1.connect(R.id.quoteTV, RIGHT, PARENT_ID, RIGHT);
                        constraintSet1.connect(R.id.quoteTV, TOP, R.id.dateView, BOTTOM);
                        constraintSet1.connect(R.id.flexbox, TOP, R.id.quoteTV, BOTTOM);
                        constraintSet1.applyTo(itemview);
                        itemView.setPadding(thirtyDP, twoDP, fourDP, twoDP);
                    } else {
                        constraintSet1 = new ConstraintSet();
                        constraintSet1.clone(itemview);
                        constraintSet1.connect(R.id.bubble_container, TOP, R.id.dateView, BOTTOM);
                        constraintSet1.connect(R.id.bubble_container, RIGHT, R.id.flexbox, RIGHT);
                        constraintSet1.connect(R.id.bubble_container, LEFT, R.id.flexbox, LEFT);
                        constraintSet1.connect(R.id.quoteTV, LEFT, R.id.bubble_container, LEFT);
                        constraintSet1.connect(R.id.quoteTV, RIGHT, PARENT_ID, RIGHT);
                        constraintSet1.connect(R.id.quoteTV, TOP, R.id.dateView, BOTTOM);
                        constraintSet1.connect(R.id.flexbox, TOP, R.id.quoteTV, BOTTOM);
                        constraintSet1.applyTo(itemview);
                        itemView.setPadding(thirtyDP, twoDP, fourDP, twoDP);
                    }
                } else {
                    quoteTV.setVisibility(View.GONE);
                    constraintSet1 = new ConstraintSet();
                    constraintSet1.clone(itemview);
                    constraintSet1.connect(R.id.bubble_container, TOP, R.id.dateView, BOTTOM);
                    constraintSet1.connect(R.id.bubble_container, RIGHT, R.id.flexbox, RIGHT);
                    constraintSet1.connect(R.id.bubble_container, LEFT, R.id.flexbox, LEFT);
                    constraintSet1.connect(R.id.quoteTV, LEFT, R.id.bubble_container, LEFT);
                    constraintSet1.connect(R.id.flexbox, TOP, R.id.dateView, BOTTOM);
                    constraintSet1.applyTo(itemview);
                    itemView.setPadding(thirtyDP, twoDP, fourDP, twoDP);
                }
            }
            break;
            case VIEW_TYPE_MESSAGE_RECEIVED: {
                ReceivedMessageHolder holder1 = (ReceivedMessageHolder) holder;
                final TextView attachmentsTV = holder1.attachments;
                final View itemView = holder1.itemView;
                final ImFlexboxLayout flexboxLayout = holder1.flexboxLayout;
                TEXT = messageText;
                final TextView messageTV = holder1.messageText;
                final TextView nameText = holder1.nameText;
                final TextView quoteTV = holder1.quoteText;
                final AvatarView avatarView = holder1.avatarView;
                final TextView dateTV = holder1.dateText;
                final ConstraintLayout itemview = holder1.itemview;
                final MessageAdapter messageAdapter = MessageAdapter.this;
                final Cluster cluster = messageAdapter.cluster;
                final Context context = messageAdapter.context;
                final int thirtyDP = messageAdapter.thirtyDP;
                final int twoDP = messageAdapter.twoDP;
                final int threeDP = messageAdapter.threeDP;
                final int fourDP = messageAdapter.fourDP;
                final int sixDP = messageAdapter.sixDP;
                final TextView timeText = holder1.timeText;
                int consumerId = item.authorID;
                timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        !(threadMessageCount > 0 || (parentID > 0 && (parentID != messageAdapter.thread))) ?
                                0 : R.drawable.ic_chevron_right_white_24dp, 0);
                final ConstraintSet constraintSet;
                holder1.message = item;
                // The background is reset on every bind so that a recycled row does not keep a
                // color set elsewhere.
                itemview.setBackgroundColor(Color.TRANSPARENT);
                // Deleted messages show only the deleted text and an optional date header. They
                // return before the text fallback and the attachment handling, and hide the
                // attachment view directly.
                if (item.deleted) {
                    messageTV.setText(R.string.messenger_message_deleted);
                    flexboxLayout.setPadding(threeDP, sixDP, threeDP, sixDP);
                    avatarView.setVisibility(View.GONE);
                    timeText.setVisibility(View.GONE);
                    quoteTV.setVisibility(View.GONE);
                    nameText.setVisibility(View.GONE);
                    // The date header is hidden when the row above has the same day string, as in
                    // the other branches.
                    if (item2 != null && item.returnDayString(null).equals(item2.returnDayString(null))) {
                        dateTV.setVisibility(View.GONE);
                        constraintSet = new ConstraintSet();
                        constraintSet.clone(itemview);
                        constraintSet.connect(R.id.bubble_container, TOP, PARENT_ID, TOP);
                        constraintSet.connect(R.id.flexbox, TOP, PARENT_ID, TOP);
                        constraintSet.connect(R.id.bubble_container, LEFT, PARENT_ID, LEFT);
                        constraintSet.applyTo(itemview);
                    } else {
                        dateTV.setText(item.returnDayString(context));
                        dateTV.setVisibility(View.VISIBLE);
                        constraintSet = new ConstraintSet();
                        constraintSet.clone(itemview);
                        constraintSet.connect(R.id.bubble_container, TOP, dateTV.getId(), BOTTOM);
                        constraintSet.connect(R.id.flexbox, TOP, dateTV.getId(), BOTTOM);
                        constraintSet.connect(R.id.bubble_container, LEFT, PARENT_ID, LEFT);
                        constraintSet.applyTo(itemview);
                    }

                    attachmentsTV.setVisibility(View.GONE);
                    // Received rows mirror the sent padding, with 4 dp on the left and 30 dp on
                    // the right, so they sit toward the left.
                    itemView.setPadding(fourDP, twoDP, thirtyDP, twoDP);
                    return;
                }
                if (TEXT == null || TEXT.isEmpty())
                    TEXT = context.getString(R.string.messenger_no_description);

                if (attachmentCount > 0) {

                    attachmentsTV.setVisibility(View.VISIBLE);
                     StringBuilder attachmentString = new StringBuilder();
                    for (Attachment attachment : attachments) {
                        if (attachment != null)
                            attachmentString.append(attachment.title);
                    }
                    attachmentsTV.setText(attachmentString.toString());
                } else {
                    attachmentsTV.setVisibility(View.GONE);
                }
                if (item2 != null && item.returnDayString(null).equals(item2.returnDayString(null))) {
                    // Consecutive messages by the same known author (id above 0) under the same
                    // parent are grouped. Name, avatar and quote are hidden and the negative top
                    // padding pulls the row up. For example, author 5 following author 5, both
                    // with parent 0, groups.
                    if (consumerId == item2.authorID && consumerId > 0 && parentID == item2.parentID) {
                        dateTV.setVisibility(View.GONE);
                        nameText.setVisibility(View.GONE);
                        quoteTV.setVisibility(View.GONE);
                        avatarView.setVisibility(View.GONE);
                        messageTV.setText(TEXT);
                        flexboxLayout.setPadding(0, sixDP, 0, sixDP);
                        itemView.setPadding(fourDP, -twoDP, thirtyDP, twoDP);
                        timeText.setVisibility(View.VISIBLE);
                        timeText.setText(item.returnDateString());
                        ConstraintSet constraintSet2 = new ConstraintSet();
                        constraintSet2.clone(itemview);
                        constraintSet2.connect(R.id.bubble_container, TOP, PARENT_ID, TOP);
                        constraintSet2.connect(R.id.bubble_container, LEFT, PARENT_ID, LEFT);
                        constraintSet2.connect(R.id.flexbox, TOP, PARENT_ID, TOP);
                        constraintSet2.applyTo(itemview);
                        // Returns before the final padding call at the end of the branch, so the
                        // -twoDP top padding set above stays in effect.
                        return;
                    } else {
                        dateTV.setVisibility(View.GONE);
                        messageTV.setText(TEXT);
                        nameText.setVisibility(View.VISIBLE);
                        timeText.setVisibility(View.VISIBLE);
                        timeText.setText(item.returnDateString());
                        ConstraintSet constraintSet2;
                        flexboxLayout.setPadding(0, 0, 0, sixDP);
                        // Same day but a different author or parent: the name label and avatar are
                        // shown again. The quote here checks only parentID against the thread, not
                        // against the previous row's parent.
                        String consumerName = cluster.getConsumerName(consumerId);
                        nameText.setText(consumerName);
                        if (parentID > 0 && parentID != messageAdapter.thread) {
                            quoteTV.setVisibility(View.VISIBLE);
                            quoteTV.setText(messageAdapter.findQuote(parentID));
                        } else {
                            quoteTV.setVisibility(View.GONE);
                        }
                        avatarView.setVisibility(View.VISIBLE);
                        avatarView.bind(consumerName);
                        itemView.setPadding(fourDP, twoDP, thirtyDP, twoDP);
                        constraintSet2 = new ConstraintSet();
                        constraintSet2.clone(itemview);
                        constraintSet2.connect(R.id.text_message_name, TOP, PARENT_ID, TOP);
                        constraintSet2.connect(R.id.bubble_container, LEFT, avatarView.getId(), RIGHT);
                        // The flexbox is placed under the quote whenever parentID is positive and
                        // under the name otherwise.
                        constraintSet2.connect(R.id.flexbox, TOP, parentID > 0 ? R.id.quoteTV : R.id.text_message_name, BOTTOM);
                        constraintSet2.connect(R.id.bubble_container, TOP, PARENT_ID, TOP);
                        constraintSet2.applyTo(itemview);
                    }
                } else {

                    dateTV.setText(item.returnDayString(context));
                    dateTV.setVisibility(View.VISIBLE);
                    // The placeholder row that the constructor adds for an empty conversation: it
                    // shows only the date header and the no-messages text.
                    if (item.dateDummy) {
                        avatarView.setVisibility(View.GONE);
                        nameText.setVisibility(View.GONE);
                        quoteTV.setVisibility(View.GONE);
                        timeText.setVisibility(View.GONE);
                        messageTV.setText(R.string.messenger_no_messages);
                        ConstraintSet constraintSet2 = new ConstraintSet();
                        flexboxLayout.setPadding(0, sixDP, 0, sixDP);
                        constraintSet2.clone(itemview);
                        constraintSet2.connect(R.id.bubble_container, TOP, dateTV.getId(), BOTTOM);
                        constraintSet2.connect(R.id.flexbox, TOP, dateTV.getId(), BOTTOM);
                        constraintSet2.connect(R.id.bubble_container, LEFT, PARENT_ID, LEFT);
                        constraintSet2.applyTo(itemview);
                    } else {
                        String consumerName = cluster.getConsumerName(consumerId);
                        nameText.setVisibility(View.VISIBLE);
                        nameText.setText(consumerName);
                        // On a new day the quote is shown for any positive parentID, without the
                        // thread comparison used on same-day rows.
                        if (parentID > 0) {
                            quoteTV.setVisibility(View.VISIBLE);
                            quoteTV.setText(messageAdapter.findQuote(parentID));
                        } else {
                            quoteTV.setVisibility(View.GONE);
                        }
                        avatarView.setVisibility(View.VISIBLE);
                        avatarView.bind(consumerName);
                        timeText.setVisibility(View.VISIBLE);
                        timeText.setText(item.returnDateString());
                        messageTV.setText(TEXT);

                        flexboxLayout.setPadding(0, 0, 0, sixDP);

                        ConstraintSet constraintSet2 = new ConstraintSet();
                        constraintSet2.clone(itemview);
                        constraintSet2.connect(R.id.bubble_container, LEFT, avatarView.getId(), RIGHT);
                        constraintSet2.connect(R.id.bubble_container, TOP, R.id.dateView, BOTTOM);
                        constraintSet2.connect(R.id.text_message_name, TOP, R.id.dateView, BOTTOM);
                        constraintSet2.connect(R.id.flexbox, TOP, parentID > 0 ? R.id.quoteTV : R.id.text_message_name, BOTTOM);
                        constraintSet2.applyTo(itemview);
                    }
                }
                // Final padding for the new-day paths, placeholder included. The other same-day
                // path has already set the same values, and the grouped path returned earlier.
                itemView.setPadding(fourDP, twoDP, thirtyDP, twoDP);
            }
            break;
        }
    }

    /**
     * Implemented by the host to receive row events. Taps on the time label call onMethodCallback
     * with the bound message, false and the tapped view.
     */
    public interface AdapterCallback {
        void onMethodCallback(Message item, boolean b, View v);
        void downloadCallback(Message message);
    }

    public interface OnTaskCompleted {
        void onTaskCompleted(Boolean empty);
    }

    /**
     * Called by refillList with the adapter's current thread id. It must be assigned before
     * refillList runs, because it is called without a null check.
     */
    public interface OnLoadMoreListener {
        void loadOlderMessages(int thread);
    }

    /**
     * Requests older messages once at a time. It does nothing while loading is true or the list is
     * empty. loading is set to true before the first item is checked, so even a null first item
     * leaves it true until it is set back to false.
     */
    private void refillList() {

        if (loading || messages.size() == 0) {
           return;
        }
        Message item = messages.get(0);
        loading = true;
        if (item != null) {

            onLoadMoreListener.loadOlderMessages(thread);
        }
        else
            Logger.log("MessageAdapter", Log.DEBUG, "refillMessagesList: item == null");
    }

}
