/*
 * Background thread for an encrypted attachment that is already on disk but has no matching keys.
 * It looks the cluster's keys up from bestandsdaten and writes them straight into
 * fragment.encKeys, so later taps in onMethodCallback reuse them. When that first lookup finds
 * nothing, it pulls keys from the server through ServiceHandler, looks them up again and opens the
 * file on the main thread.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.ServiceHandler;

import java.io.File;

class DownloadKeyThread extends Thread {
    private final AbstractDetailFragment fragment;

    private final File tempFile;
    private final Context context;
    private final int clusterID;
    private final Attachment attachment;

    DownloadKeyThread(AbstractDetailFragment fragment, int clusterID, Context context,
                      Attachment attachment, File file) {
        this.clusterID = clusterID;
        this.context = context;
        this.attachment = attachment;
        this.tempFile = file;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.encKeys = EncKeys.lookupKey(clusterID, fragment.bestandsdaten);
        if (fragment.encKeys == null) {
            Logger.log(AbstractDetailFragment.TAG, Log.ERROR, "download key null "+ clusterID);
            try {
                ServiceHandler handler = new ServiceHandler(context);
                // pullKeys runs the network fetch on this worker thread; false means the refresh
                // failed and nothing is opened.
                boolean refreshed = handler.pullKeys();
                if (refreshed) {
                    fragment.encKeys = EncKeys.lookupKey(clusterID, fragment.bestandsdaten);
                    // Opening is posted to the main looper instead of running on this worker
                    // thread.
                    new Handler(Looper.getMainLooper()).post(() ->
                            attachment.openFile(context, Uri.fromFile(tempFile), fragment.encKeys.getEncryptionKey()));
                } else {
                    Logger.log(AbstractDetailFragment.TAG, Log.ERROR, "lookup failed!");
                }
            } catch (Exception e) {
                Logger.log(AbstractDetailFragment.TAG, Log.ERROR, "attachSetup keys: " + e);
            }
        }
    }
}
