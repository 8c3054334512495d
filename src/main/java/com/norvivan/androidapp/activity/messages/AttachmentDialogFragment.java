/*
 * Shows a dialog listing one message's attachments and opens the one the user picks, downloading
 * it first when there is no local copy. onCreateDialog calls attachmentSetup, which loads the
 * message from the local store and builds the RecyclerView with this fragment as the adapter
 * callback. For cluster-bound attachments it also starts keyThread to find or pull the cluster's
 * encryption key. onMethodCallback then looks in the app's external download folder and opens a
 * file found there, or starts a DownloadManager request whose completion receiver opens it.
 * encKeys, keyThread and waithread are shared across threads: the key thread clears keyThread and
 * interrupts waithread so a waiting open can go ahead.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.AttachmentAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.models.Message;
import com.norvivan.androidapp.models.Messengerchannel;
import com.norvivan.androidapp.models.Messengerchannelobject;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Implements AdapterCallback so that taps in the AttachmentAdapter built in attachmentSetup come
 * back to onMethodCallback.
 */
public class AttachmentDialogFragment extends DialogFragment implements AttachmentAdapter.AdapterCallback {

    /**
     * Built by attachmentSetup; it stays unset when setup returns early, and onCreateDialog passes
     * it to the dialog as it is.
     */
    public RecyclerView attachmentView;
    public Bestandsdaten bestandsdaten;
    /**
     * Key set for clusterID; written by background threads, read on the main thread, and reused as
     * long as its clusterID matches.
     */
    public EncKeys encKeys;
    /**
     * Zero means no cluster key is needed or none was found; it is set only from the channel of a
     * message whose first attachment matches.
     */
    public int clusterID;
    /**
     * Non-null while the lookup started in attachmentSetup may still be running; the receiver's
     * wait loop polls it.
     */
    public Thread keyThread;
    /**
     * Thread waiting for keyThread; keyThread interrupts it to cut its 200 ms sleep short.
     */
    public Thread waithread;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getContext();
        Bundle extras = getArguments();

        // Setup needs both the context and the arguments carrying a_id and a_channel; without them
        // the dialog shows only the title and the cancel button.
        if (context == null || extras == null) {
            Logger.log("AttachmentDialog", Log.ERROR, "no context or extras");
        } else {
            attachmentSetup(context, extras);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.DiveraAlertDialogTheme);
        alert.setTitle(R.string.messenger_attachment_title);

        // attachmentView comes from attachmentSetup, so setup must run before this line.
        alert.setView(attachmentView);

