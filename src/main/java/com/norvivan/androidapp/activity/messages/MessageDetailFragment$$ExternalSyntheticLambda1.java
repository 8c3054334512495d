/*
 * Click listener for a MessageDetailFragment that holds the fragment and the activity passed at
 * construction, and chooses its action by $r8$classId. Id 0 opens a confirmation dialog for
 * archiving the current channel. Every other id copies the text of replyToMessage to the clipboard
 * and shows a toast.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

public final class MessageDetailFragment$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final int $r8$classId;
    public final Context f$1;
    public final MessageDetailFragment f$0;

    /**
     * The FragmentActivity is stored as a plain Context, and onClick checks it for null before
     * use.
     */
    public MessageDetailFragment$$ExternalSyntheticLambda1(MessageDetailFragment messageDetailFragment, FragmentActivity fragmentActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = messageDetailFragment;
        this.f$1 = fragmentActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.$r8$classId;
        MessageDetailFragment messageDetailFragment = this.f$0;
        Context context = this.f$1;
        switch (i) {
            case 0:
                try {
                    // If the context is null, the problem is logged and reported to Sentry instead
                    // of showing a dialog. Any exception thrown while building the dialog, such as
                    // a null messengerchannel at the title lookup, is caught and logged below.
                    if (context != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme);
                        builder.setTitle(R.string.mc_confirm_delete);
                        // The confirmation text is a formatted resource that takes the channel
                        // title as its argument.
                        String string = messageDetailFragment.getString(R.string.mc_confirm_delete_text, messageDetailFragment.messengerchannel.title);
                        builder.setMessage(string);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        // Confirming is handled by EventFragment$$ExternalSyntheticLambda7 with id
                        // 1. Cancel has a null listener, so it only dismisses the dialog.
                        builder.setPositiveButton(R.string.mc_confirm_archive, new EventFragment$$ExternalSyntheticLambda7(messageDetailFragment, 1));
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                        return;
                    }
                    Logger.log("MessageDetFrag", 6, "archive on click, context null!");
                    Sentry.captureException(new DiveraNPException("context in onArchive", 0));
                    return;
                } catch (Exception e) {
                    Logger.log("MessageDetFrag", 6, "archive failed " + e, e);
                    return;
                }
            default:
                // Both replyToMessage and the context must be non-null; otherwise nothing is
                // copied and only an error is logged.
                if (messageDetailFragment.replyToMessage != null && context != null) {
                    // The clip label is the message's date string and the clip content is its
                    // text. Any failure, including a null ClipboardManager, is shown in a toast,
                    // logged and sent to Sentry.
                    try {
                        ((ClipboardManager) context.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(messageDetailFragment.replyToMessage.returnDateString(), messageDetailFragment.replyToMessage.text));
                        // A duration of 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(context, R.string.clipboard_copy, 0).show();
                        return;
                    } catch (Exception e2) {
                        Toast.makeText(context, e2.toString(), 0).show();
                        Logger.log("MessageDetFrag", 6, e2.toString());
                        Sentry.captureException(e2);
                        return;
                    }
                } else {
                    Logger.log("MessageDetFrag", 6, "replyTonull in copy");
                    return;
                }
        }
    }
}
