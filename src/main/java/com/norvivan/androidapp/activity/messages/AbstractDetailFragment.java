/*
 * Base for message detail screens: it binds the shared views, toggles how far text is expanded,
 * and opens attachments that are tapped in the attachment list. A tap reaches onMethodCallback.
 * That method opens a local copy when one exists. Otherwise it enqueues a DownloadManager request
 * and registers a DownloadCompleteReceiver to handle the result. Encrypted files need encKeys
 * whose clusterID matches the item. attachmentSetup fetches them in a KeyLookupThread, and
 * DownloadKeyThread fetches them again on demand. The public fields keyThread, waithread and
 * encKeys are shared state that those threads and the receiver read and write directly, so
 * subclasses must set bestandsdaten and mItem and call setupViews before attachments can be used.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.AttachmentAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.ANEItem;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.MessagingService;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the AttachmentAdapter callback so that attachment taps are routed to onMethodCallback;
 * subclasses provide the layout and the item.
 */
public abstract class AbstractDetailFragment extends Fragment implements AttachmentAdapter.AdapterCallback {

    /**
     * Also used as the log tag by DownloadCompleteReceiver, DownloadKeyThread and KeyLookupThread.
     */
    public static final String TAG = "AbstractDF";
    public RecyclerView attachmentView;
    public TextView header;
    public TextView message;
    public TextView messageTV;
    public TextView title;
    public TextView addressUser;
    public TextView clusterTV;
    public TextView groups;
    public TextView address;
    public TextView author;

    /**
     * onMethodCallback reads clusterID from this item, so it must be set before any attachment is
     * tapped.
     */
    public ANEItem mItem;
    /**
     * Written from background threads by KeyLookupThread and DownloadKeyThread and read on the
     * main thread; the keys only count as usable when their clusterID equals the cluster of the
     * attachment.
     */
    public EncKeys encKeys;
    public Bestandsdaten bestandsdaten;

    /**
     * keyThread is set by attachmentSetup and cleared by KeyLookupThread after a server pull.
     * DownloadCompleteReceiver treats a non-null keyThread as a lookup still running, so it starts
     * a KeyWaitThread, keeps it in waithread, and KeyLookupThread interrupts that thread.
     */
    public Thread keyThread, waithread;

    public String mURL;
    public TextView noteViewHeader, leftIB, rightIB;
    public ActivityResultLauncher<Intent> activityResultLauncher;
    public int etNoteHasFocus;
    public ImageView groupDetail, clusterDetail;
    public TableRow groupRow, clusterRow;


    /**
     * Cancels outdated push notifications when alert opened
     */
    public static void cancelPush(int notID, int type, int clusterID, Context context) {
        // With a null context only an error is logged and no notification is cancelled.
        if (context != null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            cancelPush(notificationManager, context, notID, type, clusterID);
        } else {
            Logger.log(TAG, Log.ERROR, "context == null in cancel push");
        }
    }

    /**
     * Cancels outdated push notifications when alert opened uses from cancelPush(ctx)
     */
    public static void cancelPush(NotificationManagerCompat notificationManager, Context context, int notID,
                                  int type, int clusterID) {
        if (context != null) {
            // The combine-push flag comes from the "GeneralSettingsFragment" preferences and
            // defaults to false; it changes the numeric id that createRealNotID returns, so the
            // cancel only matches if the flag is the same one used when the notification was
            // posted.
            SharedPreferences preferences = context.getSharedPreferences("GeneralSettingsFragment",
                    Context.MODE_PRIVATE);
            boolean oldPush = preferences.getBoolean(context.getString(R.string.key_combine_push), false);
            // The notification is addressed by a tag, the notID as text, together with an id
            // derived from cluster, type and flag; both must match for cancel to remove it.
            notificationManager.cancel(String.valueOf(notID),
                    MessagingService.createRealNotID(clusterID, oldPush, type));
        } else {
            Logger.log(TAG, Log.ERROR, "context == null in cancel push");
        }
    }

