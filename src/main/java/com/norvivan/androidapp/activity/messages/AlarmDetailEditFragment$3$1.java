/*
 * Waits briefly for the fragment's key-loading thread to finish, then opens a downloaded
 * attachment on the main thread or reports the failure. It polls the fragment's keyThread field,
 * which the key-loading thread clears when its pull ends. It checks that encKeys belongs to the
 * requested cluster and only then posts OpenFileTask to the main looper.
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

import io.sentry.Sentry;

import java.io.File;

class AlarmDetailEditFragment$3$1 extends Thread {
    public final int clusterID;
    public final Attachment attachment;
    public final Context context;
    public final File tempFile;
    public final AlarmDetailEditFragment$3 parent;
    public AlarmDetailEditFragment$3$1(AlarmDetailEditFragment$3 parent, int clusterID, Attachment attachment, Context context, File tempFile) {
        this.clusterID = clusterID;
        this.attachment = attachment;
        this.context = context;
        this.tempFile = tempFile;
        this.parent = parent;
    }

    @Override
    final public void run() {
        // The counter caps the wait: after 11 sleeps of 200 ms, about 2.2 seconds, the loop breaks
        // even if keyThread is still set.
        int i = 0;
        while (this.parent.fragment.keyThread != null) {
            try {
                Logger.log("AlarmDetailEdit", 3, "waiting on key " + i);
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Logger.log("AlarmDetailEdit", 6, "int " + e);
            }
            i++;
            if (i > 10) {
                break;
            }
        }
        // Keys loaded for another cluster count as missing, so this path does not open the file
        // with a different cluster's key.
        if (this.parent.fragment.encKeys == null || this.parent.fragment.encKeys.clusterID != this.clusterID) {
            Logger.log("AlarmDetailEdit", 6, "encKeys still not found");
            Sentry.captureException(new NullPointerException("encKeys" + this.clusterID));
            Activity activity = this.parent.fragment.getActivity();
            // The snackbar needs MainActivity; any other activity, or none at all, is only
            // reported to Sentry with its class name.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).snackbarMessage(2, this.parent.fragment.getString(R.string.snackbar_download_failed_local), false);
                return;
            } else {
                Sentry.captureException(new ClassCastException("fail unkown activity " + (activity != null ? activity.getLocalClassName() : "activity null")));
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(new OpenFileTask());
    }

    /**
     * Posted to the main looper so openFile runs on the UI thread; it reads encKeys when it runs,
     * after the check above.
     */
    class OpenFileTask implements Runnable {
        OpenFileTask() {
        }

        @Override
        public final void run() {
            AlarmDetailEditFragment$3$1.this.attachment.openFile(AlarmDetailEditFragment$3$1.this.context, Uri.fromFile(AlarmDetailEditFragment$3$1.this.tempFile), AlarmDetailEditFragment$3$1.this.parent.fragment.encKeys.getEncryptionKey());
        }
    }
}
