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

import io.sentry.Sentry;

import java.io.File;

class KeyWaitThread
extends Thread {
    public final int clusterID;
    public final Attachment attachment;
    public final Context context;
    public final File tempFile;
    public final ReportDetailFragmentClosure3 receiver;

    public KeyWaitThread(ReportDetailFragmentClosure3 receiver, int clusterID, Attachment attachment, Context context, File tempFile) {
        this.clusterID = clusterID;
        this.attachment = attachment;
        this.context = context;
        this.tempFile = tempFile;
        this.receiver = receiver;
    }

    @Override
    public void run() {
        ReportDetailFragment fragment = this.receiver.fragment;
        int i = 0;
        // wait for the running key thread, at most about two seconds
        while (fragment.keyThread != null) {
            try {
                Logger.log("ReportDetailFragment", 3, "waiting on key " + i);
                Thread.sleep(200L);
            }
            catch (InterruptedException e2) {
                Logger.log("ReportDetailFragment", 6, "int " + e2);
            }
            if (++i > 10) break;
        }
        EncKeys encKeys = fragment.encKeys;
        if (encKeys != null && encKeys.clusterID == this.clusterID) {
            new Handler(Looper.getMainLooper()).post(() -> this.attachment.openFile(this.context, Uri.fromFile(this.tempFile), this.receiver.fragment.encKeys.getEncryptionKey()));
            return;
        }
        Logger.log("ReportDetailFragment", 6, "encKeys still not found");
        Sentry.captureException(new NullPointerException("encKeys" + this.clusterID));
        Activity activity = fragment.getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).snackbarMessage(2, fragment.getString(R.string.snackbar_download_failed_local), false);
            return;
        }
        StringBuilder stringBuilder = new StringBuilder("fail unkown activity ");
        String string2 = activity != null ? activity.getLocalClassName() : "activity null";
        Sentry.captureException(new ClassCastException(stringBuilder.append(string2).toString()));
    }
}
