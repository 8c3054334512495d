/*
 * Shows one message channel, or one thread inside it, as a full-screen dialog with a message list,
 * a compose field and a context toolbar. updateView reads the channel from the shared
 * Bestandsdaten store and starts a background load, while LazyLoadingTask fetches a page from the
 * server on the single-thread executor, writes messages, parents and channel bounds into the
 * store, and posts onTaskCompleted back to the main thread, which calls updateView again. Clicks
 * arrive through onMethodCallback and either select a message via toolbar or switch parentID into
 * a thread, and back press leaves a thread before it closes the dialog. A RefreshReceiver
 * registered in onResume and unregistered in onDestroy reloads on app broadcasts, and
 * onPositiveButtonClick uploads a chosen attachment as a multipart request.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.MainActivityLambda7;
import com.norvivan.androidapp.adapter.DummyAdapter;
import com.norvivan.androidapp.adapter.MessageAdapter;
import com.norvivan.androidapp.constants.T;
import com.norvivan.androidapp.helper.AttachmentDialogListener;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Message;
import com.norvivan.androidapp.models.Messengerchannel;
import com.norvivan.androidapp.models.Messengerchannelobject;
import com.norvivan.androidapp.models.NewFile;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click, download and load-completion callback and as the attachment
 * dialog's listener, so MessageAdapter and the dialogs call straight back into this instance.
 */
