/*
 * Handles a dialog click on an attachment, and the action is fixed by classId when the listener is
 * built. It can open a local file, open or download a stored file, or delete an attachment, and it
 * works directly on the lists and state of the fragment it is given. Local entries are matched by
 * id in the fragment's files list and shown with a VIEW intent. Stored entries are looked for in
 * the app's external Download folder first. If none is there, they are fetched through
 * DownloadManager with a bearer token, and the completion receiver is registered before the
 * request is enqueued.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.models.NewFile;

import io.sentry.Sentry;

import java.io.File;
import java.util.ArrayList;

public final class ReportDetailFragmentAttachmentListener implements DialogInterface.OnClickListener {
    // selects which action this listener performs
    public final int classId;
    /**
     * Cast to ReportDetailFragment for classId 0 and to AbstractANEEditFragment for every other
     * value, so the caller must pass the matching subtype or onClick throws ClassCastException.
     */
    public final AbstractFileSelectorDialogFragment fragment;
    public final Attachment attachment;
    /**
     * Starts the VIEW activity in cases 0 and 1 and builds the delete dialog; the cached-file and
     * download path uses the fragment's own getContext instead.
     */
    public final Context context;

    public ReportDetailFragmentAttachmentListener(AbstractFileSelectorDialogFragment aNEDFragment, Attachment attachment, Context context, int i) {
        this.classId = i;
        this.fragment = aNEDFragment;
        this.attachment = attachment;
        this.context = context;
    }

    /**
     * The dialog's which argument is ignored: only classId picks the branch, and every value other
     * than 0 or 1 falls through to the delete branch.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.classId;
        Context context = this.context;
        Attachment attachment = this.attachment;
        AbstractFileSelectorDialogFragment reportDetailFragment = this.fragment;
        int i3 = 0;
        switch (i2) {
            case 0:
                ArrayList<NewFile> arrayList = ((ReportDetailFragment) reportDetailFragment).files;
                // The scan does not stop at a match, so if several entries share the attachment's
                // id, an intent is started for each of them.
                while (i3 < arrayList.size()) {
                    NewFile newFile = (NewFile) arrayList.get(i3);
                    if (newFile != null && newFile.id == attachment.id) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(newFile.uri);
                        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the chosen
                        // viewer read newFile.uri.
                        intent.addFlags(1);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Logger.log("ReportDetailFragment", 6, "openFile aNFE " + e);
                            Sentry.captureException(e);
                        }
                    }
                    i3++;
                }
                return;
            case 1:
                AbstractANEEditFragment abstractANEEditFragment = (AbstractANEEditFragment) reportDetailFragment;
                ArrayList<NewFile> arrayList2 = abstractANEEditFragment.files;
                Attachment attachment2 = attachment;
                int i4 = attachment2.id;
                boolean z = attachment2.encrypted;
                // negative ids are local files that were not uploaded yet
                if (i4 < 0) {
                    while (i3 < arrayList2.size()) {
                        NewFile newFile2 = (NewFile) arrayList2.get(i3);
                        if (newFile2 != null && newFile2.id == attachment2.id) {
                            Intent intent2 = new Intent("android.intent.action.VIEW");
                            intent2.setData(newFile2.uri);
                            intent2.addFlags(1);
                            try {
                                context.startActivity(intent2);
                            } catch (ActivityNotFoundException e2) {
                                Logger.log("AbstractANEEdit", 6, "openFile aNFE " + e2);
                                Sentry.captureException(e2);
                            }
                        }
                        i3++;
                    }
                    return;
                }
                // A clusterID of 0 falls back to the central cluster; e.g. clusterID 0 with
                // centralCluster.id 12 gives i6 = 12, the value encKeys.clusterID must equal
                // before an encrypted file can be opened.
                int i5 = attachment2.clusterID;
                if (i5 == 0) {
                    i5 = abstractANEEditFragment.centralCluster.id;
                }
                int i6 = i5;
                // Only encrypted attachments stop when bestandsdaten is null; an unencrypted one
                // continues.
                if (abstractANEEditFragment.bestandsdaten == null && z) {
                    Logger.log("AbstractANEEdit", 6, "dl bestandsdaten null and encrypted");
                    return;
                }
                String str = attachment2.name;
                String str2 = attachment2.mimeType;
                int i7 = attachment2.fileReferenceId;
                Logger.log("AbstractANEEdit", 3, "download " + str + " clusterID " + i6);
                Context context2 = abstractANEEditFragment.getContext();
                if (context2 == null) {
                    Logger.log("AbstractANEEdit", 6, "Context null!");
                    return;
                }
                // Encrypted files are cached under fileReferenceId and plain ones under their
                // name, e.g. Download/345 versus Download/report.pdf; the download request uses
                // the same choice, so a finished download lands on this path.
                File file = new File(context2.getExternalFilesDir("Download"), z ? String.valueOf(i7) : str);
                if (file.exists()) {
                    Logger.log("AbstractANEEdit", 3, "file available");
                    if (z) {
                        EncKeys encKeys = abstractANEEditFragment.encKeys;
                        // The cached bytes are still encrypted and are opened with the key only
                        // when the loaded keys belong to this cluster; otherwise
                        // AbstractANEEditFragment$1 is started with the cluster id, context,
                        // attachment and file.
                        if (encKeys != null && encKeys.clusterID == i6) {
                            attachment2.openFile(context2, Uri.fromFile(file), abstractANEEditFragment.encKeys.getEncryptionKey());
                            return;
                        } else {
                            Logger.log("AbstractANEEdit", 6, "encry file available but no or wrong key!");
                            new AbstractANEEditFragment$1(abstractANEEditFragment, i6, context2, attachment2, file).start();
                            return;
                        }
                    } else if (!attachment2.openFile(context2, FileProvider.getUriForFile(context2, context2.getApplicationContext().getPackageName() + ".provider", file))) {
                        abstractANEEditFragment.error(str2);
                        return;
                    } else {
                        return;
                    }
                } else {
                    // With no encrypted cache, an already decrypted copy under decFilename is
                    // opened if it exists, and no download is made.
                    if (z) {
                        File file2 = new File(context2.getExternalFilesDir("Download"), attachment2.decFilename());
                        if (file2.exists()) {
                            Logger.log("AbstractANEEdit", 3, "decFile available ");
                            if (!attachment2.openFile(context2, FileProvider.getUriForFile(context2, context2.getApplicationContext().getPackageName() + ".provider", file2))) {
                                abstractANEEditFragment.error(str2);
                            }
                            return;
                        }
                    }
                    try {
                        // activeUCR and getJWT come from bestandsdaten inside this try, so a null
                        // value throws before the dialog appears and is logged and sent to Sentry
                        // instead of downloading.
                        String str3 = "https://app.dispatch.example/api/v2/file/open/" + i7 + "?ucr=" + abstractANEEditFragment.bestandsdaten.activeUCR;
                        Uri parse = Uri.parse(str3);
                        Logger.log("AbstractANEEdit", 3, "url: " + parse);
                        ProgressDialog progressDialog = new ProgressDialog(abstractANEEditFragment.getContext(), R.style.DivProgressDialog);
                        progressDialog.setMessage(attachment2.description);
                        progressDialog.setTitle(attachment2.title);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(0);
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                        DownloadManager downloadManager = (DownloadManager) context2.getSystemService("download");
                        DownloadManager.Request request = new DownloadManager.Request(parse);
                        request.addRequestHeader("Authorization", "Bearer " + abstractANEEditFragment.bestandsdaten.getJWT(false));
                        request.setDestinationInExternalFilesDir(abstractANEEditFragment.getActivity(), "Download", z ? String.valueOf(i7) : str);
                        // The receiver is registered before enqueue, so the completion broadcast
                        // for this request cannot come before anything listens; it gets the
                        // dialog, manager, cluster id, attachment and target file.
                        ContextCompat.registerReceiver(context2, new AbstractANEEditFragment$2(abstractANEEditFragment, progressDialog, downloadManager, i6, attachment2, file), new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"), null, null, 2);
                        downloadManager.enqueue(request);
                        return;
                    } catch (NullPointerException e3) {
                        Logger.log("AbstractANEEdit", 6, "npe " + e3);
                        Sentry.captureException(e3);
                        return;
                    }
                }
            // Local attachments (negative id) are removed at once from files and attachments;
            // stored ones need a confirmation first.
            default:
                AbstractANEEditFragment abstractANEEditFragment2 = (AbstractANEEditFragment) reportDetailFragment;
                ArrayList<NewFile> arrayList3 = abstractANEEditFragment2.files;
                int i8 = attachment.id;
                if (i8 < 0) {
                    // Only the first NewFile with that id is removed; the break also stops the
                    // loop from indexing the shifted list.
                    for (int i9 = 0; i9 < arrayList3.size(); i9++) {
                        NewFile newFile3 = (NewFile) arrayList3.get(i9);
                        if (newFile3 != null && newFile3.id == i8) {
                            arrayList3.remove(i9);
                            break;
                        }
                    }
                    // attachmentSetup redraws only after an attachment was actually removed; with
                    // no match the list view is left unchanged.
                    while (i3 < abstractANEEditFragment2.attachments.size()) {
                        Attachment attachment3 = (Attachment) abstractANEEditFragment2.attachments.get(i3);
                        if (attachment3 == null || attachment3.id != i8) {
                            i3++;
                        } else {
                            abstractANEEditFragment2.attachments.remove(i3);
                            abstractANEEditFragment2.attachmentSetup();
                            return;
                        }
                    }
                    return;
                }
                // Deletion of a stored attachment happens only via the positive button, which
                // passes the fragment and attachment to AttachmentClickListener with action 0.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme);
                builder.setTitle(R.string.delete);
                builder.setMessage(abstractANEEditFragment2.getString(R.string.attachment_confirm_delete, attachment.title));
                builder.setPositiveButton(R.string.delete, new AttachmentClickListener(abstractANEEditFragment2, attachment, 0));
                builder.setIcon(R.drawable.ic_delete_white_36dp);
                builder.show();
                return;
        }
    }
}
