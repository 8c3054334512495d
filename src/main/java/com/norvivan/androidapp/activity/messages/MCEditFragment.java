/*
 * Full-screen dialog that creates or edits a message channel: it fills a form from cached cluster,
 * user and channel data, lets the user choose recipients, access limits and a deletion time, and
 * sends the result as JSON. newInstance stores the channel id and the ucr key as arguments,
 * onCreate reads them back, and onCreateView uses them to look up data in Bestandsdaten and
 * prefill the checkboxes, calendars and clock buttons. The three calendars are shared state: date
 * and time pickers change them in place, and setButtonText and setTime redraw their buttons. On a
 * finish button, onClick turns the form into a MessageChannel object and starts a background
 * thread that calls putMessagechannel for an id above zero or postMessagechannel otherwise, then
 * shows any error as a toast on the UI thread and dismisses.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.PickerUtility;
import com.norvivan.androidapp.helper.RestService;
import com.norvivan.androidapp.helper.TimerPickerUtility;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Entitities;
import com.norvivan.androidapp.models.Messengerchannel;
import com.norvivan.androidapp.models.Messengerchannelobject;
import com.norvivan.androidapp.models.User;
import com.google.android.material.button.MaterialButton;

import io.sentry.Sentry;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself so both finish buttons route to onClick; the other
 * controls get MCEditClickListener or MCEditCheckedChangeListener instances built with this
 * fragment and an index.
 */