    /**
     * Must run before attachmentSetup, because attachmentSetup binds the adapter to the
     * attachmentView found and configured here.
     */
    public final void setupViews(View rootView) {
        // main
        header = rootView.findViewById(R.id.header);
        groups = rootView.findViewById(R.id.groups);
        message = rootView.findViewById(R.id.message);
        messageTV = rootView.findViewById(R.id.messageTV);
        groupDetail = rootView.findViewById(R.id.groupsDetailIV);
        clusterDetail = rootView.findViewById(R.id.clusterDetailIV);
        // A single listener on both message views toggles the groups line (with its icon) and the
        // message text together, so the two expand and collapse in step.
        View.OnClickListener listener = view -> {
            Logger.log(TAG, Log.VERBOSE, "messageonclick");
            expandMSG(groups, groupDetail);
            expandMSG(message, null);
        };
        message.setOnClickListener(listener);
        messageTV.setOnClickListener(listener);

        // group, cluster, title, address
        addressUser = rootView.findViewById(R.id.addressedUser);
        clusterTV = rootView.findViewById(R.id.cluster);
        author = rootView.findViewById(R.id.author);
        title = rootView.findViewById(R.id.title);
        address = rootView.findViewById(R.id.address);

        // attachments
        attachmentView = rootView.findViewById(R.id.attachments);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        attachmentView.setLayoutManager(layoutManager);
        attachmentView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Toggles the expansion of a text view and switches the info icon, if one is given.
     * @param detailTV detail text view to toggle expansion
     * @param infoIV corresponding imageview, may be null
     */
    protected void expandMSG(TextView detailTV, ImageView infoIV) {
        // 50 marks the expanded state. Any other max-lines value, such as the one from the layout,
        // counts as collapsed and is expanded to 50; exactly 50 collapses the view to a single
        // line.
        if (detailTV.getMaxLines() != 50) {
            detailTV.setMaxLines(50);
            if (infoIV != null) infoIV.setImageResource(R.drawable.down);
            detailTV.setSingleLine(false);
        } else {
            detailTV.setMaxLines(1);
            if (infoIV != null) infoIV.setImageResource(R.drawable.up);
            detailTV.setSingleLine(true);
        }
    }

    public final void attachmentSetup(ANEItem alert) {
        // Passes this fragment as the callback, so taps in the list arrive at onMethodCallback.
        AttachmentAdapter.setupDownloadAttachments(attachmentView, this, alert.attachments, this);

        if (bestandsdaten != null) {
            // Skips the lookup when keys for the same cluster are already loaded. For example,
            // moving from an alert in cluster 3 to one in cluster 7 starts a new KeyLookupThread,
            // which overwrites encKeys.
            if (encKeys != null && encKeys.clusterID == alert.clusterID) {
                Logger.log(TAG, Log.DEBUG, "encKeys already there");
            } else {
                keyThread = new KeyLookupThread(this, alert);
                keyThread.start();
            }
        } else {
            Logger.log(TAG, Log.ERROR, "attachmentSetup bestandsdaten null");
        }
    }

    /**
     * Starts new Fragment to open supermessage editor, asking for the device credential first
     * if the keyguard is secure
     */
    public final void editForSuper(String url) {
        mURL = url;
        Context context = getContext();
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // When no secure lock screen is set, the credential step is skipped and the editor opens
        // at once.
        if (keyguardManager.isKeyguardSecure()) {
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                    getString(R.string.keyguard_title), getString(R.string.keyguard_text));
            // Without a registered launcher nothing opens; the request is only logged.
            if (activityResultLauncher != null) {
                activityResultLauncher.launch(intent);
            } else {
                Logger.log(TAG, Log.ERROR, "editforsuper arl null");
            }
        } else {
            openCreateWebview(url);
        }
    }