public class MessageDetailFragment extends AbstractFileSelectorDialogFragment implements MessageAdapter.AdapterCallback,
        MessageAdapter.OnTaskCompleted, AttachmentDialogListener {

    /**
     * Static, so it holds the item count from the most recent LazyLoadingTask run of any instance,
     * not per fragment.
     */
    public static int lltExecuted;
    /**
     * A single instance is kept so the object registered in onResume is the same one unregistered
     * in onDestroy.
     */
    public final RefreshReceiver refreshReceiver = new RefreshReceiver();
    /**
     * Zero means the whole channel is shown; a positive value is the id of the parent message
     * whose thread is shown. onBackPressed, toolbar and the upload all branch on it.
     */
    public int parentID;
    public RecyclerView recyclerView;
    public TextView headerTV;
    public TextInputEditText messageET;
    public MessageAdapter messageAdapter;
    public Bestandsdaten bestandsdaten;
    public AppCompatImageButton threadCancel;
    public AppCompatImageButton delete;
    public AppCompatImageButton archive;
    public AppCompatImageButton doneIB;
    public AppCompatImageButton reply;
    public AppCompatImageButton bell;
    public AppCompatImageButton copy;
    public AppCompatImageButton edit;
    public AppCompatImageButton download;
    /**
     * Read from the "a_mc" argument in onCreate, and replaced by the clicked message's channel
     * when a long click opens a thread.
     */
    public int messageChannelID;
    public TextInputLayout threadTV;
    /**
     * writable, editable and attachable are recomputed from the channel's own access in
     * setupChannel each time a channel is set up.
     */
    public boolean writable;
    public boolean editable;
    public Cluster centralCluster;
    public Messengerchannelobject centralMCobject;
    public Messengerchannel messengerchannel;
    /**
     * Set by toolbar START and cleared by CANCEL; the upload uses it as the parent only while
     * threadCancel is visible.
     */
    public Message replyToMessage;
    public boolean attachable;
    /**
     * The dbLoadingTask fields let updateView return early instead of starting a second load for
     * the same channel and thread while one is marked running.
     */
    public int dbLoadingTask_messageChannelID;
    public int dbLoadingTask_parentID;
    public ProgressBar progressBar;
    public boolean dbLoadingTask_running;
    /**
     * The list row currently highlighted; it is reset to transparent when another row is clicked
     * or the selection is cancelled.
     */
    public View clickedView;
    public OnBackPressedCallback backPressedCallback;
    /**
     * Bound to the main looper, so LazyLoadingTask's completion posts run the listener on the UI
     * thread where views may be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so lazy loads and bell requests run one at a time in the order they are
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Starts at channel level by storing thread 0 next to the channel id; onCreate reads both keys
     * back.
     */
    public static MessageDetailFragment newInstance(int messageChannelID) {
        Logger.log("MessageDetFrag", Log.DEBUG, "newInstance: " + messageChannelID + " main");
        MessageDetailFragment f = new MessageDetailFragment();
        Bundle args = new Bundle();
        args.putInt("a_mc", messageChannelID);
        args.putInt("a_thread", 0);
        f.setArguments(args);
        return f;
    }

    @Override
    public void downloadCallback(Message message) {
        if (message != null && message.attachmentCount > 0) {
            AttachmentDialogFragment dialog;
            if (isAdded()) {
                FragmentManager fragmentManager = getParentFragmentManager();
                dialog = new AttachmentDialogFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("a_id", message.id);
                arguments.putInt("a_channel", message.messageChannelId);
                dialog.setArguments(arguments);
                dialog.show(fragmentManager, "Attach");
                toolbar(Action.CANCEL, null);
            } else {
                Logger.log("MessageDetFrag", Log.ERROR, "fragmentManager null");
                Sentry.captureException(new Exception("FragmentManager"));
            }
        } else {
            Logger.log("MessageDetFrag", Log.ERROR, "downloadcallback, not isadded()!");
        }
    }

    @Override
    public AttachmentDialogListener getAttachmentDialogListener() {
        return this;
    }

    @Override
    public Cluster getCentralCluster() {
        return centralCluster;
    }

    @Override
    public String getLogTag() {
        return "MessageDetFrag";
    }

    /**
     * Inside a thread this returns to the channel view and disables the callback, so the next back
     * press reaches the default handling; at channel level it closes the dialog.
     */
    public void onBackPressed() {
        Logger.log("MessageDetFrag", Log.DEBUG, "onBackPressed() " + parentID);
        if (parentID > 0) {
            parentID = 0;
            if (backPressedCallback != null) {
                backPressedCallback.setEnabled(false);
            }
            updateView();
        } else {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionLaunchers();
        // No frame plus the full-screen style; onStart also stretches the window to match its
        // parent.
        setStyle(STYLE_NO_FRAME, R.style.full_screen_dialog);
        if (getArguments() != null) {
            this.messageChannelID = getArguments().getInt("a_mc");
            this.parentID = getArguments().getInt("a_thread");
        } else {
            Logger.log("MessageDetFrag", Log.ERROR, "GetArguments == null");
        }
        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        centralCluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
        // Enabled only when the fragment starts inside a thread, since back handling is needed
        // only to leave one.
        backPressedCallback = new MessageDetailFragment$1(this, parentID > 0);
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(this, backPressedCallback);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            bestandsdaten = Bestandsdaten.getInstance(activity, false);
        } else {
            Logger.log("MessageDetFrag", Log.ERROR, "getActivity null");
            bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        }

        Logger.log("MessageDetFrag", Log.DEBUG, "MCFragment on CreateView");
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);

        headerTV = rootView.findViewById(R.id.header);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        messageET = rootView.findViewById(R.id.message_edittext);
        archive = rootView.findViewById(R.id.deleteMC);
        archive.setOnClickListener(new MessageDetailFragment$$ExternalSyntheticLambda1(this, activity, 0));

        delete = rootView.findViewById(R.id.delete);
        progressBar = rootView.findViewById(R.id.progressBar3);
        // Delete asks for confirmation first; only the positive answer forwards the original
        // button view to the delete handler.
        delete.setOnClickListener(v -> {
                    CancelSureDialog.dialog(getContext(), "delete", (dialog, which) ->
                                    new MessageDetailFragment$$ExternalSyntheticLambda2(this, 0).onClick(v),
                            getString(R.string.delete_message_title),
                            getString(R.string.delete_message_sure));
                }
        );
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Items fill from the bottom, so the end of the list is shown first and short lists sit
        // above the compose field.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        doneIB = rootView.findViewById(R.id.done);
        doneIB.setOnClickListener(new MessageDetailFragment$$ExternalSyntheticLambda2(this, 2));

        messageET.addTextChangedListener(new MessageDetailFragment$2(this));

        threadTV = rootView.findViewById(R.id.threadTV);
        threadCancel = rootView.findViewById(R.id.threadCancel);
        threadCancel.setOnClickListener(new MessageDetailFragment$$ExternalSyntheticLambda2(this, 3));

        download = rootView.findViewById(R.id.download);
        download.setOnClickListener(new MessageDetailFragment$$ExternalSyntheticLambda2(this, 4));

        edit = rootView.findViewById(R.id.edit);
        edit.setOnClickListener(new MessageDetailFragment$$ExternalSyntheticLambda2(this, 5));

        bell = rootView.findViewById(R.id.bell);

        // The channel is looked up again only when none is cached or the cached one has a
        // different id.
        if (messengerchannel == null || messengerchannel.id != messageChannelID) {
            if (centralMCobject == null) {
                centralMCobject = bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR);
            }
            if (centralMCobject != null) {
                messengerchannel = centralMCobject.getMessengerchannel(messageChannelID);
            } else {
                Logger.log("MessageDetFrag", Log.ERROR, "mcobject still null");
                Sentry.captureException(new Exception("messagechannelobject still null"));
            }
        }

        // Turns the channel's current silence state into an action code. Outside the SILENT
        // extension a silent channel sends 0 and an audible one 4; under SILENT a channel silenced
        // with no expiry sends 2 and every other case sends 3.
        bell.setOnClickListener(view -> {
            int action = 3;
            if (Messengerchannel.Access.Extension.SILENT != messengerchannel.selfAccess.extension) {
                action = messengerchannel.selfAccess.silent ? 0 : 4;
            } else {
                if (messengerchannel.selfAccess.silent
                        && messengerchannel.selfAccess.tsSilentExpire == null) {
                    action = 2;
                }
            }

            // The link starts with the active user value and is appended after "ucr=", so id, type
            // and action follow it as further query parameters.
            String link = bestandsdaten.activeUCR + "&id=" + messageChannelID + "&type=setsilent" + "&action=" + action;
            Logger.log("MC notifications", Log.DEBUG, link);
            // The request runs on the executor instead of the UI thread; its result is only
            // logged, and the bell icon changes later through the refresh path.
            bestandsdaten.executeWithService(executor, serviceHandler ->
            {
                        Pair<String, Integer> res = serviceHandler.makeServiceCall(2, "https://service.example/api/v2/message-channels/" +
                                "notifications?ucr=" + link);
                        Logger.log("MC notifications", Log.DEBUG, "code: " + res.second + " _" + res.first);
                        new MainActivityLambda7((MainActivity) activity, 0).run(); // pull, then ACTION_NEW_DATA refreshes the bell
                    }
            );
        });

        // Returning true consumes the long press, so the normal click handler does not also fire.
        bell.setOnLongClickListener(view -> {
            new MessageDetailFragment$$ExternalSyntheticLambda2(this, 6).onClick(view);
            return true;
        });

        reply = rootView.findViewById(R.id.reply);
        reply.setOnClickListener(new MessageDetailFragment$$ExternalSyntheticLambda2(this, 7));

        copy = rootView.findViewById(R.id.copy);
        copy.setOnClickListener(new MessageDetailFragment$$ExternalSyntheticLambda1(this, activity, 1));

        AppCompatImageButton backIB = rootView.findViewById(R.id.backIB);
        backIB.setOnClickListener(new MessageDetailFragment$$ExternalSyntheticLambda2(this, 1));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (bestandsdaten != null) {
            updateView();
        } else {
            Logger.log("MessageDetFrag", Log.ERROR, "bestandsdaten null, not updatingview onCreate");
            Exception exception = new Exception("Bestandsdaten null");
            Sentry.captureException(exception);
        }
        ((MainActivity) getActivity()).mContainer = container;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Context context = getContext();
            if (context != null) {
                context.unregisterReceiver(refreshReceiver);
            }
        } catch (IllegalArgumentException iae) {
            Logger.log("MessageDetFrag", Log.DEBUG, " onStop IAEx: " + iae);
        }
    }

    @Override
    public void onMethodCallback(Message clickedMessage, boolean isLongClick, View clicked) {
        // The old highlight is cleared and the new row stored before the null check, so even a
        // null message moves the highlight.
        if (clickedView != null) {
            clickedView.setBackgroundColor(Color.TRANSPARENT);
        }
        clickedView = clicked;
        if (clickedMessage == null) {
            Logger.log("MessageDetFrag", Log.ERROR, "M callback clickedmessage null");
            return;
        }

        int id = clickedMessage.id;
        int subMessageCount = clickedMessage.threadMessageCount;
        int parentID = clickedMessage.parentID;
        Logger.log("MessageDetFrag", Log.DEBUG, (isLongClick ? "MC callback l " : "MC callback ") + id
                + " pI " + parentID
                + " " + clickedMessage.text);
        // True when a thread is open and the message belongs to it, or when the message has no
        // replies and is top-level or shares the current parent; such messages can only be
        // selected, never opened.
        if ((this.parentID != 0 && parentID == this.parentID)
                || (subMessageCount <= 0 && (parentID <= 0 || parentID == this.parentID))) {
            // A short click, or any click inside the open thread, toggles: clicking the already
            // selected message while reply is visible cancels, anything else selects it.
            if (this.parentID != 0 && parentID == this.parentID || !isLongClick) {
                if (reply.getVisibility() == View.VISIBLE && clickedMessage.equals(replyToMessage)) {
                    Log.i("MessageDetFrag", "hasNOThread eI");
                    toolbar(Action.CANCEL, null);
                } else {
                    Log.i("MessageDetFrag", "hasNOThread e");
                    toolbar(Action.START, clickedMessage);
                }
            } else {
                // A long click on a message without replies selects it and shows its text as the
                // reply hint.
                Log.i("MessageDetFrag", "hasNOThread LC");
                toolbar(Action.START, clickedMessage);
                if (threadTV != null && replyToMessage != null) {
                    threadTV.setHint(getString(R.string.messenger_reply_to, replyToMessage.text));
                }
            }
        } else {
            // A message with replies, or one from another parent, opens a thread on long click.
            // Example: at channel level a long click on message 42 with 3 replies sets parentID to
            // 42, enables the back callback, clears the toolbar and reloads the view for that
            // thread.
            if (isLongClick) {
                Log.i("MessageDetFrag", "hasThread LC " + subMessageCount);
                this.parentID = subMessageCount > 0 ? id : parentID;
                if (backPressedCallback != null) {
                    backPressedCallback.setEnabled(this.parentID > 0);
                }
                Log.i("MessageDetFrag", "now parentID " + this.parentID);
                messageChannelID = clickedMessage.messageChannelId;
                toolbar(Action.CANCEL, null);
                updateView();
            } else {
                Log.i("MessageDetFrag", "hasThread C");
                toolbar(Action.START, clickedMessage);
            }
        }
    }

    @Override
    public void onPositiveButtonClick(final NewFile file, String filename) {
        try {
            ArrayList<Pair<String, String>> attachmentArray = new ArrayList<>();
            attachmentArray.add(new Pair<>("Message[text]", filename));
            attachmentArray.add(new Pair<>("Message[message_channel_id]", String.valueOf(messageChannelID)));
            if (replyToMessage != null && threadCancel.getVisibility() == View.VISIBLE) {//thread
                attachmentArray.add(new Pair<>("Message[parent_id]", String.valueOf(replyToMessage.id)));
            } else {
                attachmentArray.add(new Pair<>("Message[parent_id]", String.valueOf(parentID)));
            }
            FragmentActivity activity = getActivity();

            // Only a MainActivity host is handled; others are reported to Sentry and nothing is
            // uploaded.
            if (activity instanceof MainActivity) {
                Fragment f = ((MainActivity) activity).getSupportFragmentManager()
                        .findFragmentByTag("MESSENGER_TAG");
                Snackbar loadingBar = null;

                // The upload snackbar attaches to the fragment tagged MESSENGER_TAG, or else to
                // EDIT_TAG; if neither has a view, no snackbar is shown.
                if (f != null && f.getView() != null) {
                    loadingBar = Snackbar.make(f.getView(), R.string.snackbar_single_attachment_upload, Snackbar.LENGTH_LONG);
                } else {
                    Fragment f2 = ((MainActivity) activity).getSupportFragmentManager()
                            .findFragmentByTag("EDIT_TAG");

                    if (f2 != null && f2.getView() != null) {
                        loadingBar = Snackbar.make(f2.getView(), R.string.snackbar_single_attachment_upload, Snackbar.LENGTH_LONG);
                    }
                }

                if (loadingBar != null) {
                    // A spinner is added inside the snackbar's own text row, so it is found
                    // through the Material text view's parent layout.
                    View snackbarView = loadingBar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                    LinearLayout masterView = (LinearLayout) snackbarView.getParent();
                    ProgressBar progressBar = new ProgressBar(getContext());
                    masterView.addView(progressBar);
                    loadingBar.show();
                    TextView textview = masterView.findViewById(com.google.android.material.R.id.snackbar_text);
                    textview.setTextColor(activity.getColor(R.color.div20));
                }

                // Only the MESSENGER_TAG fragment is carried into the thread, so the result is
                // shown only when that fragment still has a view.
                Fragment finalF = f;
                new Thread(() -> {
                    try {
                        Pair<String, Integer> res = new ServiceHandler(activity).makeMPServiceCall("https://service.example/api/v2/messages/sendreply?type=sendmessage&ucr="
                                + bestandsdaten.activeUCR + "&messageChannelID=" + messageChannelID, file, attachmentArray, "Message[files][]");
                        // A 200 response body is stored as a message right away, before any UI
                        // update.
                        if (res.second == 200) bestandsdaten.putMsg(new String[]{res.first});

                        if (finalF != null && finalF.getView() != null) activity.runOnUiThread(() -> {
                            if (res.first == null || res.second != 200) {
                                Snackbar.make(finalF.getView(), R.string.snackbar_server_failed, Snackbar.LENGTH_LONG).show();
                            } else {
                                // On success the input is cleared, the attach icon restored, reply
                                // mode left by clicking threadCancel, and the list reloaded.
                                messageET.setText("");
                                if (attachable) {
                                    doneIB.setImageResource(R.drawable.ic_note_add_white_24dp);
                                }
                                threadCancel.callOnClick();
                                updateView();
                            }
                        });
                    } catch (Exception e) {
                        // Any failure during the upload reopens the attachment upload dialog on
                        // the UI thread while a context is still available.
                        Logger.log("MessageDetFrag", Log.ERROR, "onDone fail " + e);
                        try {
                            if (getContext() != null)
                                activity.runOnUiThread(this::openAttachmentUploadDialogUnified);
                        } catch (Exception e2) {
                            Sentry.captureException(e2);
                        }
                    }
                }).start();
            } else {
                Sentry.captureException(new ClassCastException(activity == null ? "no activity" : activity.getLocalClassName()));
            }
        } catch (Exception e) {
            Logger.log("MessageDetFrag", Log.ERROR, "done failed " + e);
            Sentry.captureException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("MessageDetFrag", Log.DEBUG, "onResume()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_NEW_DATA");
        if (isAdded()) {
            if (messageAdapter != null) {
                try {
                    executor.execute(new LazyLoadingTask(getContext(), MessageDetailFragment.this,
                            messageChannelID, parentID, messageAdapter.getFirstMessageID()));
                } catch (Exception e) {
                    Logger.log("MessageDetFrag", Log.ERROR, "onResume e: " + e);
                    Sentry.captureException(e);
                }
            } else {
                Logger.log("MessageDetFrag", Log.ERROR, "onResume, messageAdapter == null!");
            }
        } else {
            Logger.log("MessageDetFrag", Log.ERROR, "onResume, not added!");
        }
        try {
            ContextCompat.registerReceiver(requireContext(), refreshReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (NullPointerException npe) {
            Logger.log("MessageDetFrag", Log.ERROR, "on Resume " + npe);
            Sentry.captureException(npe);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                Logger.log("MessageDetFrag", Log.ERROR, "onStart w null");
            }
        } else {
            Logger.log("MessageDetFrag", Log.ERROR, "onStart d null");
        }
    }

    @Override
    public void onTaskCompleted(Boolean success) {
        if (messageAdapter != null) {
            messageAdapter.loading = false;
        }
        if (success) {
            Logger.log("MessageDetFrag", Log.DEBUG, "llt success");
            updateView();
        } else {
            Logger.log("MessageDetFrag", Log.ERROR, "LLT FAILED");
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the channel's access rules and sets the header. writable needs both the channel
     * access and the cluster setting, and editable needs the access and a null foreignType.
     */
    public void setupChannel(Pair<List<Message>, List<Message>> items) {
        String title = "";
        if (messengerchannel != null) {
            attachable = messengerchannel.selfAccess.attachable;
            writable = messengerchannel.selfAccess.writable && centralCluster.settings.messageChannelWritable;
            editable = messengerchannel.selfAccess.editable && messengerchannel.foreignType == null;
            if (!writable) { // as MessageDetailFragment$$ExternalSyntheticLambda11 shows a channel one may only read
                threadTV.setHint(getString(R.string.messenger_hint_writeable));
                threadTV.setEnabled(false);
                doneIB.setEnabled(false);
            }
        }
        // In a thread the first parent item gives the title, prefixed with its author's consumer
        // name when the cluster is known; otherwise the channel title is used, or an empty title
        // without a channel.
        if (parentID > 0 && items.first != null && !items.first.isEmpty()) {
            Message parentMessage = items.first.get(0);
            if (parentMessage != null) {
                title = parentMessage.text;
                if (centralCluster == null) {
                    centralCluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
                }
                if (centralCluster != null) {
                    title = centralCluster.getConsumerName(parentMessage.authorID) + " " + title;
                }
            } else {
                title = messengerchannel != null ? messengerchannel.title : title;
            }
        } else {
            title = messengerchannel != null ? messengerchannel.title : title;
        }
        headerTV.setText(title);
        if (attachable) {
            doneIB.setImageResource(R.drawable.ic_note_add_white_24dp);
        }
    }

    /**
     * CANCEL restores the channel-level toolbar and START switches it to actions on one message;
     * END changes nothing.
     */
    public void toolbar(final Action action, Message message) {
        switch (action) {
            case CANCEL:
                replyToMessage = null;
                if (clickedView != null) {
                    clickedView.setBackgroundColor(Color.TRANSPARENT);
                    clickedView = null;
                }
                reply.setVisibility(View.GONE);
                copy.setVisibility(View.GONE);
                download.setVisibility(View.GONE);
                threadTV.setHint(getString(R.string.messenger_hint_message));
                threadCancel.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                // Archive and edit appear again only for channels the user may edit.
                if (editable) {
                    archive.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.VISIBLE);
                }
                bell.setVisibility(View.VISIBLE);
                break;
            case START:
                replyToMessage = message;
                if (clickedView != null) {
                    clickedView.setBackgroundColor(getResources().getColor(R.color.colorAccentLight));
                }
                // Reply is offered only at channel level and in writable channels, so replies go
                // one level deep.
                reply.setVisibility(parentID <= 0 && writable ? View.VISIBLE : View.GONE);
                archive.setVisibility(View.GONE);
                bell.setVisibility(View.GONE);
                edit.setVisibility(View.GONE);
                copy.setVisibility(View.VISIBLE);
                download.setVisibility(message.attachmentCount > 0 ? View.VISIBLE : View.GONE);
                if (threadCancel.getVisibility() == View.VISIBLE && replyToMessage != null) {
                    threadTV.setHint(getString(R.string.messenger_reply_to, replyToMessage.text));
                }
                // Delete is shown when the channel is editable or the message's authorID equals
                // the active user value.
                if ((messengerchannel != null && messengerchannel.editable) || ((message.authorID == bestandsdaten.activeUCR))) {
                    delete.setVisibility(View.VISIBLE);
                } else {
                    delete.setVisibility(View.GONE);
                }
                break;
            case END:
                break;
            default:
                break;
        }
    }

    /**
     * Silent with an expiry shows the sleep icon, silent without one shows the off icon, and
     * otherwise the plain bell shows. messengerchannel must be non-null; updateView checks it
     * before calling.
     */
    public void updateBellIcon() {
        Messengerchannel.Access ownAccess = messengerchannel.selfAccess;
        if (ownAccess != null) {
            if (ownAccess.silent) {
                Date sile = ownAccess.tsSilentExpire;
                if (sile != null) {
                    bell.setImageResource(R.drawable.ic_bell_sleep_white_24dp);
                } else {
                    bell.setImageResource(R.drawable.ic_bell_off_white_24dp);
                }
            } else {
                bell.setImageResource(R.drawable.ic_bell_white_24dp);
            }
        }
    }

    /**
     * Reloads the channel object from the store on every call, then either starts a background
     * load or shows a placeholder adapter when no channels exist.
     */
    public void updateView() {
        Logger.log("MessageDetFrag", Log.DEBUG, "Fragment Updateview");
        // The view may be recreated, so the list is looked up again from the current view before
        // giving up.
        if (recyclerView == null) {
            View v = getView();
            if (v != null) {
                recyclerView = v.findViewById(R.id.recycler_view);
            }
        }
        if (recyclerView != null) {
            centralMCobject = bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR);
            if (centralMCobject != null && centralMCobject.messengerchannels != null
                    && centralMCobject.messengerchannels.length >= 1) {
                messengerchannel = centralMCobject.getMessengerchannel(messageChannelID);
                Logger.log("MessageDetFrag", Log.DEBUG, "mc.length: " + centralMCobject.messengerchannels.length);
                // A load already marked running for the same channel and thread stops this call;
                // one for another channel or thread is marked as no longer running and a new load
                // starts.
                if (dbLoadingTask_running) {
                    if (messageChannelID == dbLoadingTask_messageChannelID
                            && parentID == dbLoadingTask_parentID) {
                        Logger.log("MessageDetFrag", Log.DEBUG, "updateView task already running");
                        return;
                    }
                    Logger.log("MessageDetFrag", Log.DEBUG, "different loadingTask is canceled");
                    dbLoadingTask_running = false;
                }
                // The progress bar stays visible until onTaskCompleted hides it after a failed or
                // finished load.
                new Thread(new MessageDetailFragment$$ExternalSyntheticLambda0(this, 0)).start();
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                Logger.log("MessageDetFrag", Log.ERROR, "MCitems length <1");
                try {
                    Context context = getContext();
                    if (context == null) {
                        Logger.log("MessageDetFrag", Log.ERROR, "context null!");
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            Logger.log("MessageDetFrag", Log.ERROR, "context getA null!");
                        } else {
                            recyclerView.setAdapter(new DummyAdapter(activity, false, DummyAdapter.Type.MESSAGE));
                            // Dropping the adapter also makes onResume skip its lazy load until a
                            // real adapter is set again.
                            messageAdapter = null;
                        }
                    } else {
                        recyclerView.setAdapter(new DummyAdapter(context, false, DummyAdapter.Type.MESSAGE));
                        messageAdapter = null;
                    }
                } catch (Exception e) {
                    Sentry.captureException(e);
                }
            }

            if (messengerchannel != null) {
                updateBellIcon();
            } else {
                Logger.log("MessageDetFrag", Log.ERROR, "messagechannel null for silent setting");
            }
        } else {
            Logger.log("MessageDetFrag", Log.ERROR, "MC updateView: expandableListView null");
        }
    }

    /**
     * Copies its ids into final fields, so changes to the fragment's parentID or channel after it
     * is submitted do not affect a running load.
     */
    public class LazyLoadingTask implements Runnable {

        public final MessageAdapter.OnTaskCompleted listener;
        public final int parentID;
        public final int messageChannelID;
        public final int firstMessageID;
        public final ServiceHandler serviceHandler;
        public final Bestandsdaten bestandsdaten;

        public LazyLoadingTask(Context context, MessageAdapter.OnTaskCompleted listener, int messageChannelID,
                               int parentID, int firstMessageID) {
            bestandsdaten = Bestandsdaten.getInstance(context, false);
            this.serviceHandler = new ServiceHandler(context);
            this.listener = listener;
            this.parentID = parentID;
            this.firstMessageID = firstMessageID;
            this.messageChannelID = messageChannelID;
        }

        @Override
        public void run() {
            synchronized (this) {
                // Channel id followed by the store's UCR string, to which one paging parameter is
                // appended below.
                String urlParts = "https://service.example/api/v2/message-channels/messages/"
                        + messageChannelID + bestandsdaten.getUCR();
                // A thread asks for its first 25 replies; at channel level a positive
                // firstMessageID pages from that message, and zero or a negative value asks for
                // 25. Example: firstMessageID 120 gives "&first_message_id=120", while -120 gives
                // "&limit=25" and turns on drop mode.
                urlParts += parentID > 0 ? "&parent_id=" + parentID + "&limit=25"
                        : firstMessageID > 0 ? "&first_message_id=" + firstMessageID
                        :
                        "&limit=25";

                Logger.log("MessageDetFrag", Log.DEBUG, firstMessageID + " LLT " + urlParts);
                Pair<String, Integer> responseObj = serviceHandler.makeServiceCall(1, urlParts);

                // Only HTTP 200 is parsed; any other code skips to the final failure post.
                if (responseObj.second == HttpsURLConnection.HTTP_OK) {

                    String response = responseObj.first;
                    Logger.log("MessageDetFrag", Log.DEBUG, "LLT " + responseObj.second + ": " + response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.optBoolean("success", false)) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONObject jsonItemsObject;
                            try {
                                // A missing "items" object is treated as empty, so nothing is
                                // stored and nothing dropped.
                                jsonItemsObject = data.getJSONObject("items");
                            } catch (JSONException e) {
                                jsonItemsObject = new JSONObject();
                            }
                            Logger.log("MessageDetFrag", Log.DEBUG, "LLT jsonitemobject " + jsonItemsObject.length());
                            Iterator<String> jsonKeys = jsonItemsObject.keys();
                            List<ContentValues> itemsArray = new ArrayList<>();
                            // a negative firstMessageID asks to drop cached messages unless that message comes back
                            boolean drop = firstMessageID < 0;
                            // Each entry becomes a row of ids plus its raw JSON; a malformed entry
                            // is logged and skipped without stopping the others.
                            while (jsonKeys.hasNext()) {
                                try {
                                    JSONObject jo = jsonItemsObject.getJSONObject(jsonKeys.next());
                                    Message message = new Message(jo, true);
                                    ContentValues cv = new ContentValues();
                                    cv.put("message_id", message.id);
                                    cv.put("message_channel_id", message.messageChannelId);
                                    cv.put("parent_id", message.parentID);
                                    cv.put("value", jo.toString());
                                    itemsArray.add(cv);
                                    // Ids are compared negated. Example: firstMessageID -120 and a
                                    // returned message 120 give -120 == -120, so drop mode is
                                    // turned off.
                                    if (drop && -message.id == firstMessageID) {
                                        drop = false;
                                        Logger.log("MessageDetFrag", Log.DEBUG, "LLT firstmessageID discovered, no need for drop " + firstMessageID);
                                    }
                                } catch (JSONException e) {
                                    Logger.log("MessageDetFrag", Log.ERROR, "LLT puttoJson " + e);
                                }
                            }
                            lltExecuted = itemsArray.size();
                            try {
                                // Parent messages are stored separately when the response lists
                                // any.
                                List<ContentValues> parentsArray = Message.rows(data.getJSONObject("parents"));
                                if (!parentsArray.isEmpty()) {
                                    bestandsdaten.putValueString(T.Type.PARENTS, parentsArray);
                                } else {
                                    Logger.log("MessageDetFrag", Log.DEBUG, "LLT parentItems size 0");
                                }
                            } catch (JSONException e) {
                                Logger.log("MessageDetFrag", Log.ERROR, "LLT parentE " + e);
                            }
                            // Stays 0 when "first_message_id" is missing, which widens a later
                            // drop to every cached message of the channel; a missing
                            // "last_message_id" skips only the channel row update.
                            int channelFirstMessageID = 0;
                            try {
                                channelFirstMessageID = data.getInt("first_message_id");
                                int lastMessageID = data.getInt("last_message_id");
                                ArrayList<ContentValues> mcArray = new ArrayList<>();
                                ContentValues cv = new ContentValues();
                                cv.put("first_message_id", lastMessageID);
                                mcArray.add(cv);
                                bestandsdaten.putValueString(T.Type.MESSAGE_CHANNEL,
                                        mcArray, "id=" + messageChannelID + "&ucr=" + bestandsdaten.activeUCR);
                            } catch (JSONException e) {
                                Logger.log("MessageDetFrag", Log.ERROR, "LLT mc  " + e);
                            }

                            // Nothing is deleted when the response is empty. In drop mode older
                            // rows are deleted before the new ones are written, so cached messages
                            // of the channel below the channel's first id are gone.
                            if (!itemsArray.isEmpty()) {
                                if (drop) {
                                    Logger.log("MessageDetFrag", Log.WARN, "LLT dropping! " + channelFirstMessageID);
                                    String whereMC = "message_channel_id = " + messageChannelID
                                            + (channelFirstMessageID > 0 ? " AND message_id < " + channelFirstMessageID : "");
                                    Log.i("MessageDetFrag", whereMC + " LLT drop ");
                                    bestandsdaten.deleteItems("MESSAGES", whereMC);
                                }
                                bestandsdaten.putValueString(T.Type.MESSAGES, itemsArray);
                                // The success callback is posted to the main thread because the
                                // listener updates views.
                                Handler handler = MessageDetailFragment.this.handler;
                                if (handler != null) {
                                    handler.post(new MessageDetailFragment$LazyLoadingTask$$ExternalSyntheticLambda0(this, true));
                                } else {
                                    Logger.log("MessageDetFrag", Log.ERROR, "LLT success, handler null!");
                                }
                            } else {
                                Logger.log("MessageDetFrag", Log.DEBUG, "LLT itemssize 0");
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        Logger.log("MessageDetFrag", Log.ERROR, "LLT dB " + e);
                        Sentry.captureException(e);
                    }
                }
            }

            // Posted after every run, successful ones included, so after a success the listener
            // gets true and then false, which hides the progress bar.
            Handler handler = MessageDetailFragment.this.handler;
            if (handler != null) {
                handler.post(new MessageDetailFragment$LazyLoadingTask$$ExternalSyntheticLambda0(this, false));
            } else {
                Logger.log("MessageDetFrag", Log.ERROR, "LLT success, handler null!");
            }
        }
    }

    /**
     * Modes for toolbar; END is accepted but has no effect.
     */
    public enum Action {
        CANCEL,
        START,
        END
    }

    /**
     * Registered for ACTION_NEW_DATA in onResume; onReceive runs on the main thread, where
     * updateView's view changes belong.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        public RefreshReceiver() {
            Logger.log("MessageDetFrag", Log.DEBUG, "RefreshReceiver created");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose "messages" extra is true reload the list; other new-data
            // broadcasts are ignored.
            boolean refresh = intent.getBooleanExtra("messages", false);
            if (refresh) {
                Logger.log("MessageDetFrag", Log.DEBUG, "onReceive, refreshing Data!");
                updateView();
            }
        }
    }
}
