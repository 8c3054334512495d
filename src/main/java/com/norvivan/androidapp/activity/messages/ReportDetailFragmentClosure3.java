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
import com.norvivan.androidapp.models.EncKeys;

import io.sentry.Sentry;

import java.io.File;

class ReportDetailFragmentClosure3
extends BroadcastReceiver {
    public final ProgressDialog progressDialog;
    public final DownloadManager downloadManager;
    public final int clusterID;
    public final Attachment attachment;
    public final File tempFile;
    public final ReportDetailFragment fragment;

    public ReportDetailFragmentClosure3(ReportDetailFragment fragment, ProgressDialog progressDialog, DownloadManager downloadManager, int clusterID, Attachment attachment, File tempFile) {
        this.progressDialog = progressDialog;
        this.downloadManager = downloadManager;
        this.clusterID = clusterID;
        this.attachment = attachment;
        this.tempFile = tempFile;
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("ReportDetailFragment", 3, "local download complete");
        if (!this.progressDialog.isShowing()) {
            Logger.log("ReportDetailFragment", 3, "dialog canceled");
            return;
        }
        context.unregisterReceiver(this);
        this.progressDialog.dismiss();
        long referenceId = intent.getLongExtra("extra_download_id", -1L);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(referenceId);
        Cursor cursor = this.downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int cursorIdx = cursor.getColumnIndexOrThrow("status");
            int cursorStatus = cursor.getInt(cursorIdx);
            // 8 = DownloadManager.STATUS_SUCCESSFUL
            if (cursorStatus == 8) {
                Activity activity;
                EncKeys encKeys = fragment.encKeys;
                if (encKeys != null && encKeys.clusterID == this.clusterID) {
                    this.attachment.openFile(context, Uri.fromFile(this.tempFile), fragment.encKeys.getEncryptionKey());
                } else if (fragment.keyThread != null) {
                    fragment.waithread = new KeyWaitThread(fragment, () -> fragment.keyThread, () -> fragment.encKeys, "ReportDetailFragment", this.clusterID, this.attachment, context, this.tempFile);
                } else {
                    Logger.log("ReportDetailFragment", 6, encKeys == null ? "encKey null " : " encKey wrong");
                    Sentry.captureException(new NullPointerException("encKey " + this.clusterID));
                    activity = fragment.getActivity();
                    if (activity instanceof MainActivity) {
                        ((MainActivity)activity).snackbarMessage(2, fragment.getString(R.string.snackbar_download_failed_local), false);
                    } else {
                        StringBuilder stringBuilder = new StringBuilder("fail unkown activity ");
                        String name = activity != null ? activity.getLocalClassName() : "activity null";
                        Sentry.captureException(new ClassCastException(stringBuilder.append(name).toString()));
                    }
                }
            } else {
                Activity activity = fragment.getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).snackbarMessage(2, fragment.getString(R.string.snackbar_download_failed, String.valueOf(cursorStatus)), false);
                } else {
                    StringBuilder stringBuilder = new StringBuilder("fail unkown activity ");
                    String name = activity != null ? activity.getLocalClassName() : "activity null";
                    Sentry.captureException(new ClassCastException(stringBuilder.append(name).toString()));
                }
                Logger.log("ReportDetailFragment", 6, "DOWNLOAD FAILED " + cursorStatus);
            }
        }
        cursor.close();
    }
}