    public final void openCreateWebview(String url) {
        if (bestandsdaten != null) {
            Activity activity = getActivity();
            if (activity == null) {
                Logger.log(TAG, Log.WARN, "Activity null in show position dialog");
            } else {
                if (activity instanceof AppCompatActivity) {
                    Logger.log(TAG, Log.DEBUG, "AppCompatActivity");
                    // Don't perform transaction when Activity is finishing
                    if (!activity.isFinishing()) {
                        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
                        // The transaction removes any fragment tagged EDIT_TAG and is added to the
                        // back stack, so Back pops it; the webview dialog is then shown under
                        // DIALOG_TAG with "ucr=" plus activeUCR as its second argument.
                        FragmentTransaction ft = fm.beginTransaction();
                        String tag = "EDIT_TAG";
                        Fragment prev = fm.findFragmentByTag(tag);
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        WebviewFragment.newInstance(
                                url, "ucr=" + bestandsdaten.activeUCR, getString(R.string.webview_supermessage))
                                .show(ft, "DIALOG_TAG");
                    } else {
                        Logger.log(TAG, Log.ERROR, "activity is finishing on show positiondialog");
                        Sentry.captureException(new Exception("Activity is finishing on show positiondialog"));
                    }
                } else {
                    Exception e = new ClassCastException();
                    Logger.log(TAG, Log.ERROR, "not AppCompatActivity");
                    Sentry.captureException(e);
                }
            }
        } else {
            Logger.log(TAG, Log.ERROR, "openCreateWebview bestandsdaten null");
            Sentry.captureException(new NullPointerException("bestandsdaten"));
        }
    }

