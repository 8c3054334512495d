/*
 * Base for editor screens that list attachments. It keeps the stored attachments and newly picked
 * files, restores them from the saved-instance bundle, shows a dialog for each attachment and
 * deletes stored attachments in the background. attachmentSetup rebinds the list and starts
 * KeyThread when the encryption key for centralCluster is not loaded. The fields encKeys,
 * keyThread and waithread are shared between that thread, the download receiver and its waiting
 * thread. Files picked here get negative ids, and dialogs choose their buttons by the sign of the
 * id.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.AttachmentAdapter;
import com.norvivan.androidapp.helper.AttachmentDialogListener;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.models.NewFile;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Sentry;

import java.util.ArrayList;

public abstract class AbstractANEEditFragment extends AbstractFileSelectorDialogFragment implements AttachmentAdapter.AdapterCallback, AttachmentDialogListener {
    public ArrayList<Attachment> attachments;
    public View rootView;
    public TableRow responseUntilRow;
    public Cluster centralCluster;
    public User centralUser;
    public RecyclerView attachmentView;
    public TableRow attachmentRow;
    public AppCompatImageButton attachmentAdd;
    public View attachmentDivider;
    public Bestandsdaten bestandsdaten;
    public final ArrayList<NewFile> files = new ArrayList<>();
    public EncKeys encKeys;
    public Thread keyThread;
    public Thread waithread;
    //helpers
    public boolean duplicate = false;

    /**
     * rootView must be assigned before this call, because every view is looked up in it.
     * attachmentView also needs its layout manager before the adapter set in attachmentSetup can
     * lay out rows.
     */
    public final void setupViews() {
        attachmentView = rootView.findViewById(R.id.attachmentPlace);
        //set attachment listview
        RecyclerView.LayoutManager mLayoutManager;
        Context context = getContext();
        mLayoutManager = new LinearLayoutManager(context);
        attachmentView.setLayoutManager(mLayoutManager);
        attachmentView.setItemAnimator(new DefaultItemAnimator());

        attachmentRow = rootView.findViewById(R.id.attachmentsRow);
        attachmentAdd = rootView.findViewById(R.id.attachmend_add);
        attachmentDivider = rootView.findViewById(R.id.attachmentDivider);
    }
    @Override
    public final AttachmentDialogListener getAttachmentDialogListener() {
        return this;
    }

    @Override
    public final Cluster getCentralCluster() {
        return centralCluster;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both lists are stored under fixed keys that onCreate reads back.
        outState.putParcelableArrayList("sis_attachments", attachments);
        outState.putParcelableArrayList("sis_files", files);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored files are appended to the existing final list, while attachments is replaced by
        // the saved value, which may be null.
        if (savedInstanceState != null) {
            attachments                     = savedInstanceState.getParcelableArrayList("sis_attachments");
            ArrayList<NewFile> savedFiles   = savedInstanceState.getParcelableArrayList("sis_files");
            if(savedFiles != null)
                this.files.addAll(savedFiles);
        }
    }

    @Override
    public final void onPositiveButtonClick(NewFile file, String description) {
        // Ids count down from -1 by list size: with an empty list the id is -1, after one file it
        // is -2. The negative sign makes onMethodCallback and the click listener treat the entry
        // as a local file.
        int id = -(files.size() + 1);
        files.add(file);
        attachments.add(new Attachment(file, id));
        attachmentSetup();

    }

    /**
     * Deletes a stored attachment. doInBackground sends a request to each URL, and onPostExecute
     * removes the attachment with attachmentID from the list when the combined result is 200.
     */
    public class Action extends AsyncTask<String, Integer, Integer> {
        public final int attachmentID;
        public final int method = 4;

        public Action(int id) {
            attachmentID = id;
        }

        @Override
        public final Integer doInBackground(String... params) {
            // 199 stands until a call is made. Each call's code replaces it while it is below 201,
            // so the first code of 201 or more sticks. For example, codes 200 then 404 give 404,
            // and 404 then 200 also give 404. With no context and no activity the result stays 199
            // and counts as a failure.
            int resultCode = 199;
            for (String url : params) {
                Context context = getContext();
                Pair<String, Integer> attResult;
                if(context != null){
                    // Making a request to url
                    ServiceHandler sh = new ServiceHandler(getContext());
                    attResult = sh.makeServiceCall(method, url);
                    Logger.log("AbstractANEEdit", 3, attResult.second + " " + attResult.first);
                        resultCode = (resultCode < 201) ? attResult.second : resultCode;
                }else if(getActivity() != null){
                    // Making a request to url
                    ServiceHandler sh = new ServiceHandler(getContext());
                    attResult = sh.makeServiceCall(method, url);
                    Logger.log("AbstractANEEdit", 3, attResult.second + " " + attResult.first);
                    resultCode = (resultCode < 201) ? attResult.second : resultCode;
                }else {
                    Logger.log("AbstractANEEdit", 6, "context still null after GetActivity");
                }
            }
            return resultCode;
        }

        @Override
        public final void onPostExecute(Integer result) {
            // isAdded guards the list change and the adapter refresh, which need an attached
            // fragment. Only the first attachment with a matching id is removed.
            if(result == 200) {
                if(!isAdded()){
                    Logger.log("AbstractANEEdit", 6, "not attached to Activity");
                    return;
                }
                for(int i = 0; i < attachments.size(); i++){
                    Attachment attachment = attachments.get(i);
                    if(attachment != null && attachment.id == attachmentID) {
                        attachments.remove(i);
                        attachmentSetup();
                        return;
                    }
                }
            }else{
                // Any result other than 200, including 199 when no request was made, is shown as a
                // delete failure with the code in the message.
                if(isAdded()) {
                    Toast.makeText(getContext(), getString(R.string.attachment_delete_failed, result), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Must run after attachments and attachmentView are set. When encKeys is non-null,
     * centralCluster must be set too, because the check reads its id, and KeyThread always reads
     * it. Each call that finds the key missing or for another cluster starts a new KeyThread and
     * overwrites keyThread.
     */
    public final void attachmentSetup(){
        AttachmentAdapter.setupUploadAttachments(attachmentView, this, attachments, this);
        if(bestandsdaten != null) {
            if (encKeys == null || encKeys.clusterID != centralCluster.id) {
                keyThread = new KeyThread();
                keyThread.start();
            }else{
                Logger.log("AbstractANEEdit", 3, "encKeys already there");
            }
        }else{
            Logger.log("AbstractANEEdit", 6, "attachmentSetup bestandsdaten null");
        }
    }

    /**
     * The given string is formatted into the no-viewer snackbar text; outside MainActivity only a
     * Sentry report is made.
     */
    public final void error(String filename){
        Activity activity = getActivity();
        if(activity instanceof MainActivity){
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.snackbarMessage(2, getString(R.string.snackbar_download_failed_noviewer, filename), false);
        }else {
            Sentry.captureException(new ClassCastException("fail unkown activity " + ((activity != null) ? activity.getLocalClassName() : "activity null")));

        }
    }

    @Override
    public final void onMethodCallback(Attachment attachment) {
        Logger.log("AbstractANEEdit", 3 ,"methodcallback for attachment");
        Context context = getContext();
        if(context == null || attachment == null) {
            Logger.log("AbstractANEEdit", 6 ,"omC attachment null");
            return;
        }
        int id = attachment.id;
        if(this.isAdded()) {
            androidx.appcompat.app.AlertDialog.Builder builder;
            builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme);
            builder.setTitle(attachment.title);
            builder.setMessage(attachment.description);
            // A negative id marks a file picked in this editor, so its buttons read view and
            // remove; other ids get download and delete. The positive button's listener gets kind
            // 1 and the negative one kind 2.
            builder.setPositiveButton(((id < 0) ? R.string.view : R.string.download), new ReportDetailFragmentAttachmentListener(this, attachment, context, 1));
            builder.setNeutralButton(R.string.cancel, null);
            builder.setNegativeButton(((id < 0) ? R.string.remove : R.string.delete), new ReportDetailFragmentAttachmentListener(this, attachment, context, 2));
            builder.setIcon(R.drawable.ic_note_add_white_24px);
            builder.show();

        } else {
            Logger.log("AbstractANEEdit", 6 ,"omC attachment null");
        }
    }

    /**
     * Loads the key for centralCluster into encKeys and fetches keys from the server when the
     * local lookup finds none.
     */
    public class KeyThread extends Thread {

        @Override
        public final void run() {
            encKeys = EncKeys.lookupKey(centralCluster.id, bestandsdaten);
            if (encKeys == null) {
                Logger.log("AbstractANEEdit",6, "attachmentSetup key null " + centralCluster.id);
                try {
                    if (new ServiceHandler(getContext()).pullKeys()) {
                        encKeys = EncKeys.lookupKey(centralCluster.id, bestandsdaten);
                    } else {
                        Logger.log("AbstractANEEdit",6, "lookup failed!");
                    }
                    // After a pull attempt, clearing keyThread tells AbstractANEEditFragment$2 and
                    // its waiting thread that no lookup is running. The interrupt wakes the
                    // waiting thread from its sleep so it checks encKeys at once.
                    keyThread = null;
                    if(waithread != null)
                        waithread.interrupt();
                } catch (Exception e) {
                    Logger.log("AbstractANEEdit",6, "attachSetup keys: " + e);
                }
            }
        }
    }
}
