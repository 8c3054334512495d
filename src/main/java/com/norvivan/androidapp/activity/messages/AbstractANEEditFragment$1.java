/*
 * Resolves the encryption key for one cluster on a background thread and, when the key first has
 * to be fetched from the server, opens the downloaded temp file with it on the main thread. run
 * stores each lookup result in the fragment's shared encKeys field, so other code that reads that
 * field sees what this thread found.
 */
package com.norvivan.androidapp.activity.messages;

import android.net.Uri;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.ServiceHandler;

import java.io.File;

class AbstractANEEditFragment$1 extends Thread {
    public final Attachment val$attachment;
    public final int val$clusterID;
    public final Context val$context;
    public final File val$tempFile;
    public final AbstractANEEditFragment this$0;

    public AbstractANEEditFragment$1(AbstractANEEditFragment fragment, int i, Context context, Attachment attachment, File file) {
        this.val$clusterID = i;
        this.val$context = context;
        this.val$attachment = attachment;
        this.val$tempFile = file;
        this.this$0 = fragment;
    }

    @Override
    public final void run() {
        final Context context = this.val$context;
        AbstractANEEditFragment fragment = this.this$0;
        // The result is written to the fragment even when it is null, so a key left over from an
        // earlier cluster does not stay in encKeys.
        EncKeys encKeys = EncKeys.lookupKey(this.val$clusterID, fragment.bestandsdaten);
        fragment.encKeys = encKeys;
        if (encKeys == null) {
            int i = this.val$clusterID;
            Logger.log("AbstractANEEdit", 6, "download key null " + i);
            try {
                // If pullKeys returns false or throws, encKeys stays null and the file is not
                // opened; both cases are only logged.
                if (new ServiceHandler(context).pullKeys()) {
                    fragment.encKeys = EncKeys.lookupKey(this.val$clusterID, fragment.bestandsdaten);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final Attachment attachment = this.val$attachment;
                    final File file = this.val$tempFile;
                    final int i2 = this.val$clusterID;
                    // Opening is posted to the main looper, and the lambda reads fragment.encKeys
                    // when it runs, not when it is posted.
                    handler.post(() -> attachment.openFile(context, Uri.fromFile(file), fragment.encKeys.getEncryptionKey()));
                    return;
                }
                Logger.log("AbstractANEEdit", 6, "lookup failed!");
            } catch (Exception e) {
                Logger.log("AbstractANEEdit", 6, "attachSetup keys: " + e);
            }
        }
    }
}