    @Override
    public final void onMethodCallback(Attachment attachment) {
        int clusterID = mItem.clusterID;
        // Plain attachments may go on without bestandsdaten; encrypted ones need it for the
        // download URL, the JWT and the key lookup.
        if (bestandsdaten != null || !attachment.encrypted) {
            String name = attachment.name;
            String mime = attachment.mimeType;
            int refID = attachment.fileReferenceId;
            boolean encry = attachment.encrypted;
            Logger.log(TAG, Log.DEBUG, "download " + name + "clusterID" + clusterID);

            Context context = getContext();
            if (context != null) {
                // The same path serves as the lookup for an existing copy and as the download
                // destination below, so a finished download is found here on the next tap.
                File downloadedFile = getDownloadedFile(context, encry, name, refID);
                // A plain attachment's own name becomes the path, so a name whose canonical path
                // resolves outside the app's Downloads folder (for example one containing "../")
                // is rejected before any read or download. Encrypted files are named by their
                // numeric refID and skip this check.
                if (!encry && !isInsideFolder(
                        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), downloadedFile)) {
                    Logger.log(TAG, Log.ERROR, "attachment name outside download folder: " + name);
                    return;
                }

                if (!downloadedFile.exists()) {
                    if (encry) { // file not downloaded but downloaded and encr. available?
                        // A decrypted copy named by decFilename is opened directly through the
                        // FileProvider; if no app can open it, the MIME-specific snackbar is
                        // shown.
                        File decFile = new File(context.getExternalFilesDir(
                                Environment.DIRECTORY_DOWNLOADS), attachment.decFilename());
                        if (decFile.exists()) {
                            Logger.log(TAG, Log.DEBUG, "decFile available ");
                            Uri uri = FileProvider.getUriForFile(context, context.
                                    getApplicationContext().getPackageName() + ".provider",
                                    decFile);
                            if (!attachment.openFile(context, uri)) showDownloadError(mime);
                            return;
                        }
                    }
                    // if none available download
                    try {
                        // The file is addressed by its refID and the active UCR; authentication is
                        // the Bearer JWT header added to the request below.
                        Uri uri = Uri.parse("https://app.alarm.example/api/v2/file/open/" + refID +
                                "?ucr=" + bestandsdaten.activeUCR);
                        Logger.log(TAG, Log.DEBUG, "url: " + uri);

                        // start local staring progress dialog
                        ProgressDialog dialog = new ProgressDialog(getContext(), R.style.DivProgressDialog);
                        dialog.setMessage(attachment.description);
                        dialog.setTitle(attachment.title);
                        dialog.setIndeterminate(true);
                        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        dialog.setCancelable(true);
                        dialog.show();

                        // get downloadmanager from context and start download
                        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        request.addRequestHeader("Authorization", "Bearer " + bestandsdaten.getJWT(false));
                        // The destination name follows the same rule as getDownloadedFile (refID
                        // if encrypted, name if plain), so the result lands where the exists
                        // branch looks.
                        request.setDestinationInExternalFilesDir(getActivity(),
                                Environment.DIRECTORY_DOWNLOADS, encry ? refID + "" : name);
                        // The receiver is registered before enqueue, so the completion broadcast
                        // cannot arrive first; it carries the cluster and target file it needs to
                        // open the result.
                        ContextCompat.registerReceiver(context,
                                new DownloadCompleteReceiver(this, dialog, dm, clusterID,
                                attachment, downloadedFile),
                                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                                null, null, ContextCompat.RECEIVER_EXPORTED);
                        dm.enqueue(request);
                    } catch (NullPointerException npe) {
                        Logger.log(TAG, Log.ERROR, "npe " + npe);
                        Sentry.captureException(npe);
                    }
                } else {
                    Logger.log(TAG, Log.DEBUG, "file available");
                    // An existing encrypted file is decrypted only with keys for this cluster;
                    // otherwise DownloadKeyThread fetches them and opens the file itself.
                    if (encry) {
                        // file already downloaded and encrypted
                        if (encKeys != null && encKeys.clusterID == clusterID) {
                            // open and decrypt file
                            attachment.openFile(context, Uri.fromFile(downloadedFile),
                                    encKeys.getEncryptionKey());
                        } else {
                            Logger.log(TAG, Log.ERROR, "encry file available but no or wrong key!");
                            DownloadKeyThread dkt = new DownloadKeyThread(this, clusterID,
                                    context, attachment, downloadedFile);
                            dkt.start();
                        }
                    } else {
                        // file already downloaded and not encrypted
                        Uri uri = FileProvider.getUriForFile(context,
                                context.getApplicationContext().getPackageName() + ".provider",
                                downloadedFile);
                        if (!attachment.openFile(context, uri)) showDownloadError(mime);
                    }
                }

            } else {
                Logger.log(TAG, Log.ERROR, "Context null!");
            }
        } // todo else snackbarmessage
        else {
            Logger.log(TAG, Log.ERROR, "dl bestandsdaten null and encrypted");
        }
    }

    /**
     * helper method for onMethodCallback
     */
    private File getDownloadedFile(Context context, boolean encry, String name, int refID) {
        // For example, encrypted refID 4711 maps to Downloads/4711, while plain "plan.pdf" maps to
        // Downloads/plan.pdf.
        File downloadedFile;
        if (encry) {
            // if encrypted filename is number of fileReferenceID
            downloadedFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "" + refID);
        } else {
            downloadedFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        }
        return downloadedFile;
    }

    /**
     * helper method for onMethodCallback, checks that a file lies within the given folder
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator keeps a sibling folder that shares the prefix, such as
            // "Downloads2", from passing; an IOException counts as outside.
            String base = (folder != null ? folder : new File("")).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public final void showDownloadError(String mime) {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity detailA = (MainActivity) activity;
            // Empty-file MIME types get their own message, and every other type is reported as
            // having no viewer; the message is shown only when the host is MainActivity, otherwise
            // Sentry is informed.
            if (mime.equals("application/x-empty") || mime.equals("inode/x-empty")) {
                detailA.snackbarMessage(2,
                        getString(R.string.snackbar_download_failed_xempty), false);
            } else {
                detailA.snackbarMessage(2,
                        getString(R.string.snackbar_download_failed_noviewer, mime), false);
            }
        } else {
            Sentry.captureException(new ClassCastException(
                    "fail unkown activity " + (activity != null ? activity.getLocalClassName() : "activity null")));
        }
    }
}
