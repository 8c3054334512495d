package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;

import io.sentry.Sentry;

import java.io.File;

class KeyWaitThread extends Thread {
    private final DownloadCompleteReceiver receiver;

    private final File tempFile;
    private final Context context;
    private final int clusterID;
    private final Attachment attachment;

    KeyWaitThread(DownloadCompleteReceiver receiver, int clusterID, Attachment attachment, Context context, File tempFile) {
        this.clusterID = clusterID;
        this.attachment = attachment;
        this.context = context;
        this.tempFile = tempFile;
        this.receiver = receiver;
    }

    public void run() {
        // wait up to 11 * 200 ms for the key lookup
        AbstractDetailFragment df = receiver.fragment;
        int waiting = 0;
        while (df.keyThread != null) {
            try {
                Logger.log(AbstractDetailFragment.TAG, Log.DEBUG, "waiting on key " + waiting);
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Logger.log(AbstractDetailFragment.TAG, Log.ERROR, "int " + e);
            }
            waiting++;
            if (waiting > 10) {
                break;
            }
        }
        if (df.encKeys != null && df.encKeys.clusterID == clusterID) {
            new Handler(Looper.getMainLooper()).post(() ->
                attachment.openFile(context, Uri.fromFile(tempFile), df.encKeys.getEncryptionKey()));
        } else {
            Logger.log(AbstractDetailFragment.TAG, Log.ERROR, "encKeys still not found");
            Sentry.captureException(new NullPointerException("encKeys"+clusterID));
            Activity activity = df.getActivity();
            if (activity instanceof MainActivity) {
                MainActivity detailA = (MainActivity) activity;
                detailA.snackbarMessage(2,
                        df.getString(R.string.snackbar_download_failed_local), false);
            } else {
                Sentry.captureException(new ClassCastException(
                        "fail unkown activity " + (activity != null ? activity.getLocalClassName() : "activity null")));
            }
        }
    }
}
