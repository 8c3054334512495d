/*
 * Runnable that performs one of several actions on a MessageDetailFragment, chosen by $r8$classId.
 * Id 0 snapshots the fragment's parent and channel IDs and builds a filter from them. It passes
 * that filter and bestandsdaten to Message.createFromJson, then hands the resulting Pair to
 * MessageDetailFragment$$ExternalSyntheticLambda11 (id 0) on the UI thread. Ids 1 to 3
 * smooth-scroll the recycler view, and any other id calls updateView.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.util.Pair;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Message;

public final class MessageDetailFragment$$ExternalSyntheticLambda0 implements Runnable {
    public final int $r8$classId;
    public final MessageDetailFragment f$0;

    public MessageDetailFragment$$ExternalSyntheticLambda0(MessageDetailFragment messageDetailFragment, int i) {
        this.$r8$classId = i;
        this.f$0 = messageDetailFragment;
    }

    @Override
    public final void run() {
        String str;
        int i = this.$r8$classId;
        MessageDetailFragment messageDetailFragment = this.f$0;
        switch (i) {
            case 0:
                // The flag is set here and checked again once the query returns; Lambda11 id 0
                // clears it when it finishes, so setting it false in between drops this result.
                messageDetailFragment.dbLoadingTask_running = true;
                // The IDs are copied into dbLoadingTask_ fields so the filter and the later log
                // match the values at task start, even if parentID or messageChannelID change
                // while the query runs.
                messageDetailFragment.dbLoadingTask_parentID = messageDetailFragment.parentID;
                messageDetailFragment.dbLoadingTask_messageChannelID = messageDetailFragment.messageChannelID;
                // Example: parentID 42 and channel 7 give "message_channel_id = 7 AND (parent_id =
                // 42 OR message_id = 42)", which selects the thread's root plus its replies. A
                // parentID of 0 or less selects the whole channel.
                if (messageDetailFragment.dbLoadingTask_parentID > 0) {
                    str = "message_channel_id = " + messageDetailFragment.dbLoadingTask_messageChannelID + " AND (parent_id = " + messageDetailFragment.dbLoadingTask_parentID + " OR message_id = " + messageDetailFragment.dbLoadingTask_parentID + ")";
                } else {
                    str = "message_channel_id = " + messageDetailFragment.dbLoadingTask_messageChannelID;
                }
                Logger.log("MessageDetFrag", 3, "sql ".concat(str));
                Pair createFromJson = Message.createFromJson(messageDetailFragment.bestandsdaten, str);
                Logger.log("MessageDetFrag", 3, "sql returned");
                Activity activity = messageDetailFragment.getActivity();
                // The result reaches the UI only if the flag is still set, an activity exists and
                // the fragment is added; otherwise the reason is logged and the Pair is discarded.
                if (messageDetailFragment.dbLoadingTask_running && activity != null && messageDetailFragment.isAdded()) {
                    activity.runOnUiThread(new MessageDetailFragment$$ExternalSyntheticLambda11(messageDetailFragment, createFromJson, 0));
                    return;
                }
                // The log reason is chosen in order: a cleared flag first, then a null activity,
                // otherwise not added.
                Logger.log("MessageDetFrag", 6, "DbloadingTask not returning:".concat(messageDetailFragment.dbLoadingTask_running ? activity == null ? "activity == null" : "notadded" : "dbloadingtask not running"));
                return;
            case 1:
                // lltExecuted is static, so it is shared by all fragments. It is reset to 0 after
                // use so a later load does not reuse the old position; this case scrolls 10 rows
                // past it.
                messageDetailFragment.recyclerView.smoothScrollToPosition(MessageDetailFragment.lltExecuted + 10);
                MessageDetailFragment.lltExecuted = 0;
                return;
            case 2:
                messageDetailFragment.recyclerView.smoothScrollToPosition(messageDetailFragment.messageAdapter.messages.size() - 1);
                return;
            case 3:
                messageDetailFragment.recyclerView.smoothScrollToPosition(MessageDetailFragment.lltExecuted);
                MessageDetailFragment.lltExecuted = 0;
                return;
            default:
                messageDetailFragment.updateView();
                return;
        }
    }
}
