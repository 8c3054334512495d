/*
 * Resolves the encryption key for one cluster on a background thread and, after a key pull, opens
 * a downloaded temp file with it on the main thread. It first looks up the key in the fragment's
 * data. If that finds a key, it stores it on the fragment and ends without opening the file.
 * Otherwise it asks ServiceHandler to pull keys, looks the key up again and posts either the file
 * open or the failure reporting to the main looper.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Sentry;

import java.io.File;

class ReportDetailFragmentClosure2
extends Thread {
    /**
     * Selects which key EncKeys.lookupKey returns from the fragment's bestandsdaten.
     */
    public final int clusterID;
    public final Context context;
    public final Attachment attachment;
    public final File tempFile;
    public final ReportDetailFragment fragment;

    public ReportDetailFragmentClosure2(ReportDetailFragment fragment, int clusterID, Context context, Attachment attachment, File tempFile) {
        this.clusterID = clusterID;
        this.context = context;
        this.attachment = attachment;
        this.tempFile = tempFile;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The result is written straight into the fragment's shared encKeys field, so the fragment
        // reads whatever this thread last stored.
        fragment.encKeys = EncKeys.lookupKey(this.clusterID, fragment.bestandsdaten);
        if (fragment.encKeys != null) {
            Logger.log("ReportDetailFragment", 6, "enckeys != null after lookup");
            return;
        }
        Logger.log("ReportDetailFragment", 6, "download key null " + this.clusterID);
        try {
            ServiceHandler sh = new ServiceHandler(this.context);
            // A false result skips the second lookup and is only logged. Exceptions from the
            // service or the lookups are caught below and logged, with no message shown to the
            // user.
            if (sh.pullKeys()) {
                fragment.encKeys = EncKeys.lookupKey(this.clusterID, fragment.bestandsdaten);
                // open the downloaded file on the main thread once the keys are pulled
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Runs on the main thread and reads the value stored by the second lookup.
                    if (fragment.encKeys != null) {
                        this.attachment.openFile(this.context, Uri.fromFile(this.tempFile), fragment.encKeys.getEncryptionKey());
                        return;
                    }
                    Logger.log("ReportDetailFragment", 6, "encKeys not found");
                    Sentry.captureException(new NullPointerException("encKeys" + this.clusterID));
                    Activity activity = fragment.getActivity();
                    // A snackbar can only be shown when the host is MainActivity. Any other host,
                    // or a null activity once the fragment is detached, is reported to Sentry by
                    // class name or as "activity null".
                    if (activity instanceof MainActivity) {
                        ((MainActivity)activity).snackbarMessage(2, fragment.getString(R.string.snackbar_download_failed_local), false);
                        return;
                    }
                    StringBuilder stringBuilder = new StringBuilder("fail unkown activity ");
                    String string2 = activity != null ? activity.getLocalClassName() : "activity null";
                    Sentry.captureException(new ClassCastException(stringBuilder.append(string2).toString()));
                });
                return;
            }
            Logger.log("ReportDetailFragment", 6, "lookup failed!");
            return;
        }
        catch (Exception e2) {
            Logger.log("ReportDetailFragment", 6, "attachSetup keys: " + e2);
            return;
        }
    }
}