public class MCEditFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the channel id and onCreate reads it back, so both
     * must keep using this constant.
     */
    private static final String ARG_PARAM1 = "alarmID";
    /**
     * Channel id from the arguments; a value above zero edits an existing channel, while zero,
     * which is also the default when the argument is absent, creates a new one.
     */
    public int mMCID;
    public EditText type, message;
    public CheckBox cbAccessStart, cbAccessEnd, cbTimedDelete, cbWriteable, cbModerate, cbAttachtable, cbNotification, cbAccessEarly;
    /**
     * Cluster looked up by mUcr in onCreateView; when it is null the dialog dismisses, and onClick
     * then sends no config, deletion or recipient fields.
     */
    public Cluster centralCluster;
    /**
     * Recipient selection sent as "entities" when access_all is off; it comes from the edited
     * channel, from empty arrays for a new channel, or from the activity result.
     */
    public Entitities entitities;
    public ToggleButton tbAll;
    public Button deleteButton, deleteClock, accessStartButton, accessEndButton, accessStartClock, accessEndClock;
    public MaterialButton tbCustomU, tbCustomG;
    public View rootView;
    /**
     * Shared by pickers, onCreateView and onClick; pickers mutate these objects in place and
     * onClick converts them to Unix seconds.
     */
    public GregorianCalendar endCalendar, startCalendar, deleteCalendar;
    /**
     * Key passed to all three Bestandsdaten lookups for the cluster, the user and the channel
     * list.
     */
    public int mUcr;
    /**
     * Selects which calendar and clock button the next time selection targets; timeSelected and
     * getButton switch on it, so it must be set before a time is chosen.
     */
    public Datesetting datesetting;

    public enum Datesetting {
        ACCESS_START, ACCESS_END, DELETE;
    }

    public MCEditFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the values as arguments rather than fields, so they survive the framework recreating
     * the fragment through the empty constructor.
     */
    public static MCEditFragment newInstance(int mcid, int ucr) {
        Logger.log("MCEdit", Log.DEBUG, "newInstance: " + mcid);
        MCEditFragment fragment = new MCEditFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, mcid);
        args.putInt("ucr", ucr);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens a date picker at the calendar's current instant; on confirm the picked millis replace
     * the whole instant of that same calendar object, so the field it came from changes too, and
     * the date buttons are redrawn.
     */
    public final void materialDatePicker(final Calendar calendar) {
        PickerUtility.showDatePicker(getParentFragmentManager(), calendar.getTimeInMillis())
                .addOnPositiveButtonClickListener(selection -> {
                    calendar.setTimeInMillis(selection);
                    updateMCObject();
                    setButtonText();
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no dialog the fragment is not shown as a dialog, so the code looks for the hosting
        // activity and finishes it instead.
        if (getDialog() == null) {
            Context context = getContext();
            // Unwraps ContextWrapper layers until a FragmentActivity appears; the break stops at a
            // context that is neither, so nothing gets finished in that case.
            while (!(context instanceof FragmentActivity)) {
                if (context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                } else {
                    break;
                }
            }
            if (context instanceof FragmentActivity) {
                ((FragmentActivity) context).finish();
                return;
            }
            // Reached only when no FragmentActivity was found in the context chain.
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
        Logger.log("MCEdit", Log.DEBUG, "onActivityCreated");
        // A transparent background and MATCH_PARENT size let the layout fill the screen together
        // with the full_screen_dialog style set in onCreate.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code is handled here and anything else goes to the superclass; result
        // code 200 is the one that carries a new recipient selection.
        if (requestCode == 456238) {
            switch (resultCode) {
                case 200:
                    if (data != null) {
                        // A non-null extra replaces the selection and the two buttons show its
                        // counts, e.g. 2 groups and 5 user-cluster relations.
                        Entitities entitities = data.getParcelableExtra("A_MESSENGERCHANNEL");
                        if (entitities != null) {
                            this.entitities = entitities;
                            tbCustomG.setText(getString(R.string.mc_rec_detail_group, this.entitities.group.length));
                            tbCustomU.setText(getString(R.string.mc_rec_detail_user, this.entitities.user_cluster_relation.length));
                        }
                    } else {
                        Logger.log("MCEdit", Log.ERROR, "data null in Onactivityresult!");
                    }
                    break;
                default:
                    Logger.log("MCEdit", Log.ERROR, "oAR resultCode" + resultCode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Outcome of onClick that decides which toast, if any, is shown after the request is started.
     */
    public enum Errortype {NOGROUP, ERROR, SUCCCESS, NOUSER, NO_TRANS, NO_TITLE}


    @Override
    public void onClick(View v) {
        // Starts as NO_TITLE and becomes SUCCCESS once a request thread is started, or ERROR if
        // building the JSON throws.
        Errortype result = Errortype.NO_TITLE;
        try {
            JSONObject jMain = new JSONObject();
            JSONObject messageChannelJO = new JSONObject();
            String title = type.getText().toString();
            // An empty title sends nothing and falls through to the NO_TITLE toast and the field
            // error below.
            if (title.isEmpty()) {
                result = Errortype.NO_TITLE;
            } else {
                messageChannelJO.put("title", title);
                messageChannelJO.put("description", message.getText().toString());
                // Config, deletion and recipient fields are sent only when the cluster has the
                // messenger module; otherwise the object holds title, description and, when
                // editing, the id.
                if (centralCluster != null && centralCluster.settings.messenger) {
                    JSONObject defaultJO = new JSONObject();
                    defaultJO.put("editable", cbModerate.isChecked());
                    defaultJO.put("notification", cbNotification.isChecked());
                    defaultJO.put("writable", cbWriteable.isChecked());
                    defaultJO.put("attachable", cbAttachtable.isChecked());
                    defaultJO.put("access_earlier_messages", cbAccessEarly.isChecked());
                    JSONObject configJO = new JSONObject();
                    // A limit is sent only when its checkbox is ticked; millis are divided by 1000
                    // into Unix seconds with truncation, e.g. 1,700,000,123,456 ms becomes
                    // 1,700,000,123.
                    if (cbAccessEnd.isChecked() && endCalendar != null) {
                        defaultJO.put("access_end", true);
                        defaultJO.put("ts_access_expire", endCalendar.getTimeInMillis() / 1000);
                    } else {
                        defaultJO.put("access_end", false);

                    }
                    if (cbAccessStart.isChecked() && startCalendar != null) {
                        defaultJO.put("access_start", true);
                        defaultJO.put("ts_access_start", startCalendar.getTimeInMillis() / 1000);
                    } else {
                        defaultJO.put("access_start", false);
                    }
                    // The deletion time goes on the channel object itself, not inside the default
                    // config.
                    if (cbTimedDelete.isChecked() && deleteCalendar != null) {
                        messageChannelJO.put("delete", true);
                        messageChannelJO.put("ts_delete", deleteCalendar.getTimeInMillis() / 1000);
                    } else {
                        messageChannelJO.put("delete", false);
                    }
                    // The default settings are nested as config.default on the channel object.
                    configJO.put("default", defaultJO);
                    messageChannelJO.put("config", configJO);
                    // When access_all is off, the current recipient selection is sent as entities.
                    if (tbAll.isChecked()) {
                        messageChannelJO.put("access_all", true);
                    } else {
                        messageChannelJO.put("access_all", false);
                        messageChannelJO.put("entities", entitities.toJSON());
                    }
                }
                // An id above zero edits the existing channel and is sent along with it; otherwise
                // a new channel is created.
                if (mMCID > 0) {
                    messageChannelJO.put("id", mMCID);
                    //editing a previous one
                    Activity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        final MainActivity mainActivity = (MainActivity) activity;
                        // The whole payload is wrapped as {"MessageChannel": {...}} and handed
                        // over as a string.
                        jMain.put("MessageChannel", messageChannelJO);
                        final String link = jMain.toString();
                        Logger.log("MCEdit", Log.DEBUG, "edit mc: " + link);
                        // The network call runs off the UI thread; the status becomes a message
                        // string there, and only the toast and dismiss run back on the UI thread
                        // through runOnUiThread.
                        new Thread(() -> {
                            String errorText = null;
                            RestService.Status result3 = RestService.putMessagechannel(mainActivity, link);
                            // SUCCESS leaves errorText null so no toast appears; an unlisted
                            // status is reported to Sentry and also shows no toast.
                            switch (result3) {
                                case CONNECT_ERROR:
                                    errorText = getString(R.string.con_error);
                                    break;
                                case CRASH:
                                    errorText = getString(R.string.application_error);
                                    break;
                                case SUCCESS:
                                    //ignore, got to normal output
                                    break;
                                case OTHER_FAILURE:
                                    errorText = getString(R.string.unknown_error);
                                    break;
                                default:
                                    Sentry.captureException(new IllegalStateException("switch failed"));
                            }
                            final String finalErrorText = errorText;
                            mainActivity.runOnUiThread(() -> {
                                if (finalErrorText != null) {
                                    Toast toast = Toast.makeText(getContext(), finalErrorText, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                // The dialog is dismissed whatever the outcome, after the toast
                                // when there is one.
                                dismiss();
                            });
                        }
                        ).start();
                    } else {
                        // Reached when the host is not MainActivity; no request is sent, yet
                        // result still becomes SUCCCESS below.
                        Sentry.captureException(new ClassCastException(activity.getLocalClassName()));
                    }
                } else {
                    //new channel
                    Activity activity = getActivity();
                    jMain.put("MessageChannel", messageChannelJO);
                    final String link = jMain.toString();
                    Logger.log("MCEdit", Log.DEBUG, "new mc: " + link);
                    if (activity instanceof MainActivity) {
                        final MainActivity mainActivity = (MainActivity) activity;
                        new Thread(() -> {
                            RestService.Status result1 = null;

                            result1 = RestService.postMessagechannel(mainActivity, link);
                            final String finalErrorText;
                            // Same status mapping as the edit path, except that an unlisted status
                            // also shows a fixed fallback message.
                            switch (result1) {
                                case CONNECT_ERROR:
                                    finalErrorText = getString(R.string.con_error);
                                    break;
                                case CRASH:
                                    finalErrorText = getString(R.string.application_error);
                                    break;
                                case SUCCESS:
                                    finalErrorText = null;
                                    break;
                                case OTHER_FAILURE:
                                    finalErrorText = getString(R.string.unknown_error);
                                    break;
                                default:
                                    Sentry.captureException(new IllegalStateException("switch failed"));
                                    finalErrorText = "Unbekannter Fehler";
                            }
                            mainActivity.runOnUiThread(() -> {
                                if (finalErrorText != null) {
                                    Toast toast = Toast.makeText(getContext(), finalErrorText, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                dismiss();
                            });
                        }
                        ).start();
                    } else {
                        Sentry.captureException(new ClassCastException(activity.getLocalClassName()));
                    }
                }
                // Set as soon as the request thread is started, before the server answers, so the
                // switch below dismisses right away.
                result = Errortype.SUCCCESS;
            }
        } catch (Exception e) {
            Logger.log("MCEdit", Log.ERROR, "done failed " + e, e);
            result = Errortype.ERROR;
        }
        // Maps the outcome to a toast; only SUCCCESS dismisses the dialog here.
        switch (result) {
            case ERROR:
                Toast.makeText(getActivity(), R.string.adf_error, Toast.LENGTH_LONG).show();
                break;
            case NOGROUP:
                Toast.makeText(getActivity(), R.string.adf_error_group, Toast.LENGTH_LONG).show();
                break;
            case SUCCCESS:
                dismiss();
                break;
            case NOUSER:
                Toast.makeText(getActivity(), R.string.adf_error_nouser, Toast.LENGTH_LONG).show();
                break;
            case NO_TRANS:
                Toast.makeText(getActivity(), R.string.adf_error_notrans, Toast.LENGTH_LONG).show();
                break;
            case NO_TITLE:
                Toast.makeText(getActivity(), R.string.mce_error, Toast.LENGTH_LONG).show();
                // Besides the toast, the title field itself is marked with the same error text.
                if (type != null) {
                    type.setError(getString(R.string.mce_error));
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar plus the full_screen_dialog style make the dialog cover the screen.
        setStyle(STYLE_NO_TITLE, R.style.full_screen_dialog);
        if (getArguments() != null) {
            // A missing id defaults to 0, which onCreateView treats as a new channel; ucr also
            // reads as 0 when absent.
            this.mMCID = getArguments().getInt(ARG_PARAM1, 0);
            mUcr = getArguments().getInt("ucr");
        } else {
            Logger.log("MCEdit", Log.ERROR, "GetArguments == null");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        Logger.log("MCEdit", Log.DEBUG, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_edit_mc, container, false);
        TextView header = rootView.findViewById(R.id.header);
        // Tapping the message label moves focus to the message field.
        rootView.findViewById(R.id.messageTV).setOnClickListener((view) -> message.requestFocus());
        CheckBox cbUeG = rootView.findViewById(R.id.customanswers);
        Button topFinished = rootView.findViewById(R.id.topfinished);
        Button bottomFinished = rootView.findViewById(R.id.bottomfinished);
        // Both finish buttons submit through this fragment's onClick.
        topFinished.setOnClickListener(this);
        bottomFinished.setOnClickListener(this);
        type = rootView.findViewById(R.id.type);
        message = rootView.findViewById(R.id.message);
        AppCompatImageButton backButton = rootView.findViewById(R.id.backIB);
        backButton.setOnClickListener(new MCEditClickListener(this, 9));
        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        // Without Bestandsdaten there is no cluster data, so the dialog closes and the bare
        // inflated view is returned.
        if (bestandsdaten == null) {
            //should not happen
            Sentry.captureException(new NullPointerException("Bestandsdaten"));
            dismiss();
            return rootView;
        }
        centralCluster = bestandsdaten.getCentralCluster(mUcr);
        User centralUser = bestandsdaten.getCentralUser(mUcr);
        // deleteCalendar starts one day ahead with minutes rounded down to a multiple of ten by
        // integer division, e.g. 14:37 today becomes 14:30 tomorrow; seconds are kept.
        endCalendar = new GregorianCalendar();
        deleteCalendar = new GregorianCalendar();
        deleteCalendar.add(Calendar.DAY_OF_YEAR, 1);
        deleteCalendar.set(Calendar.MINUTE, deleteCalendar.get(Calendar.MINUTE) / 10 * 10);
        cbAccessStart = rootView.findViewById(R.id.cBaccessFrom);
        cbAccessStart.setOnCheckedChangeListener(new MCEditCheckedChangeListener(this, 4));
        cbAccessEnd = rootView.findViewById(R.id.cBaccessUntil);
        cbAccessEnd.setOnCheckedChangeListener(new MCEditCheckedChangeListener(this, 1));
        accessEndClock = rootView.findViewById(R.id.longclickuntil_clock);
        accessEndClock.setOnClickListener(new MCEditClickListener(this, 1));
        View.OnClickListener clickListener = new MCEditClickListener(this, 0);
        cbModerate = rootView.findViewById(R.id.cBmoderate);
        cbNotification = rootView.findViewById(R.id.cBpush);
        cbWriteable = rootView.findViewById(R.id.cBwrite);
        cbAttachtable = rootView.findViewById(R.id.cBattachment);
        // Attachments can be toggled only when the cluster has the cloud setting.
        if (centralCluster != null) {
            //centralcluster might be null here currently
            cbAttachtable.setEnabled(centralCluster.settings.cloud);
        }
        cbTimedDelete = rootView.findViewById(R.id.cBtimedDelete);
        cbTimedDelete.setOnCheckedChangeListener(new MCEditCheckedChangeListener(this, 2));
        cbAccessEarly = rootView.findViewById(R.id.cBolderMessages);
        accessStartClock = rootView.findViewById(R.id.longclickfrom_clock);
        accessStartClock.setOnClickListener(new MCEditClickListener(this, 2));
        deleteButton = rootView.findViewById(R.id.longclick_date);
        deleteButton.setOnClickListener(new MCEditClickListener(this, 3));
        deleteClock = rootView.findViewById(R.id.longclick_clock);
        deleteClock.setOnClickListener(new MCEditClickListener(this, 4));
        accessStartButton = rootView.findViewById(R.id.longclick_from);
        accessStartButton.setOnClickListener(new MCEditClickListener(this, 5));
        accessEndButton = rootView.findViewById(R.id.longclick_until);
        accessEndButton.setOnClickListener(clickListener);
        tbAll = rootView.findViewById(R.id.cbAll);
        tbAll.setOnCheckedChangeListener(new MCEditCheckedChangeListener(this, 0));
        tbCustomU = rootView.findViewById(R.id.cbCustomn);
        tbCustomU.setOnClickListener(new MCEditClickListener(this, 7));
        tbCustomG = rootView.findViewById(R.id.cbCustomnG);
        tbCustomG.setOnClickListener(new MCEditClickListener(this, 8));
        // Cached channel list for this ucr; it is only read on the edit path.
        Messengerchannelobject mChannelobject = bestandsdaten.getCentralMCobject(mUcr);
        if (centralCluster != null) {
            // Without the messenger module the settings block is hidden and both custom recipient
            // buttons are disabled.
            if (!centralCluster.settings.messenger) {
                //If module if off, do not show options
                Logger.log("MCEdit", Log.DEBUG, "no messenger module, hiding settings");
                rootView.findViewById(R.id.messengerSettings).setVisibility(View.GONE);
            }
            tbCustomU.setEnabled(centralCluster.settings.messenger);
            tbCustomG.setEnabled(centralCluster.settings.messenger);
            try {
                // Edit path: the form is filled from the cached channel, and a missing list or
                // channel closes the dialog.
                if (mMCID > 0) {
                    if (mChannelobject == null) {
                        Logger.log("MCEdit", Log.ERROR, "mNewsobject null");
                        dismiss();
                    } else {
                        final Messengerchannel mchannel = mChannelobject.getMessengerchannel(mMCID);
                        if (mchannel == null) {
                            Toast.makeText(getContext(), R.string.mc_errortoast_item, Toast.LENGTH_LONG).show();
                            Logger.log("MCEdit", Log.ERROR, "mChannel not found: " + mMCID);
                            dismiss();
                        } else {
                            final boolean access = mchannel.accessAll;
                            final String titel = mchannel.title;
                            entitities = mchannel.entities.clone();
                            // Recipient counts on the buttons come from the channel's entities.
                            tbCustomG.setText(getString(R.string.mc_rec_detail_group, entitities.group.length));
                            tbCustomU.setText(getString(R.string.mc_rec_detail_user, entitities.user_cluster_relation.length));
                            header.setText(titel);
                            type.setText(titel);
                            message.setText(mchannel.description);
                            tbAll.setChecked(access);
                            Resources res = getContext().getResources();
                            if (res != null) {
                                Drawable img = null;
                                // A check icon is drawn at the end of the toggle only when
                                // access_all is on; a null drawable removes it.
                                if (access) {
                                    img = ResourcesCompat.getDrawable(res, R.drawable.ic_check_white_24dp, null);
                                }
                                tbAll.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                            } else {
                                //should never happen
                                Logger.log("MCEdit", Log.ERROR, "getresources returned null 2");
                            }
                            deleteCalendar = new GregorianCalendar();
                            Date delete = mchannel.tsDelete;
                            // The delete checkbox reflects whether the channel has a deletion
                            // time; without one its date and clock buttons are hidden.
                            if (delete != null) {
                                cbTimedDelete.setChecked(true);
                            } else {
                                cbTimedDelete.setChecked(false);
                                deleteButton.setVisibility(View.INVISIBLE);
                                deleteClock.setVisibility(View.INVISIBLE);
                            }
                            setTime(deleteCalendar, deleteClock);
                            Messengerchannel.Config[] configs = mchannel.config;
                            Messengerchannel.Config tmpdefaultConfig = null;
                            // Picks the first non-null config named "default"; any other configs
                            // are ignored.
                            if (configs != null && configs.length > 0) {
                                for (Messengerchannel.Config config : configs) {
                                    if (config != null && config.name.equals("default")) {
                                        tmpdefaultConfig = config;
                                        break;
                                    }
                                }
                            }
                            if (tmpdefaultConfig != null) {

                                final long from = tmpdefaultConfig.tsAccessStart;
                                final Messengerchannel.Config defaultConfig = tmpdefaultConfig;
                                final boolean accessSet = defaultConfig.accessStart;
                                final boolean untilSet = defaultConfig.accessEnd;
                                cbAccessEnd.setChecked(untilSet);
                                cbAccessStart.setChecked(accessSet);
                                // The date and clock buttons of a limit that is not set are
                                // hidden.
                                if (!untilSet) {
                                    accessEndButton.setVisibility(View.INVISIBLE);
                                    accessEndClock.setVisibility(View.INVISIBLE);
                                }
                                if (!accessSet) {
                                    accessStartButton.setVisibility(View.INVISIBLE);
                                    accessStartClock.setVisibility(View.INVISIBLE);
                                }
                                endCalendar = new GregorianCalendar();
                                // Stored times are Unix seconds, multiplied by 1000 into millis,
                                // e.g. 1,700,000,000 becomes 1,700,000,000,000; zero or less
                                // leaves the calendar at the current time.
                                if (tmpdefaultConfig.tsAccessEnd > 0) {
                                    endCalendar.setTimeInMillis(tmpdefaultConfig.tsAccessEnd * 1000);
                                }
                                setTime(endCalendar, accessEndClock);
                                startCalendar = new GregorianCalendar();
                                if (from > 0) {
                                    startCalendar.setTimeInMillis(from * 1000);
                                }
                                setTime(startCalendar, accessStartClock);
                                cbModerate.setChecked(defaultConfig.editable);
                                cbNotification.setChecked(defaultConfig.notification);
                                cbWriteable.setChecked(defaultConfig.writable);
                                cbAttachtable.setChecked(defaultConfig.attachable);
                                cbAccessEarly.setChecked(defaultConfig.accessEarlierMessages);
                            } else {
                                //No config, initializing with cluster defaults
                                cbModerate.setChecked(centralCluster.settings.messageChannelEditable);
                                cbNotification.setChecked(centralCluster.settings.messageChannelNotification);
                                cbWriteable.setChecked(centralCluster.settings.messageChannelWritable);
                                // In this fallback the cluster's messenger setting also decides
                                // tbAll, overriding the channel's accessAll set above.
                                tbAll.setChecked(centralCluster.settings.messenger);
                                cbAttachtable.setChecked(centralCluster.settings.messsageChannelAttachable);
                                cbAccessEarly.setChecked(centralCluster.settings.messageChannelAccessEarly);
                                Logger.log("MCEdit", Log.ERROR, "default config null!");
                            }
                            // Redraws the date buttons once every calendar on this path is set.
                            setButtonText();

                        }
                    }
                } else {
                    Logger.log("MCEdit", Log.DEBUG, "mcid=0, new mc");
                    // A new channel starts with empty recipient arrays, so both count buttons show
                    // zero.
                    entitities = new Entitities();
                    entitities.group = new int[0];
                    entitities.cluster = new int[0];
                    entitities.user_cluster_relation = new int[0];
                    tbCustomG.setText(getString(R.string.mc_rec_detail_group, entitities.cluster.length));
                    tbCustomU.setText(getString(R.string.mc_rec_detail_user, entitities.group.length));
                    startCalendar = new GregorianCalendar();
                    endCalendar = new GregorianCalendar();
                    deleteCalendar = new GregorianCalendar();
                    // Access end defaults to thirty days ahead at the full hour, e.g. 14:37 now
                    // becomes 14:00 thirty days later.
                    endCalendar.add(Calendar.DAY_OF_YEAR, 30);
                    endCalendar.set(Calendar.MINUTE, 0);
                    // Checkbox defaults come from the cluster settings; centralCluster is non-null
                    // here by the enclosing check.
                    cbModerate.setChecked(centralCluster.settings.messageChannelEditable);
                    cbNotification.setChecked(centralCluster.settings.messageChannelNotification);
                    cbWriteable.setChecked(centralCluster.settings.messageChannelWritable);
                    cbAttachtable.setChecked(centralCluster.settings.messsageChannelAttachable);
                    cbAccessEarly.setChecked(centralCluster.settings.messageChannelAccessEarly);
                    // All three date settings start unchecked, so their date and clock buttons
                    // start hidden.
                    deleteButton.setVisibility(View.INVISIBLE);
                    deleteClock.setVisibility(View.INVISIBLE);
                    accessEndButton.setVisibility(View.INVISIBLE);
                    accessEndClock.setVisibility(View.INVISIBLE);
                    accessStartButton.setVisibility(View.INVISIBLE);
                    accessStartClock.setVisibility(View.INVISIBLE);
                    // tbAll starts from the user's editAll permission.
                    tbAll.setChecked(centralUser.access.messageChannelActions.editAll);
                    setButtonText();
                    setTime(endCalendar, accessEndClock);
                    setTime(startCalendar, accessStartClock);
                    setTime(deleteCalendar, deleteClock);
                }
                // Replaces the tbAll listener set earlier, since a button holds one checked-change
                // listener; isPressed filters out changes made by setChecked in code, so only user
                // taps flip tbCustomU.
                if (!centralCluster.settings.messenger) {
                    // Without messenger module, ALL and custom user selection exclude each other
                    tbAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (!buttonView.isPressed()) {
                            return;
                        }
                        tbCustomU.setChecked(!isChecked);
                    });
                }
            } catch (Exception e) {
                // Any exception while filling the form is only logged; the view is still returned,
                // possibly partly filled.
                Logger.log("MCEdit", Log.ERROR, "super error: " + e, e);
            }
        } else {
            //Should not happen
            Toast.makeText(getContext(), R.string.mc_errortoast_cluster, Toast.LENGTH_LONG).show();
            Logger.log("MCEdit", Log.ERROR, "cluster == 0");
            dismiss();
        }
        return rootView;
    }


    /**
     * Writes hour and minute into the calendar chosen by datesetting and keeps its date, then
     * redraws that calendar's clock button and the date buttons, e.g. hour 18 and minute 5 show
     * 18:05.
     */
    private void timeSelected(int minute, int hour) {
        Calendar calendar;
        switch (datesetting) {
            case ACCESS_START:
                calendar = startCalendar;
                break;
            case ACCESS_END:
                calendar = endCalendar;
                break;
            case DELETE:
                calendar = deleteCalendar;
                break;
            default:
                Logger.log("MCEdit", Log.ERROR, "dataSetting null");
                return;
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        setTime(calendar, getButton(datesetting));
        updateMCObject();
        setButtonText();
    }

    /**
     * Called after each date or time change, ahead of setButtonText.
     */
    private void updateMCObject() {
        Logger.log("MCEdit", Log.DEBUG, "updateMCObject");
    }


    /**
     * Redraws the three date buttons from their calendars; a null button or calendar is skipped,
     * and only the delete pair logs an error.
     */
    public final void setButtonText() {
        if (deleteButton != null) {
            if (deleteCalendar != null) {
                deleteButton.setText(Bestandsdaten.diveraDayFormat.format(deleteCalendar.getTime()));
            } else {
                Logger.log("MCEdit", Log.ERROR, "calendar null!");
            }
        } else {
            Logger.log("MCEdit", Log.ERROR, "responseuntilButton null!");
        }
        if (accessEndButton != null && endCalendar != null) {
            accessEndButton.setText(Bestandsdaten.diveraDayFormat.format(endCalendar.getTime()));
        }
        if (accessStartButton != null && startCalendar != null) {
            accessStartButton.setText(Bestandsdaten.diveraDayFormat.format(startCalendar.getTime()));
        }
    }

    // clock button belonging to the given date setting
    private Button getButton(Datesetting datesetting) {
        // Values not listed are logged and yield null.
        switch (datesetting) {
            case DELETE:
                return deleteClock;
            case ACCESS_END:
                return accessEndClock;
            case ACCESS_START:
                return accessStartClock;
            default:
                Logger.log("MCEdit", Log.ERROR, "errortype button: " + datesetting);
        }
        return null;
    }


    /**
     * Shows the calendar's time as zero-padded 24-hour HH:MM, e.g. hour 9 and minute 5 give
     * "09:05"; the date part is not shown.
     */
    public final void setTime(Calendar cal1, Button clock) {
        int minute = cal1.get(Calendar.MINUTE);
        int hour = cal1.get(Calendar.HOUR_OF_DAY);
        Spannable span = new SpannableString(String.format("%02d:%02d", hour, minute));
        clock.setText(span);
    }


}
