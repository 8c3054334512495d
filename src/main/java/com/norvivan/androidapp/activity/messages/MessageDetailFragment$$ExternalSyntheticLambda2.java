/*
 * Handles clicks for several controls of the message detail screen with one listener class,
 * picking the action from the integer given at construction. Every action works on state of the
 * held fragment. replyToMessage drives deletion, download and the reply hint. messageET and
 * attachable decide between sending and attaching. messageChannelID and bestandsdaten.activeUCR
 * identify the channel for network calls and dialogs. Network work runs on new threads, so the
 * click returns at once, and exceptions raised while preparing a request are caught and logged.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.material.textfield.TextInputLayout;

import io.sentry.Sentry;

import org.json.JSONObject;

public final class MessageDetailFragment$$ExternalSyntheticLambda2 implements View.OnClickListener {
    // Selects which click action this listener performs
    public final int $r8$classId;
    public final MessageDetailFragment f$0;

    public MessageDetailFragment$$ExternalSyntheticLambda2(MessageDetailFragment messageDetailFragment, int i) {
        this.$r8$classId = i;
        this.f$0 = messageDetailFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        int i = this.$r8$classId;
        MessageDetailFragment messageDetailFragment = this.f$0;
        switch (i) {
            case 0:
                // Deletion needs a selected message; with replyToMessage null the click does
                // nothing.
                if (messageDetailFragment.replyToMessage != null) {
                    try {
                        Activity activity = messageDetailFragment.getActivity();
                        int messageId = messageDetailFragment.replyToMessage.id;
                        Logger.log("MessageDetFrag", 3, "delete message: " + messageId);
                        if (activity instanceof MainActivity) {
                            // The server call and the local deleteMessages run on a thread that is
                            // started but not joined. toolbar(CANCEL) below therefore runs at
                            // once, before the server or local store has been updated.
                            new Thread(() -> {
                                new ServiceHandler(activity).makeServiceCall(3, "https://service.example/api/v2/messages/delete?type=delete&id=" + messageId
                                        + "&ucr=" + messageDetailFragment.bestandsdaten.activeUCR);
                                messageDetailFragment.bestandsdaten.deleteMessages(messageId);
                            }).start();
                            messageDetailFragment.toolbar(MessageDetailFragment.Action.CANCEL, null);
                            return;
                        } else {
                            // When the host is not MainActivity nothing is deleted, and the host's
                            // class name is sent to Sentry inside a ClassCastException.
                            Sentry.captureException(new ClassCastException(activity.getLocalClassName()));
                            return;
                        }
                    } catch (Exception e) {
                        Logger.log("MessageDetFrag", 6, "delete failed " + e, e);
                        return;
                    }
                }
                return;
            case 1:
                messageDetailFragment.onBackPressed();
                return;
            case 2:
                // With text present the button sends a message. With an empty field it adds an
                // attachment when attachable is set, and otherwise does nothing.
                if (!messageDetailFragment.messageET.getText().toString().isEmpty()) {
                    try {
                        JSONObject payload = new JSONObject();
                        JSONObject message = new JSONObject();
                        String text = messageDetailFragment.messageET.getText().toString();
                        if (text.isEmpty()) {
                            return;
                        }
                        message.put("text", text);
                        message.put("message_channel_id", messageDetailFragment.messageChannelID);
                        // A reply targets the selected message only while threadCancel is visible
                        // (0 is View.VISIBLE); otherwise the fragment's own parentID is used. For
                        // example, replyToMessage.id 42 with the cancel control hidden still sends
                        // parentID.
                        if (messageDetailFragment.replyToMessage != null && messageDetailFragment.threadCancel.getVisibility() == 0) {
                            message.put("parent_id", messageDetailFragment.replyToMessage.id);
                        } else {
                            message.put("parent_id", messageDetailFragment.parentID);
                        }
                        // The resulting body has the shape
                        // {"Message":{"text":...,"message_channel_id":...,"parent_id":...}}.
                        payload.put("Message", message);
                        Activity activity = messageDetailFragment.getActivity();
                        String payloadJson = payload.toString();
                        Logger.log("MessageDetFrag", 3, "new message: " + payloadJson);
                        if (activity instanceof MainActivity) {
                            MainActivity mainActivity = (MainActivity) activity;
                            // The thread uses payloadJson, which is already built, so clearing the
                            // field below does not change what is sent even though the post may
                            // finish later.
                            new Thread(() -> mainActivity.actionCall("https://app.alerting.example/api/v2/messages?ucr="
                                    + messageDetailFragment.bestandsdaten.activeUCR, 2, payloadJson, 0, MainActivity.FragmentEnum.MCCREATE)).start();
                        } else {
                            Sentry.captureException(new ClassCastException(activity.getLocalClassName()));
                        }
                    } catch (Exception e) {
                        Logger.log("MessageDetFrag", 6, "done failed " + e, e);
                        return;
                    }
                } else if (messageDetailFragment.attachable) {
                    messageDetailFragment.addAttachment();
                    return;
                } else {
                    return;
                }
                // This is reached after a send attempt that did not throw, including when the host
                // was not MainActivity. The field is cleared, and the button shows the attachment
                // icon again when attachable is set.
                messageDetailFragment.messageET.setText("");
                if (messageDetailFragment.attachable) {
                    messageDetailFragment.doneIB.setImageResource(R.drawable.ic_note_add_white_24dp);
                }
                return;
            case 3:
                messageDetailFragment.toolbar(MessageDetailFragment.Action.CANCEL, null);
                return;
            case 4:
                messageDetailFragment.downloadCallback(messageDetailFragment.replyToMessage);
                return;
            case 5:
                // isAdded guards getParentFragmentManager, which throws when the fragment is not
                // attached.
                if (messageDetailFragment.isAdded()) {
                    FragmentManager fragmentManager = messageDetailFragment.getParentFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // A dialog already shown under EDIT_TAG is removed in the same transaction, so
                    // a repeated click replaces the dialog instead of stacking a second one.
                    // addToBackStack lets back undo the transaction.
                    Fragment dialog = fragmentManager.findFragmentByTag("EDIT_TAG");
                    if (dialog != null) {
                        transaction.remove(dialog);
                    }
                    transaction.addToBackStack(null);
                    MCEditFragment.newInstance(messageDetailFragment.messageChannelID, messageDetailFragment.bestandsdaten.activeUCR).show(transaction, "EDIT_TAG");
                    return;
                }
                return;
            case 6:
                if (messageDetailFragment.isAdded()) {
                    FragmentManager fragmentManager = messageDetailFragment.getParentFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // This uses the same EDIT_TAG as the edit dialog in case 5, so opening
                    // settings replaces an open edit dialog and the reverse.
                    Fragment dialog = fragmentManager.findFragmentByTag("EDIT_TAG");
                    if (dialog != null) {
                        transaction.remove(dialog);
                    }
                    transaction.addToBackStack(null);
                    int messageChannelID = messageDetailFragment.messageChannelID;
                    int activeUCR = messageDetailFragment.bestandsdaten.activeUCR;
                    Logger.log("MCEdit", 3, "newInstance: " + messageChannelID);
                    MCSettingsDialog newInstance = new MCSettingsDialog();
                    // The channel id and activeUCR go into the arguments Bundle under the keys
                    // mcID and ucr; unlike constructor parameters, arguments are kept when the
                    // fragment is recreated.
                    Bundle args = new Bundle();
                    args.putInt("mcID", messageChannelID);
                    args.putInt("ucr", activeUCR);
                    newInstance.setArguments(args);
                    newInstance.show(transaction, "EDIT_TAG");
                    return;
                }
                return;
            default:
                // Any other id enters reply mode. The input hint shows the selected message's text
                // through messenger_reply_to, and threadCancel becomes visible, which case 2
                // checks to send a reply. Both threadTV and replyToMessage must be non-null;
                // otherwise nothing changes.
                TextInputLayout textInputLayout = messageDetailFragment.threadTV;
                if (textInputLayout != null && messageDetailFragment.replyToMessage != null) {
                    textInputLayout.setHint(messageDetailFragment.getString(R.string.messenger_reply_to, messageDetailFragment.replyToMessage.text));
                    messageDetailFragment.threadCancel.setVisibility(0);
                    return;
                }
                return;
        }
    }
}
