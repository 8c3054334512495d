/*
 * Carries out the button chosen in an attachment dialog, according to the kind given at
 * construction. Deletes run through the editor fragment's Action task. Opening either views a
 * local file through an intent, reuses a file already in the app's external Downloads folder, or
 * downloads the file with DownloadManager and opens it when the completion broadcast arrives.
 * Removing drops a local file from both of the fragment's lists, or builds a confirmation dialog
 * whose delete button is another listener of this class. The fragment is cast to the editor type
 * that each kind needs.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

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

/**
 * The buttons of an attachment's dialog in the editors: DELETE_ANE / DELETE_ALARM delete it on the server (news /
 * event editor, alarm editor), OPEN views a new file or downloads and opens a stored one, REMOVE drops a new file or
 * asks before deleting a stored one (alarm editor).
 */
public final class AttachmentClickListener implements DialogInterface.OnClickListener {
    /**
     * Values for kind. onClick falls to the REMOVE handling for REMOVE and for any value not
     * listed.
     */
    public static final int DELETE_ANE = 0, DELETE_ALARM = 1, OPEN = 2, REMOVE = 3;

    public final AbstractFileSelectorDialogFragment fragment;
    public final Attachment attachment;
    public final Context context;
    public final int kind;

    /**
     * Leaves context null, which fits DELETE_ANE and DELETE_ALARM. OPEN on a local file and REMOVE
     * on a stored attachment use context, so they need the four-argument constructor.
     */
    public AttachmentClickListener(AbstractFileSelectorDialogFragment fragment, Attachment attachment, int kind) {
        this(fragment, attachment, null, kind);
    }

