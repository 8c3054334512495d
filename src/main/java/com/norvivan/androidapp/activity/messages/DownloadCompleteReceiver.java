/*
 * Handles the DownloadManager completion broadcast for an attachment download started by
 * onMethodCallback. It acts only while the progress dialog is still showing: it unregisters
 * itself, dismisses the dialog and queries the status by download id. On success it opens the file
 * with the fragment's keys if they match the cluster, or hands off to a KeyWaitThread while a key
 * lookup is still running. Any other outcome ends in a snackbar message on MainActivity or a
 * Sentry report.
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
import android.util.Log;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;

import io.sentry.Sentry;

import java.io.File;

class DownloadCompleteReceiver extends BroadcastReceiver {
    /**
     * The fragment's encKeys and keyThread are read when the broadcast arrives, not when the
     * receiver is registered, so a lookup that finished in the meantime is seen.
     */
    final AbstractDetailFragment fragment;

    private final ProgressDialog progressDialog;
    private final DownloadManager downloadManager;
    private final File tempFile;
    private final int clusterID;
    private final Attachment attachment;

    DownloadCompleteReceiver(AbstractDetailFragment fragment, ProgressDialog dialog,
                             DownloadManager dm, int clusterID, Attachment attachment, File tempFile) {
        this.progressDialog = dialog;
        this.downloadManager = dm;
        this.clusterID = clusterID;
        this.attachment = attachment;
        this.tempFile = tempFile;
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(AbstractDetailFragment.TAG, Log.DEBUG, "local download complete");
        // A dialog the user cancelled means the result is ignored and the file is not opened.
        if (progressDialog.isShowing()) {
            context.unregisterReceiver(this);
        } else {
            Logger.log(AbstractDetailFragment.TAG, Log.DEBUG, "dialog canceled");
            return;
        }
        // close
        progressDialog.dismiss();
        // -1 is used when the extra is missing; the query then filters on that id.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // query
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An empty cursor shows nothing, and the cursor is still closed below.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                if (fragment.encKeys != null && fragment.encKeys.clusterID == clusterID) {
                    attachment.openFile(context, Uri.fromFile(tempFile), fragment.encKeys.getEncryptionKey());
                } else if (fragment.keyThread != null){
                    // The suppliers read the fragment's fields at call time, so KeyWaitThread
                    // notices when KeyLookupThread clears keyThread or stores encKeys.
                    fragment.waithread = new KeyWaitThread(fragment, () -> fragment.keyThread, () -> fragment.encKeys, AbstractDetailFragment.TAG, clusterID, attachment, context, tempFile);
                    fragment.waithread.start();
                } else {
                    Logger.log(AbstractDetailFragment.TAG, Log.ERROR,
                            fragment.encKeys == null ? "encKey null " : " encKey wrong");
                    Sentry.captureException(new NullPointerException("encKey "+ clusterID));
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
            } else {
                Activity activity = fragment.getActivity();
                if (activity instanceof MainActivity) {
                    MainActivity detailA = (MainActivity) activity;
                    // The raw DownloadManager status code is put into the message as text.
                    detailA.snackbarMessage(2,
                            fragment.getString(R.string.snackbar_download_failed, status + ""), false);
                } else {
                    Sentry.captureException(new ClassCastException(
                            "fail unkown activity " + (activity != null ? activity.getLocalClassName() : "activity null")));
                }
                Logger.log(AbstractDetailFragment.TAG, Log.ERROR, "DOWNLOAD FAILED " + status);
            }
        }
        cursor.close();
    }
}