        // Empty handler: the cancel button only closes the dialog.
        alert.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
        });

        return alert.create();
    }


    private void attachmentSetup(final Context context, Bundle extras) {
        Attachment[] files;

        bestandsdaten = Bestandsdaten.getInstance(context, false);

        int id = extras.getInt("a_id") ;
        int cid = extras.getInt("a_channel") ;

        // Channels come from the central object of the active UCR; the channel used later for the
        // cluster lookup is taken from this same object.
        Messengerchannelobject mco = bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR);
        if (mco == null || mco.messengerchannels == null || mco.messengerchannels.length < 1) {
            Logger.log("AttachmentDialog", Log.ERROR, "no channels");
            return;
        }
        else
            Logger.log("AttachmentDialog", Log.DEBUG, "mc.length: " + mco.messengerchannels.length);

        // Selects by channel and message id, e.g. cid 7 and id 42 give "message_channel_id = 7 AND
        // message_id = 42"; only the first match is used.
        List<Message> msgList = Message.createFromJson(bestandsdaten,  "message_channel_id = " + cid + " AND message_id = " + id).first;

        if (msgList == null || msgList.size() < 1) {
            Logger.log("AttachmentDialog", Log.ERROR, "no messages");
            return;
        }

        Message closeMsg = msgList.get(0);

        attachmentView = new RecyclerView(getContext(), null);
        attachmentView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Passing this as the callback routes adapter taps to onMethodCallback.
        attachmentView.setAdapter(new AttachmentAdapter(context, closeMsg.attachments, this));

        // Reset on each setup so a previous cluster does not carry over; only the first attachment
        // decides whether a cluster key is needed, and only when its foreignType ordinal is 3.
        clusterID = 0;
        files = closeMsg.attachments;
        if (files != null && files.length > 0) {
            Attachment oneAtmt = files[0];
            if (oneAtmt != null && oneAtmt.foreignType.ordinal() == 3) {
                Messengerchannel mccyz = mco.getMessengerchannel(cid);
                if (mccyz != null) {
                    Logger.log("AttachmentDialog", Log.DEBUG, "messengerchannel found " + mccyz);
                    clusterID = mccyz.clusterId;
                }
            }
        }
        if (clusterID > 0) {
            // A key already loaded for the same cluster is reused, and no lookup thread is
            // started.
            if (encKeys == null || encKeys.clusterID != clusterID) {
                keyThread = new Thread() {
                    @Override
                    public void run() {
                        // Runs off the main thread; it tries the local key store first.
                        encKeys = EncKeys.lookupKey(clusterID, bestandsdaten);
                        // look for key
                        if (encKeys == null) {
                            Logger.log("AttachmentDialog", Log.ERROR, "attachmentSetup key null " + clusterID);
                            try {
                                //  pull keys
                                boolean result = (new ServiceHandler(context)).pullKeys();
                                if (result) {
                                    //  look again
                                    encKeys = EncKeys.lookupKey(clusterID, bestandsdaten);
                                } else
                                    Logger.log("AttachmentDialog", Log.ERROR, "lookup failed!");
                                // Clearing keyThread before interrupting waithread lets the wait
                                // loop, which checks keyThread after each sleep, exit at once.
                                keyThread = null;
                                if ( waithread != null) { // wake a thread waiting for the key
                                    waithread.interrupt();
                                }
                            } catch (Exception e) {
                                Logger.log("AttachmentDialog", Log.ERROR, "attachSetup keys: " + e);
                            }
                        }
                    }
                };
                keyThread.start();
            } else {
                Logger.log("AttachmentDialog", Log.DEBUG, "encKeys already there");
            }
        } else {
            Logger.log("AttachmentDialog", Log.ERROR, "clusterID == 0");
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. For example, the
     * name "../x" under .../Download resolves to .../x, which lacks the ".../Download/" prefix,
     * and yields false. The trailing separator stops a sibling such as .../Download2 from passing.
     * A null base falls back to the canonical path of the empty path, and any IOException counts
     * as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows a snackbar through MainActivity saying no viewer could open a file of type ctname; any
     * other host activity is only reported to Sentry.
     */
    private void showError(String ctname) {
        Activity myActivity = getActivity();
        if (myActivity instanceof MainActivity) {
            ((MainActivity)myActivity).snackbarMessage(2, getString(R.string.snackbar_download_failed_noviewer, ctname), false);
        } else {
            Sentry.captureException(new ClassCastException("fail unkown activity " +
                    (myActivity != null ? myActivity.getLocalClassName() : "activity null")));
        }
    }

    @Override
    public void onMethodCallback(Attachment atmt)
    {
        // Snapshot of clusterID; the background threads below check keys against this value, not
        // against the field.
        int cid = clusterID;
        // Encrypted files need bestandsdaten for the key lookup; plain files may go on without it.
        if (bestandsdaten == null && atmt.encrypted == true) {
            Logger.log("AttachmentDialog", Log.ERROR, "dl bestandsdaten null and encrypted");
            return;
        }

        String atmname = atmt.name;
        String atmctname = atmt.mimeType;
        int atmfid = atmt.fileReferenceId;
        final boolean encry = atmt.encrypted;
        Logger.log("AttachmentDialog", Log.DEBUG, "download " + atmname);

        Context context = getContext();

        if (context == null) {
            Logger.log("AttachmentDialog", Log.ERROR, "Context null!");
        } else {

            // first check if the downloaded file is already there
            final File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Encrypted attachments are stored under their numeric file reference id and plain
            // ones under their own name; the download request below uses the same rule, so a
            // finished download is found here next time.
            final File dwndFile = new File(downloadDir, encry ? (""+atmfid) : atmname);
            // Rejects names that would resolve outside the download folder before any file is
            // touched.
            if (!isInsideFolder(downloadDir, dwndFile)) {
                Logger.log("AttachmentDialog", Log.ERROR, "invalid attachment name " + atmname);
                dismiss();
                return;
            }
            if (dwndFile.exists()) {

                Logger.log("AttachmentDialog", Log.DEBUG, "file available");
                if (encry) {
                    // The key must belong to the snapshotted cluster; a key for another cluster
                    // counts as missing.
                    if (encKeys != null && encKeys.clusterID == cid)
                        atmt.openFile(context, Uri.fromFile(dwndFile), encKeys.getEncryptionKey());
                    else {
                        Logger.log("AttachmentDialog", Log.ERROR, "encry file available but no or wrong key!");
                        // look for key / pull keys
                        new Thread() {
                            @Override
                            public void run() {
                                // look for key
                                encKeys = EncKeys.lookupKey(cid, bestandsdaten);

                                if (encKeys == null) {
                                    Logger.log("AttachmentDialog", Log.ERROR, "download key null "+cid);
                                    try {
                                        boolean result = (new ServiceHandler(context)).pullKeys();
                                        if (result) {
                                            encKeys = EncKeys.lookupKey(cid, bestandsdaten);

                                            final Handler odl_handler = new Handler(Looper.getMainLooper());
                                            odl_handler.post(() -> atmt.openFile(context, Uri.fromFile(dwndFile), encKeys.getEncryptionKey()));

                                        } else
                                            Logger.log("AttachmentDialog", Log.ERROR, "lookup failed!");
                                    } catch (Exception e) {
                                        Logger.log("AttachmentDialog", Log.ERROR, "attachSetup keys: "+e);
                                    }
                                }
                            }
                        }.start();
                    }
                } else {
                    // attachment not encrypted - so dwndFile is the file itself
                    Uri filePath = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", dwndFile);
                    // When openFile returns false, the no-viewer snackbar is shown.
                    if (!atmt.openFile(context, filePath)) {
                        showError(atmctname);
                    }
                }

                // A file found locally ends the flow here, and no download is queued.
                dismiss();
                return;
            } else if (encry) {
                // An encrypted attachment may also exist in decrypted form under decFilename();
                // that copy opens without a key.
                final File decFile = new File(downloadDir, atmt.decFilename());
                if (isInsideFolder(downloadDir, decFile) && decFile.exists()) {
                    Logger.log("AttachmentDialog", Log.DEBUG, "decFile available ");

                    Uri filePath = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", decFile);
                    if (!atmt.openFile(context, filePath)) {
                        showError(atmctname);
                    }

                    dismiss();
                    return;
                }
            }

            // no file ... new download
            try {
                // The file reference id goes into the path and the active UCR into the query. If
                // bestandsdaten is null, which the earlier check allows for plain attachments,
                // this dereference throws, and the catch below logs it.
                Uri url = Uri.parse("https://app.alerting.example/api/v2/file/open/" + atmfid + "?ucr=" + bestandsdaten.activeUCR);

                Logger.log("AttachmentDialog", Log.DEBUG, "url: " + url);

                // The spinner stays up until the completion receiver dismisses it; because it is
                // cancelable, the user can stop waiting, and the receiver checks for that.
                final ProgressDialog progress = new ProgressDialog(getContext(), R.style.DivProgressDialog);

                progress.setMessage(atmt.description);
                progress.setTitle(atmt.title);

                progress.setIndeterminate(true);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                progress.setCancelable(true);

                progress.show();

                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                // Receives every download-complete broadcast; the download id from the intent
                // picks the row queried below.
                final BroadcastReceiver onComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) { // opens the file from the activity that asked for it

                        Logger.log("AttachmentDialog", Log.DEBUG, "local download complete");

                        // A progress dialog that is no longer showing means the user cancelled, so
                        // nothing is opened.
                        if (!progress.isShowing()) {
                            Logger.log("AttachmentDialog", Log.DEBUG, "dialog canceled");
                            return;
                        }
                        context.unregisterReceiver(this);
                        progress.dismiss();

                        // start file
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                        Cursor c = manager.query(query);
                        if (c.moveToFirst()) {

                            int columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                            int status = c.getInt(columnIndex);
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {

                                // Same three cases as for a local file: a plain file goes through
                                // FileProvider, an encrypted one with a matching key opens
                                // directly, and otherwise the code waits for the key or reports it
                                // missing.
                                if (!encry) { // a plain file is the attachment itself
                                    if (!atmt.openFile(context, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", dwndFile))) showError(atmctname);
                                } else if (encKeys != null && encKeys.clusterID == cid) {
                                    atmt.openFile(context, Uri.fromFile(dwndFile), encKeys.getEncryptionKey());
                                } else if (keyThread != null) { // key being currently pulled ?
                                    waithread = new Thread() {
                                        @Override
                                        public void run() {
                                            // Polls keyThread every 200 ms and stops once i passes
                                            // 10, that is after eleven sleeps or about 2.2 s. An
                                            // interrupt from keyThread only ends the current
                                            // sleep, and the loop then sees keyThread cleared.
                                            int i = 0;
                                            while (keyThread != null) {
                                                try {
                                                    Logger.log("AttachmentDialog", Log.DEBUG, "waiting on key " + i);
                                                    Thread.sleep(200);
                                                } catch (InterruptedException e) {
                                                    Logger.log("AttachmentDialog", Log.ERROR, "int " + e);
                                                }
                                                i++;
                                                if (i > 10)  // 2 sec max
                                                    break;
                                            }

                                            // The open is posted to the main looper because this
                                            // code runs on the wait thread.
                                            if (encKeys != null && encKeys.clusterID == cid) {
                                                final Handler odl_handler = new Handler(Looper.getMainLooper());
                                                odl_handler.post(() -> atmt.openFile(context, Uri.fromFile(dwndFile), encKeys.getEncryptionKey()));
                                            } else {
                                                Logger.log("AttachmentDialog", Log.ERROR, "encKeys still not found");
                                                Sentry.captureException(new NullPointerException("encKeys" + cid));
                                                Activity myActivity = getActivity();
                                                if (myActivity instanceof MainActivity) {
                                                    ((MainActivity)myActivity).snackbarMessage(2, getString(R.string.snackbar_download_failed_local), false);
                                                } else {
                                                    Sentry.captureException(new ClassCastException("fail unkown activity " +
                                                            (myActivity != null ? myActivity.getLocalClassName() : "activity null")));
                                                }
                                            }
                                        }
                                    };
                                    waithread.start();
                                } else { // no matching key and no key lookup running
                                    Logger.log("AttachmentDialog", Log.ERROR, (encKeys == null) ? "encKey null " : " encKey wrong");
                                    Sentry.captureException(new NullPointerException("encKey " + cid));
                                    Activity myActivity = getActivity();
                                    if (myActivity instanceof MainActivity) {
                                        ((MainActivity)myActivity).snackbarMessage(2, getString(R.string.snackbar_download_failed_local), false);
                                    } else {
                                        Sentry.captureException(new ClassCastException("fail unkown activity " +
                                                (myActivity != null ? myActivity.getLocalClassName() : "activity null")));
                                    }
                                }

                            } else {
                                // The numeric DownloadManager status is shown in the snackbar,
                                // e.g. STATUS_FAILED appears as "16".
                                String f = "" + status;
                                Activity myActivity = getActivity();
                                if (myActivity instanceof MainActivity) {
                                    ((MainActivity)myActivity).snackbarMessage(2, getString(R.string.snackbar_download_failed, f), false);
                                } else {
                                    Sentry.captureException(new ClassCastException("fail unkown activity " +
                                            (myActivity != null ? myActivity.getLocalClassName() : "activity null")));
                                }
                                Logger.log("AttachmentDialog", Log.ERROR, "DOWNLOAD FAILED " + status);
                            }
                        }
                        // The cursor is closed on every path, including when no row matches the
                        // id.
                        c.close();
                    }
                };

                DownloadManager.Request request = new DownloadManager.Request(url);
                // Authenticates the download with the current JWT as a bearer token.
                request.addRequestHeader("Authorization", "Bearer " + bestandsdaten.getJWT(false));
                // Uses the same name rule as dwndFile, so the completion receiver and later taps
                // find the file at that path.
                request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, encry ? (""+atmfid) : atmname);

                // Registered before enqueue so that a fast completion is not missed; exported so
                // the system download service can deliver the broadcast.
                ContextCompat.registerReceiver(context,onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);

                manager.enqueue(request);

            } catch (NullPointerException e) {
                Logger.log("AttachmentDialog", Log.ERROR, "npe " + e);
                Sentry.captureException(e);
            }
        }
        // The list dialog closes right after queueing; the receiver keeps working with the
        // captured context.
        dismiss();
    }

}