    public AttachmentClickListener(AbstractFileSelectorDialogFragment fragment, Attachment attachment, Context context, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.attachment = attachment;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case DELETE_ANE:
                // Throws ClassCastException if the fragment is not an AbstractANEEditFragment. The
                // request path ends with the attachment id followed by the string from getUCR.
                AbstractANEEditFragment attaEditFragment = ((AbstractANEEditFragment) fragment);
                AbstractANEEditFragment.Action editAction = attaEditFragment.new Action(attachment.id);
                editAction.execute("https://app.alarm-service.example/api/v2/attachments/" + attachment.id +attaEditFragment.bestandsdaten.getUCR());
                break;
            case DELETE_ALARM:
                // Works like DELETE_ANE but runs AlarmDetailEditFragment's own Action.
                AlarmDetailEditFragment alarmAttaEditFragment = ((AlarmDetailEditFragment) fragment);
                AlarmDetailEditFragment.Action alarmEditAction = alarmAttaEditFragment.new Action(attachment.id);
                alarmEditAction.execute("https://app.alarm-service.example/api/v2/attachments/" + attachment.id +alarmAttaEditFragment.bestandsdaten.getUCR());
                break;
            case OPEN:
                final AlarmDetailEditFragment alarmDetailEditFragment = (AlarmDetailEditFragment) this.fragment;
                ArrayList files = alarmDetailEditFragment.files;
                final Attachment attachment = this.attachment;
                int id = attachment.id;
                boolean encrypted = attachment.encrypted;
                final Context context = this.context;
                // Negative ids are files picked in the editor, so they are shown straight from
                // their uri instead of being downloaded.
                if (id < 0) {
                    for (int index = 0; index < files.size(); index++) {
                        NewFile newFile = (NewFile) files.get(index);
                        if (newFile != null && newFile.id == attachment.id) {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setData(newFile.uri);
                            // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the
                            // viewer read the uri. The loop does not stop at the first match, so
                            // every NewFile with this id is opened.
                            intent.addFlags(1);
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Logger.log("AlarmDetailEdit", 6, "openFile aNFE " + e);
                                Sentry.captureException(e);
                            }
                        }
                    }
                    return;
                }
                final int clusterId = alarmDetailEditFragment.centralCluster.id;
                // The key lookup takes bestandsdaten, so an encrypted attachment without it stops
                // here; an unencrypted one continues.
                if (alarmDetailEditFragment.bestandsdaten == null && encrypted) {
                    Logger.log("AlarmDetailEdit", 6, "dl bestandsdaten null and encrypted");
                    return;
                }
                String name = attachment.name;
                String mimeType = attachment.mimeType;
                final int fileReferenceId = attachment.fileReferenceId;
                Logger.log("AlarmDetailEdit", 3, "download " + name);
                final Context fragmentContext = alarmDetailEditFragment.getContext();
                if (fragmentContext == null) {
                    Logger.log("AlarmDetailEdit", 6, "Context null!");
                    return;
                }
                // Encrypted downloads are stored under the file reference id and plain ones under
                // their name. The DownloadManager request below uses the same name, so a finished
                // download is found here next time.
                final File file = new File(fragmentContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), encrypted ? "" + fileReferenceId : name);
                if (file.exists()) {
                    Logger.log("AlarmDetailEdit", 3, "file available");
                    if (encrypted) {
                        EncKeys encKeys = alarmDetailEditFragment.encKeys;
                        // A missing key, or one for another cluster, is handled on a new thread.
                        // That thread loads a key only when encKeys is null, then opens the file
                        // with whatever key encKeys holds.
                        if (encKeys == null || encKeys.clusterID != clusterId) {
                            Logger.log("AlarmDetailEdit", 6, "encry file available but no or wrong key!");
                            new Thread() {
                                @Override // java.lang.Thread, java.lang.Runnable
                                public final void run() {
                                    EncKeys currentKeys = alarmDetailEditFragment.encKeys;
                                    if (currentKeys == null) {
                                        alarmDetailEditFragment.encKeys = EncKeys.lookupKey(clusterId, alarmDetailEditFragment.bestandsdaten);
                                    }
                                    if (alarmDetailEditFragment.encKeys != null) {
                                        attachment.openFile(fragmentContext, Uri.fromFile(file), alarmDetailEditFragment.encKeys.getEncryptionKey());
                                    }
                                }
                            }.start();
                            return;
                        }
                        attachment.openFile(fragmentContext, Uri.fromFile(file), alarmDetailEditFragment.encKeys.getEncryptionKey());
                        return;
                    } else if (attachment.openFile(fragmentContext, FileProvider.getUriForFile(fragmentContext, fragmentContext.getApplicationContext().getPackageName() + ".provider", file))) {
                        return;
                    } else {
                        alarmDetailEditFragment.error(mimeType);
                        return;
                    }
                }
                // An encrypted file that was already decrypted is opened from its decrypted copy,
                // named by decFilename, without a key.
                if (encrypted) {
                    File decFile = new File(fragmentContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), attachment.decFilename());
                    if (decFile.exists()) {
                        Logger.log("AlarmDetailEdit", 3, "decFile available ");
                        if (attachment.openFile(fragmentContext, FileProvider.getUriForFile(fragmentContext, fragmentContext.getApplicationContext().getPackageName() + ".provider", decFile))) {
                            return;
                        }
                        alarmDetailEditFragment.error(mimeType);
                        return;
                    }
                }
                // A null on this path, for example bestandsdaten being null for an unencrypted
                // attachment, is caught below, logged and reported to Sentry instead of failing
                // the click.
                try {
                    Uri uri = Uri.parse("https://app.alarming.example/api/v2/file/open/" + fileReferenceId + "?ucr=" + alarmDetailEditFragment.bestandsdaten.activeUCR);
                    Logger.log("AlarmDetailEdit", 3, "url: " + uri);
                    final ProgressDialog progressDialog = new ProgressDialog(alarmDetailEditFragment.getContext(), R.style.DivProgressDialog);
                    progressDialog.setMessage(attachment.description);
                    progressDialog.setTitle(attachment.title);
                    progressDialog.setIndeterminate(true);
                    // Style 0 is ProgressDialog.STYLE_SPINNER. The dialog can be cancelled, and
                    // the receiver below hides it when the download completes.
                    progressDialog.setProgressStyle(0);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    final DownloadManager downloadManager = (DownloadManager) fragmentContext.getSystemService("download");
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // The download is authorized by a bearer header carrying the JWT from
                    // bestandsdaten.
                    request.addRequestHeader("Authorization", "Bearer " + alarmDetailEditFragment.bestandsdaten.getJWT(false));
                    request.setDestinationInExternalFilesDir(alarmDetailEditFragment.getActivity(), Environment.DIRECTORY_DOWNLOADS, encrypted ? String.valueOf(fileReferenceId) : name);
                    // The receiver is registered before enqueue, so a download that finishes
                    // quickly still has a listener. It is exported so that DownloadManager's
                    // system broadcast reaches it.
                    ContextCompat.registerReceiver(fragmentContext, new BroadcastReceiver() {
                        @Override // android.content.BroadcastReceiver
                        public final void onReceive(Context receiverContext, Intent receivedIntent) {
                            Logger.log("AlarmDetailEdit", 3, "onReceive " + receivedIntent);
                            // extra_download_id is DownloadManager.EXTRA_DOWNLOAD_ID; the value is
                            // -1 when the broadcast carries none.
                            long downloadId = receivedIntent.getLongExtra("extra_download_id", -1L);
                            DownloadManager manager = downloadManager;
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadId);
                            Cursor cursor = manager.query(query);
                            if (!cursor.moveToFirst()) {
                                Logger.log("AlarmDetailEdit", 6, "download failed! DownloadManager cursor empty in broadcast");
                                return;
                            }
                            int status = cursor.getInt(cursor.getColumnIndex("status"));
                            Logger.log("AlarmDetailEdit", 3, "Download completed with status: ".concat(status == 8 ? "Success" : status == 16 ? "Failed" : "other"));
                            progressDialog.hide();
                            cursor.close();
                            // 8 is DownloadManager.STATUS_SUCCESSFUL; any other status only shows
                            // a failure toast, with duration 1 meaning Toast.LENGTH_LONG.
                            if (status != 8) {
                                Toast.makeText(receiverContext, R.string.download_fail, 1).show();
                                Logger.log("AlarmDetailEdit", 6, "======= status not 8 ======");
                                return;
                            }
                            // The downloaded file is opened through the FileProvider without a
                            // key, and the toast reports whether a viewer accepted it.
                            boolean opened = attachment.openFile(receiverContext, FileProvider.getUriForFile(receiverContext, receiverContext.getPackageName() + ".provider", file));
                            Toast.makeText(receiverContext, opened ? R.string.download_success : R.string.download_fail, 1).show();
                            Logger.log("AlarmDetailEdit", 3, "download status:" + opened);
                        }
                    }, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"), ContextCompat.RECEIVER_EXPORTED);
                    downloadManager.enqueue(request);
                    return;
                } catch (NullPointerException e) {
                    Logger.log("AlarmDetailEdit", 6, "npe " + e);
                    Sentry.captureException(e);
                    return;
                }
            default:
                AlarmDetailEditFragment ownerFragment = (AlarmDetailEditFragment) this.fragment;
                ArrayList pendingFiles = ownerFragment.files;
                Attachment selectedAttachment = this.attachment;
                int attachmentId = selectedAttachment.id;
                // A local file is removed first from files and then from attachments, each time
                // only the first entry with that id. attachmentSetup refreshes the list only when
                // an attachment entry was found.
                if (attachmentId < 0) {
                    int fileIndex = 0;
                    while (true) {
                        if (fileIndex < pendingFiles.size()) {
                            NewFile pendingFile = (NewFile) pendingFiles.get(fileIndex);
                            if (pendingFile != null && pendingFile.id == attachmentId) {
                                pendingFiles.remove(fileIndex);
                                break;
                            }
                            fileIndex++;
                        } else {
                            break;
                        }
                    }
                    int attachmentIndex = 0;
                    while (true) {
                        if (attachmentIndex < ownerFragment.attachments.size()) {
                            Attachment listedAttachment = (Attachment) ownerFragment.attachments.get(attachmentIndex);
                            if (listedAttachment != null && listedAttachment.id == attachmentId) {
                                ownerFragment.attachments.remove(attachmentIndex);
                                ownerFragment.attachmentSetup();
                                break;
                            }
                            attachmentIndex++;
                        } else {
                            return;
                        }
                    }
                } else {
                    // A stored attachment is not deleted at once. The confirmation dialog's delete
                    // button carries a DELETE_ALARM listener built with the three-argument
                    // constructor, because deleting needs no context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.DiveraAlertDialogTheme);
                    builder.setTitle(R.string.delete);
                    String message = ownerFragment.getString(R.string.attachment_confirm_delete, selectedAttachment.title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.delete, new AttachmentClickListener(ownerFragment, selectedAttachment, DELETE_ALARM));
                    builder.setIcon(R.drawable.ic_delete_white_36dp);
                    builder.show();
                    return;
                }
        }
    }
}
