/*
 * Receives the DownloadManager completion broadcast for an attachment download and decides how to
 * open the file. It returns at once when the progress dialog is no longer showing; otherwise it
 * unregisters itself, dismisses the dialog and queries the download's status. On success it opens
 * the file straight away if the fragment holds keys for this cluster, or creates a waiting thread
 * while keyThread is still loading keys, or else reports the missing key. Failures are shown as a
 * snackbar through MainActivity or, for any other activity, sent to Sentry.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;

import io.sentry.Sentry;

import java.io.File;

class AlarmDetailEditFragment$3 extends BroadcastReceiver {
    public final ProgressDialog progressDialog;
    public final DownloadManager downloadManager;
    public final int clusterID;
    public final Attachment attachment;
    public final File tempFile;
    public final AlarmDetailEditFragment fragment;
    public AlarmDetailEditFragment$3(AlarmDetailEditFragment fragment, ProgressDialog progressDialog, DownloadManager downloadManager, int clusterID, Attachment attachment, File tempFile) {
        this.progressDialog = progressDialog;
        this.downloadManager = downloadManager;
        this.clusterID = clusterID;
        this.attachment = attachment;
        this.tempFile = tempFile;
        this.fragment = fragment;
    }

    @Override
    final public void onReceive(Context context, Intent intent) {
        Logger.log("AlarmDetailEdit", 3, "local download complete");
        // When the dialog was closed, the method returns before unregistering and before querying
        // the download.
        if (!this.progressDialog.isShowing()) {
            Logger.log("AlarmDetailEdit", 3, "dialog canceled");
            return;
        }
        // Unregistering first means later broadcasts no longer reach this receiver.
        context.unregisterReceiver(this);
        this.progressDialog.dismiss();
        Cursor cursor = this.downloadManager.query(new DownloadManager.Query().setFilterById(intent.getLongExtra("extra_download_id", -1)));
        if (cursor.moveToFirst()) {
            // The column is DownloadManager's COLUMN_STATUS; 8 is STATUS_SUCCESSFUL, and any other
            // status, for example 16 for STATUS_FAILED, is shown by its number in the snackbar.
            int i = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            if (i == 8) {
                // The keys must belong to this download's cluster; keys of another cluster take
                // the same wait or error branches as null keys.
                if (this.fragment.encKeys != null && this.fragment.encKeys.clusterID == this.clusterID) {
                    this.attachment.openFile(context, Uri.fromFile(this.tempFile), this.fragment.encKeys.getEncryptionKey());
                } else if (this.fragment.keyThread != null) {
                    // The waiting thread is kept in waithread; it polls keyThread for up to about
                    // 2.2 seconds before it checks the keys again.
                    this.fragment.waithread = new AlarmDetailEditFragment$3$1(this, this.clusterID, this.attachment, context, this.tempFile);
                } else {
                    Logger.log("AlarmDetailEdit", 6, this.fragment.encKeys == null ? "encKey null " : " encKey wrong");
                    Sentry.captureException(new NullPointerException("encKey " + this.clusterID));
                    Activity activity = this.fragment.getActivity();
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).snackbarMessage(2, this.fragment.getString(R.string.snackbar_download_failed_local), false);
                    } else {
                        Sentry.captureException(new ClassCastException("fail unkown activity " + (activity != null ? activity.getLocalClassName() : "activity null")));
                    }
                }
            } else {
                Activity activity = this.fragment.getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).snackbarMessage(2, this.fragment.getString(R.string.snackbar_download_failed, String.valueOf(i)), false);
                } else {
                    Sentry.captureException(new ClassCastException("fail unkown activity " + (activity != null ? activity.getLocalClassName() : "activity null")));
                }
                Logger.log("AlarmDetailEdit", 6, "DOWNLOAD FAILED " + i);
            }
        }
        // The cursor is closed whether or not it had a row.
        cursor.close();
    }
}
