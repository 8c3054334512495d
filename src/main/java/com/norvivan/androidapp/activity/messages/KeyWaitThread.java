/*
 * Works for any Fragment, because the caller passes in suppliers that read that screen's own
 * keyThread and encKeys fields. It polls the lookup supplier every 200 ms until it returns null or
 * the counter runs out. Then it checks the current keys against the attachment's cluster and posts
 * the decrypting open to the main looper. If the keys are still missing it reports to Sentry and,
 * on MainActivity, shows the local-failure snackbar.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.EncKeys;

import io.sentry.Sentry;

import java.io.File;
import java.util.function.Supplier;

/**
 * After a download finished before the keys were there: waits up to about two seconds for the key lookup of the
 * screen (a detail screen's DownloadCompleteReceiver, the report's ReportDetailFragmentClosure3), then opens the
 * decrypted file or says it could not.
 */
class KeyWaitThread extends Thread {
    private final Fragment fragment;
    /**
     * Suppliers rather than plain values let every loop pass see the owner's current fields
     * instead of a copy taken when the thread was created.
     */
    private final Supplier<Thread> keyThread;
    private final Supplier<EncKeys> encKeys;
    private final String tag;
    private final File tempFile;
    private final Context context;
    private final int clusterID;
    private final Attachment attachment;

    KeyWaitThread(Fragment fragment, Supplier<Thread> keyThread, Supplier<EncKeys> encKeys, String tag, int clusterID, Attachment attachment, Context context, File tempFile) {
        this.fragment = fragment;
        this.keyThread = keyThread;
        this.encKeys = encKeys;
        this.tag = tag;
        this.clusterID = clusterID;
        this.attachment = attachment;
        this.context = context;
        this.tempFile = tempFile;
    }

    public void run() {
        // wait up to 11 * 200 ms for the key lookup
        int waiting = 0;
        // waiting counts 1, 2 and so on after each sleep, and the break comes once it reaches 11.
        // An interrupt from KeyLookupThread only ends the current sleep early; the next check then
        // finds keyThread null and leaves the loop.
        while (keyThread.get() != null) {
            try {
                Logger.log(tag, Log.DEBUG, "waiting on key " + waiting);
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Logger.log(tag, Log.ERROR, "int " + e);
            }
            waiting++;
            if (waiting > 10) {
                break;
            }
        }
        // The keys must belong to the attachment's cluster. For example, keys for cluster 3 when
        // the attachment is in cluster 7 count as missing and lead to the failure branch.
        EncKeys keys = encKeys.get();
        if (keys != null && keys.clusterID == clusterID) {
            new Handler(Looper.getMainLooper()).post(() ->
                attachment.openFile(context, Uri.fromFile(tempFile), keys.getEncryptionKey()));
        } else {
            Logger.log(tag, Log.ERROR, "encKeys still not found");
            Sentry.captureException(new NullPointerException("encKeys"+clusterID));
            // The failure message needs the fragment's activity; if the host is not MainActivity,
            // only another Sentry report is sent.
            Activity activity = fragment.getActivity();
            if (activity instanceof MainActivity) {
                MainActivity detailA = (MainActivity) activity;
                detailA.snackbarMessage(2,
                        fragment.getString(R.string.snackbar_download_failed_local), false);
            } else {
                Sentry.captureException(new ClassCastException(
                        "fail unkown activity " + (activity != null ? activity.getLocalClassName() : "activity null")));
            }
        }
    }
}
