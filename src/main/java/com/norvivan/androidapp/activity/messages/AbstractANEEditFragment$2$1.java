/*
 * Waits on a background thread for the fragment's key lookup to finish, then opens the downloaded
 * temp file on the main thread with the cluster's key, or reports the failure. It polls the shared
 * keyThread field, which KeyThread clears when it is done, and then reads encKeys, so the two
 * threads coordinate through those fragment fields and an interrupt.
 */
package com.norvivan.androidapp.activity.messages;

import android.net.Uri;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;

import io.sentry.Sentry;

import java.io.File;

class AbstractANEEditFragment$2$1 extends Thread {
    public final int val$clusterID;
    public final Attachment val$attachment;
    public final Context val$context;
    public final File val$tempFile;
    public final AbstractANEEditFragment$2 this$1;

    public AbstractANEEditFragment$2$1(AbstractANEEditFragment$2 receiver, int clusterID, Attachment attachment, Context context, File tempFile) {
        this.val$clusterID = clusterID;
        this.val$attachment = attachment;
        this.val$context = context;
        this.val$tempFile = tempFile;
        this.this$1 = receiver;
    }

    @Override
    public final void run() {
        AbstractANEEditFragment fragment = this.this$1.this$0;
        // i counts polls. Each round sleeps 200 ms and the loop breaks once i exceeds 10, so at
        // most 11 rounds, about 2.2 seconds, pass before the key is checked anyway.
        int i = 0;
        // wait up to about two seconds for the key thread to finish
        while (fragment.keyThread != null) {
            String str;
            StringBuilder stringBuilder;
            try {
                str = "AbstractANEEdit";
                stringBuilder = new StringBuilder();
                stringBuilder.append("waiting on key ");
                stringBuilder.append(i);
                Logger.log(str, 3, stringBuilder.toString());
                Thread.sleep(200);
            } catch (InterruptedException e) {
                str = "AbstractANEEdit";
                stringBuilder = new StringBuilder();
                stringBuilder.append("int ");
                stringBuilder.append(e);
                Logger.log(str, 6, stringBuilder.toString());
            }
            i++;
            if (i > 10) {
                break;
            }
        }
        final int i2 = this.val$clusterID;
        // The key must exist and carry the attachment's cluster id; a key of another cluster
        // counts as missing.
        if (fragment.encKeys == null || fragment.encKeys.clusterID != i2) {
            Logger.log("AbstractANEEdit", 6, "encKeys still not found");
            Sentry.captureException(new NullPointerException("encKeys" + i2));
            final Activity activity = fragment.getActivity();
            // The snackbar needs MainActivity; any other activity, or none, is reported to Sentry
            // with its class name instead.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).snackbarMessage(2, fragment.getString(R.string.snackbar_download_failed_local), false);
            } else {
                Sentry.captureException(new ClassCastException("fail unkown activity " + (activity != null ? activity.getLocalClassName() : "activity null")));
            }
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> this.val$attachment.openFile(this.val$context, Uri.fromFile(this.val$tempFile), fragment.encKeys.getEncryptionKey()));
    }
}
