/*
 * Handles a dialog click for an attachment in ReportDetailFragment. With classId 0 it opens the
 * attachment, using a copy cached in the app's external Download folder when one exists and
 * otherwise downloading it through DownloadManager. With any other classId it removes the
 * attachment from the fragment's files and uploadAttachments lists and redraws the upload list.
 * Encrypted files are opened only with the fragment's encKeys when they are for the same cluster.
 * With no matching key, ReportDetailFragmentClosure2 is started instead. Downloads report to a
 * ReportDetailFragmentClosure3 receiver, which is registered before the request is enqueued.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.AttachmentAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.models.NewFile;

import io.sentry.Sentry;

import java.io.File;
import java.util.ArrayList;

public final class ReportDetailFragmentDownloadListener implements DialogInterface.OnClickListener {
    // selects which action this listener performs
    public final int classId;
    public final ReportDetailFragment fragment;
    public final Attachment attachment;

    public ReportDetailFragmentDownloadListener(ReportDetailFragment reportDetailFragment, Attachment attachment, int i) {
        this.classId = i;
        this.fragment = reportDetailFragment;
        this.attachment = attachment;
    }

    /**
     * The which argument is unused: classId alone selects opening (0) or removal (any other
     * value).
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Attachment attachment;
        int i2 = this.classId;
        Attachment attachment2 = this.attachment;
        int i3 = 0;
        ReportDetailFragment reportDetailFragment = this.fragment;
        switch (i2) {
            case 0:
                int i4 = attachment2.clusterID;
                boolean z = attachment2.encrypted;
                // clusterID 0 falls back to the central cluster; e.g. 0 with centralCluster.id 7
                // gives i5 = 7, the value encKeys.clusterID must equal for decryption.
                int i5 = i4 == 0 ? reportDetailFragment.centralCluster.id : i4;
                if (reportDetailFragment.bestandsdaten == null && z) {
                    Logger.log("ReportDetailFragment", 6, "dl bestandsdaten null and encrypted");
                    return;
                }
                String str = attachment2.name;
                String str2 = attachment2.mimeType;
                int i6 = attachment2.fileReferenceId;
                Logger.log("ReportDetailFragment", 3, "download " + str + " clusterID " + i5);
                Context context = reportDetailFragment.getContext();
                if (context == null) {
                    Logger.log("ReportDetailFragment", 6, "Context null!");
                    return;
                }
                // Encrypted files are cached by fileReferenceId and plain ones by name, the same
                // name given as download destination below, so a later tap finds the finished
                // download here.
                File file = new File(context.getExternalFilesDir("Download"), z ? String.valueOf(i6) : str);
                if (file.exists()) {
                    Logger.log("ReportDetailFragment", 3, z ? "encrypted file available" : "file available");
                    if (z) {
                        EncKeys encKeys = reportDetailFragment.encKeys;
                        // A missing key and a key for another cluster are logged differently, but
                        // both start ReportDetailFragmentClosure2 with cluster id, context,
                        // attachment and file.
                        if (encKeys != null && encKeys.clusterID == i5) {
                            attachment2.openFile(context, Uri.fromFile(file), reportDetailFragment.encKeys.getEncryptionKey());
                            return;
                        } else {
                            Logger.log("ReportDetailFragment", 6, encKeys == null ? "encry file available but no key!" : "encry file available but wrong key!");
                            new ReportDetailFragmentClosure2(reportDetailFragment, i5, context, attachment2, file).start();
                            return;
                        }
                    } else if (!attachment2.openFile(context, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file))) {
                        reportDetailFragment.showDownloadError(str2);
                        return;
                    } else {
                        return;
                    }
                } else {
                    // Without an encrypted cache, an already decrypted copy under decFilename is
                    // opened if present, so no new download is made.
                    if (z) {
                        Logger.log("ReportDetailFragment", 3, "no tempfile but encrypted");
                        String str3 = "Download";
                        File file2 = new File(context.getExternalFilesDir(str3), attachment2.decFilename());
                        if (file2.exists()) {
                            Logger.log("ReportDetailFragment", 3, "decFile available ");
                            if (!attachment2.openFile(context, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file2))) {
                                reportDetailFragment.showDownloadError(str2);
                            }
                            return;
                        }
                    }
                    try {
                        // bestandsdaten supplies both the ucr parameter and the bearer JWT; if it
                        // is null this line throws, the catch logs it, and no dialog or download
                        // follows.
                        String str4 = "https://app.dispatch.example/api/v2/file/open/" + i6 + "?ucr=" + reportDetailFragment.bestandsdaten.activeUCR;
                        Uri parse = Uri.parse(str4);
                        Logger.log("ReportDetailFragment", 3, "url: " + parse);
                        ProgressDialog progressDialog = new ProgressDialog(reportDetailFragment.getContext(), R.style.DivProgressDialog);
                        progressDialog.setMessage(attachment2.description);
                        progressDialog.setTitle(attachment2.title);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(0);
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                        DownloadManager downloadManager = (DownloadManager) context.getSystemService("download");
                        DownloadManager.Request request = new DownloadManager.Request(parse);
                        request.addRequestHeader("Authorization", "Bearer " + reportDetailFragment.bestandsdaten.getJWT(false));
                        request.setDestinationInExternalFilesDir(reportDetailFragment.getActivity(), "Download", z ? String.valueOf(i6) : str);
                        // Registering before enqueue keeps the completion broadcast for this
                        // request from being missed; the receiver gets the dialog, manager,
                        // cluster id, attachment and cache path.
                        ContextCompat.registerReceiver(context, new ReportDetailFragmentClosure3(reportDetailFragment, progressDialog, downloadManager, i5, attachment2, file), new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"), ContextCompat.RECEIVER_EXPORTED);
                        downloadManager.enqueue(request);
                        return;
                    } catch (NullPointerException e) {
                        Logger.log("ReportDetailFragment", 6, "npe " + e);
                        Sentry.captureException(e);
                        return;
                    }
                }
            // Only the first NewFile whose id equals the attachment's id is removed, and a missing
            // match is not an error.
            default:
                ArrayList<NewFile> arrayList = reportDetailFragment.files;
                int i7 = 0;
                while (true) {
                    if (i7 >= arrayList.size()) {
                        attachment = attachment2;
                        break;
                    }
                    NewFile newFile = (NewFile) arrayList.get(i7);
                    if (newFile == null || newFile.id != attachment2.id) {
                        attachment = attachment2;
                        i7++;
                    } else {
                        attachment = attachment2;
                        arrayList.remove(i7);
                        break;
                    }
                }
                // The upload list is rebuilt only when an entry with that id was removed from
                // uploadAttachments; otherwise the view stays as it was.
                while (i3 < reportDetailFragment.uploadAttachments.size()) {
                    Attachment attachment3 = (Attachment) reportDetailFragment.uploadAttachments.get(i3);
                    if (attachment3 == null || attachment3.id != attachment.id) {
                        i3++;
                    } else {
                        reportDetailFragment.uploadAttachments.remove(i3);
                        AttachmentAdapter.setupUploadAttachments(reportDetailFragment.uploadAttachmentsView, reportDetailFragment, reportDetailFragment.uploadAttachments, reportDetailFragment);
                        return;
                    }
                }
                return;
        }
    }
}
