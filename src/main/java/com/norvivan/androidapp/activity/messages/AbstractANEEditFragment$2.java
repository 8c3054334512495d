/*
 * Handles the download-complete broadcast for an attachment download that was started with a
 * progress dialog, then decides how to open the downloaded temp file. On success it opens the file
 * at once if the fragment already holds the key for the attachment's cluster. If the key lookup
 * thread is still running, it creates a waiting thread; otherwise it reports the missing key. A
 * failed download shows a snackbar with the status code.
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

class AbstractANEEditFragment$2 extends BroadcastReceiver {
    public final Attachment val$attachment;
    public final int val$clusterID;
    public final ProgressDialog val$progressDialog;
    public final File val$tempFile;
    public final DownloadManager val$downloadManager;
    public final AbstractANEEditFragment this$0;

    public AbstractANEEditFragment$2(AbstractANEEditFragment fragment, ProgressDialog progressDialog, DownloadManager downloadManager, int clusterID, Attachment attachment, File tempFile) {
        this.val$progressDialog = progressDialog;
        this.val$downloadManager = downloadManager;
        this.val$clusterID = clusterID;
        this.val$attachment = attachment;
        this.val$tempFile = tempFile;
        this.this$0 = fragment;
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        Logger.log("AbstractANEEdit", 3, "local download complete");
        // If the dialog is no longer showing, for example because the user cancelled it, the
        // broadcast is only logged and the file is not opened.
        if (this.val$progressDialog.isShowing()) {
            // Unregistering here stops this receiver from handling further completion broadcasts,
            // so the file is handled at most once.
            context.unregisterReceiver(this);
            this.val$progressDialog.dismiss();
            // The id comes from the broadcast's extra_download_id extra
            // (DownloadManager.EXTRA_DOWNLOAD_ID) and is -1 when the extra is absent.
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(intent.getLongExtra("extra_download_id", -1));
            Cursor c = this.val$downloadManager.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndexOrThrow("status");
                int status = c.getInt(columnIndex);
                String str;
                StringBuilder stringBuilder;
                // 8 is DownloadManager.STATUS_SUCCESSFUL; any other status, for example 16 for
                // STATUS_FAILED, goes into the snackbar text and the log.
                if (status != 8) {
                    Activity activity = this.this$0.getActivity();
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).snackbarMessage(2, this.this$0.getString(R.string.snackbar_download_failed, new Object[]{String.valueOf(status)}), false);
                    } else {
                        Sentry.captureException(new ClassCastException("fail unkown activity " + (activity != null ? activity.getLocalClassName() : "activity null")));
                    }
                    str = "AbstractANEEdit";
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("DOWNLOAD FAILED ");
                    stringBuilder.append(status);
                    Logger.log(str, 6, stringBuilder.toString());
                } else if (this.this$0.encKeys == null || this.this$0.encKeys.clusterID != this.val$clusterID) {
                    // While KeyThread is still running, a waiter of type
                    // AbstractANEEditFragment$2$1 is created and stored in waithread, where
                    // KeyThread's interrupt can reach it when the lookup ends.
                    if (this.this$0.keyThread != null) {
                        this.this$0.waithread = new AbstractANEEditFragment$2$1(this, this.val$clusterID, this.val$attachment, context, this.val$tempFile);
                    } else {
                        String str3;
                        // With no lookup running, a missing key and a key of another cluster are
                        // both final. They get different log texts but the same Sentry report and
                        // snackbar.
                        if (this.this$0.encKeys == null) {
                            str3 = "encKey null ";
                        } else {
                            str3 = " encKey wrong";
                        }
                        Logger.log("AbstractANEEdit", 6, str3);
                        StringBuilder stringBuilder2 = new StringBuilder();
                        stringBuilder2.append("encKey ");
                        stringBuilder2.append(this.val$clusterID);
                        Sentry.captureException(new NullPointerException(stringBuilder2.toString()));
                        Activity activity2 = this.this$0.getActivity();
                        if (activity2 instanceof MainActivity) {
                            ((MainActivity) activity2).snackbarMessage(2, this.this$0.getString(R.string.snackbar_download_failed_local), false);
                        } else {
                            StringBuilder str2 = new StringBuilder();
                            str2.append("fail unkown activity ");
                            if (activity2 != null) {
                                str3 = activity2.getLocalClassName();
                            } else {
                                str3 = "activity null";
                            }
                            str2.append(str3);
                            Sentry.captureException(new ClassCastException(str2.toString()));
                        }
                    }
                } else {
                    // The key is present and matches the cluster, so the file is opened directly
                    // on the receiver's thread.
                    this.val$attachment.openFile(context, Uri.fromFile(this.val$tempFile), this.this$0.encKeys.getEncryptionKey());
                }
            }
            c.close();
        } else {
            Logger.log("AbstractANEEdit", 3, "dialog canceled");
        }
    }
}
