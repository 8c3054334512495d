/*
 * Full-screen dialog form for creating, editing or duplicating an alarm in the cluster chosen by
 * the ucr argument. newInstance packs the alarm id, ucr and duplicate flag into arguments, and
 * onCreate reads them back and restores pending attachments. onCreateView builds the form from the
 * user, cluster and alarm data held by Bestandsdaten, filling it from the stored alarm or from the
 * cluster's alarm defaults. Receiver radio buttons, the checkbox arrays, the publish calendar and
 * the response time live in fields that onClick reads to build the JSON request, which it hands to
 * MainActivity on a background thread. Picked files are kept in files and mirrored as attachments
 * with negative ids, and both lists survive recreation through onSaveInstanceState.
 */
package com.norvivan.androidapp.activity.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.AlarmcodeAdapter;
import com.norvivan.androidapp.adapter.AttachmentAdapter;
import com.norvivan.androidapp.elements.IdCheckBox;
import com.norvivan.androidapp.elements.IdRadioButton;
import com.norvivan.androidapp.helper.AttachmentDialogListener;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.models.NewFile;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.gms.maps.model.LatLng;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for both finish buttons, the address suggestion listener,
 * the attachment tap callback and the attachment dialog listener, so all these flows read and
 * write the same fields.
 */
public class AlarmDetailEditFragment extends AbstractGeocodingFragment implements AdapterView.OnItemClickListener, View.OnClickListener, AttachmentAdapter.AdapterCallback, AttachmentDialogListener {

    /**
     * scroll container of the form
     */
    public ScrollView scrollView;

    /**
     * Inflated form layout; every view lookup goes through it, so setupViews and all listeners
     * need onCreateView to have assigned it first.
     */
    public View rootView;
    /** prio toggle */
    public ToggleButton prio;
    public TableRow prioRow;

    /**
     * Shared data store from which the current user, the cluster and the stored alarms for mUcr
     * are looked up in onCreateView.
     */
    public Bestandsdaten bestandsdaten;
    /**
     * Encryption keys currently loaded; attachment setup compares their clusterID with the current
     * cluster and starts a KeyLookupThread when they are missing or belong to another cluster.
     */
    public EncKeys encKeys;
    /**
     * Thread most recently started to fetch encKeys; each new lookup replaces the reference and
     * does not wait for the previous thread.
     */
    public Thread keyThread;
    /**
     * type holds the alarm title, foreign the foreign id and message the body text; onClick copies
     * them into title, foreign_id and text.
     */
    public EditText type;
    public EditText foreign;
    public EditText message;
    public Thread waithread;
    /** checkboxes for the receiving groups and users */
    public IdCheckBox[] groupBoxes, userBoxes;
    /**
     * Paying clusters fill statusBoxes, where several statuses can be checked; other clusters fill
     * statusButtons inside one RadioGroup, where only one can be checked. Only the array that
     * matches isPayingCustomer is read.
     */
    public IdCheckBox[] statusBoxes;
    public IdRadioButton[] statusButtons;
    /**
     * One slot per cluster vehicle in the order of centralCluster.vehicles; a slot stays null when
     * that vehicle entry is null, so every loop over it skips nulls.
     */
    public IdCheckBox vehicleBoxes[];

    /** the user of the selected ucr */
    public User centralUser;
    /** the cluster currently selected by the user by ucr */
    public Cluster centralCluster;
    /** checkboxes for the notification channels */
    public CheckBox cBPush, cBPager, cBSMS, cBEmail, cBCall, cBprivate;
    /**
     * Access filter toggle; onClick adds notification_filter_access only when it is checked and
     * never sends false for it.
     */
    public CheckBox cBacccessFilter;
    /** messenger enabled checkbox, only visible if alarmfields allows it*/
    public CheckBox cMessenger;
    /** custom answers checkbox */
    public CheckBox cBcustomAnswer;
    /**
     * TextView showing the chosen receivers
     */
    public TextView receiver;
    /** TextView for the filter section */
    public TextView filter;
    /** radioButton for selecting receivers */
    public RadioButton rbAll, rbGroup, rbUser;

    /**
     * Spinner over the cluster's alarm codes; its row is shown only when the cluster has more than
     * one code.
     */
    public Spinner alarmcode;
    /** timestamp for the publish time */
    public GregorianCalendar publishCalendar;
    public Button publishClock, publishDate;
    /**
     * The Windows-cluster receiver listeners compare this with PUBLISH; group and user labels are
     * rewritten only when it matches.
     */
    public Datesetting datesetting;
    private final static String LOGTAG = "AlarmDetailEdit";
    /**
     * statusView receives the status checkboxes or the radio group built when the status filter is
     * checked, and is cleared again when it is unchecked.
     */
    public LinearLayout receiverView, statusView;

    /**
     * Assigned only when the code spinner is shown and null otherwise, which is why the edit path
     * checks it before looking up the alarm's code.
     */
    public AlarmcodeAdapter alarmcodeAdapter;
    /**
     * -1 means no response time chosen yet; onClick sends response_time only when the value is
     * above -1, and both the spinner listener and the edit prefill overwrite it.
     */
    public int responseTime = -1;

    /**
     * Vehicle and status filter toggles; onClick sends only a true flag for each, and checking the
     * status filter builds the status choices through the listener set in onCreateView.
     */
    public CheckBox cBvehicleFilter;
    public CheckBox cBstatusFilter;
    /** table row for the publish time */
    public TableRow publishRow;
    /** table row containing attachment and divider */
    public TableRow attachmentRow;
    /**
     * Shown and hidden together with attachmentRow and attachmentView, depending on the user's
     * attach permission.
     */
    public View attachmentDivider;

    /** converts response-Time from API to the position in the array */
    public static int responseToPosition(int time) {
        // Strings.xml + delivered values from API have to be equal
        switch (time) {
            // Each case returns the index of that value in the responseTimes array of the response
            // spinner listener, so a stored value round-trips through the spinner; for example 90
            // is responseTimes[3] and gives 3, and 3600 is responseTimes[11] and gives 11.
            case 30:
                return 1;
            case 60:
                return 2;
            case 90:
                return 3;
            case 120:
                return 4;
            case 180:
                return 5;
            case 240:
                return 6;
            case 300:
                return 7;
            case 480:
                return 8;
            case 900:
                return 9;
            case 1800:
                return 10;
            case 3600:
                return 11;
        }
        // Any value not listed, such as 0, -1 or 45, selects position 0, which the spinner
        // listener turns into a response time of 0.
        return 0;
    }

    /**
     * Alarm code sent as alarmcode_id. It defaults to the cluster's first code and is replaced by
     * the edited alarm's code when the adapter finds it; when it is null, onClick sends 0.
     */
    public Cluster.Alarmcode mAlarmcode;
    /** alarm being edited */
    public Alarmitem mAlarmitem;
    /**
     * Set only when the user confirms the publish time or date popup; onClick sends ts_publish
     * only when this is true, so a prefilled publish time is not sent unless the user changed it,
     * not even on edit.
     */
    public boolean timeChanged;
    /**
     * view where attachments are shown
     */
    public RecyclerView attachmentView;
    /**
     * image button next to attachmentView for adding attachments
     */
    public AppCompatImageButton attachmentAdd;
    /**
     * list of all attachments
     */
    public ArrayList attachments;
    /**
     * Local files picked for upload, in pick order. Its size at pick time gives each new
     * attachment's negative id, and a non-empty list makes onClick call the createAlarm or
     * editAlarm variant that takes files.
     */
    public final ArrayList files = new ArrayList<>();
    /**
     * if true this Dialog is used for creating a new Alarm that duplicates the attributes of parent Alarm
     */
    public boolean duplicate = false;
    /**
     * alarmID, if 0 this is a new alarm
     */
    public int mAlarmID;

    /**
     * static constructor for AlarmDetailEdit
     * @param alarmID alarmID, 0 for new alarm
     * @param duplicate whether the alarm is duplicated into a new one
     * @param ucr the cluster the alarm should be applied to / currently selected ucr
     * @return a AlarmDetailEditFragment of the provided parameters
     */
    public static AlarmDetailEditFragment newInstance(int alarmID, boolean duplicate, int ucr)
    {
        Logger.log(LOGTAG, Log.DEBUG, "newInstance: " + alarmID);
        AlarmDetailEditFragment mydf = new AlarmDetailEditFragment();
        // Values go into the argument bundle rather than fields so that a fragment recreated by
        // the system gets them back in onCreate.
        Bundle args = new Bundle();
        args.putInt("alarmID", alarmID);
        args.putInt("ucr", ucr);
        args.putBoolean("duplicate", duplicate);
        mydf.setArguments(args);
        return mydf;
    }

    @Nullable
    @Override
    public final String getLogTag()
    {return LOGTAG;}

    /**
     * Hands the cluster loaded in onCreateView to the geocoding base class; it is null until
     * onCreateView has run.
     */
    @Override
    public final Cluster getCentralCluster()
    {
        return centralCluster;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Borderless full-screen dialog style; onActivityCreated also stretches the window to the
        // parent size and gives it a transparent background.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.full_screen_dialog);
        if (getArguments() != null)
        {
            // alarmID falls back to 0, a new alarm, when absent; the ucr goes into the base-class
            // field mUcr, which onCreateView uses to look up user, cluster and alarms.
            this.mAlarmID = getArguments().getInt("alarmID",0);
            mUcr = getArguments().getInt("ucr");
            this.duplicate = getArguments().getBoolean("duplicate");
        }
        else
        {
            Logger.log(LOGTAG, Log.ERROR, "GetArguments == null");
        }
        // After recreation, restores the attachment list and the pending local files saved by
        // onSaveInstanceState; onCreateView then keeps the restored attachments instead of
        // rebuilding them from the alarm.
        if(savedInstanceState != null)
        {
            attachments = savedInstanceState.getParcelableArrayList("sis_attachments");
            var savedFiles = savedInstanceState.<NewFile>getParcelableArrayList("sis_files");
            if(savedFiles != null)
            {
                files.addAll(savedFiles);
            }
        }
        initPermissionLaunchers();
        // Listens on the parent fragment manager for "Result" bundles and uses only those whose
        // Action is position_method: a picked LatLng goes into lat and lng, and an address into
        // the address field.
        getParentFragmentManager().setFragmentResultListener("Result", this, (requestKey, result) -> {
            if("position_method".equals(result.getString("Action")))
            {
                LatLng latLng = result.getParcelable("p_latlng");
                if(latLng != null)
                {
                    // These are the coordinates onClick sends, and only when both are non-zero.
                    lat = latLng.latitude;
                    lng = latLng.longitude;
                }
                if(result.getString("p_address") != null)
                {
                    // manual is raised before setText so that it is already true when the address
                    // field's text-change listener runs.
                    manual = true;
                    autoCompView.setText(result.getString("p_address"));
                }
            }
        });
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        // When there is no dialog, the context chain is unwrapped until a FragmentActivity is
        // found; that activity is finished and the rest of the method is skipped. If no
        // FragmentActivity is found, the fragment stops showing itself as a dialog.
        if(getDialog() == null)
        {
            Context context = getContext();
            while(context instanceof ContextWrapper && !(context instanceof FragmentActivity))
            {
                context = ((ContextWrapper)context).getBaseContext();
            }
            if(context instanceof FragmentActivity)
            {
                ((FragmentActivity) context).finish();
                return;
            }
            else
            {
                setShowsDialog(false);
            }
        }
        super.onActivityCreated(savedInstanceState);
        Logger.log(LOGTAG, Log.DEBUG, "onActivityCreated");
        // Stretches the dialog window to the full parent size and clears its background so that
        // the layout's own background fills the screen.
        Window win = getDialog().getWindow();
        if (win != null)
        {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Both finish buttons land here. The form becomes one request: an Alarm object plus id arrays
     * such as usingGroups, usingUserClusterRelations, usingVehicles and usingStatus. It is
     * validated on the way and handed to MainActivity.
     */
    @Override
    public final void onClick(View view)
    {
        // Starts as ERROR so that any exception, or a break out of send without a more specific
        // type, ends in the generic error toast; only the last statement of the block sets
        // SUCCCESS.
        Errortype errortype = Errortype.ERROR;
        // Labeled block: a validation failure leaves it with break send, skips the dispatch and
        // falls through to the feedback switch below.
        send:
        {
            try
            {
                JSONObject request = new JSONObject();
                JSONObject alarm = new JSONObject();
                // Without a selected code, 0 is sent as alarmcode_id.
                if(mAlarmcode != null)
                {
                    alarm.put("alarmcode_id", mAlarmcode.id);
                }
                else
                {
                    alarm.put("alarmcode_id", 0);
                }
                alarm.put("title", type.getText().toString());
                alarm.put("foreign_id", foreign.getText().toString());
                alarm.put("text", message.getText().toString());
                alarm.put("address", autoCompView.getText().toString());
                // message_channel is true only when the box is both visible, which the user's
                // alarmFields decide, and checked, so a checked but hidden box sends false.
                alarm.put("message_channel", cMessenger.getVisibility() == View.VISIBLE && cMessenger.isChecked());
                alarm.put("custom_answers", cBcustomAnswer.isChecked());
                if(publishCalendar != null && timeChanged)
                {
                    // Milliseconds are converted to whole seconds; for example 90500 ms becomes
                    // 90.
                    alarm.put("ts_publish", publishCalendar.getTimeInMillis() / 1000L);
                }
                // Coordinates are left out when either one is 0.0, so a point exactly on the
                // equator or the zero meridian is not sent.
                if(lat != 0.0 && lng != 0.0)
                {
                    alarm.put("lat", lat);
                    alarm.put("lng", lng);
                }
                if(responseTime > -1)
                {
                    alarm.put("response_time", responseTime);
                }
                alarm.put("priority", prio.isChecked());
                // Only checked, non-null vehicle boxes are collected; an empty selection leaves
                // usingVehicles out of the request entirely.
                if(vehicleBoxes != null)
                {
                    JSONArray vehicles = new JSONArray();
                    for(IdCheckBox vehicleBox : vehicleBoxes)
                    {
                        if(vehicleBox != null && vehicleBox.isChecked())
                        {
                            vehicles.put(vehicleBox.id);
                        }
                    }
                    if(vehicles.length() > 0)
                    {
                        request.put("usingVehicles", vehicles);
                    }
                }
                // The receiver mode sets notification_type: 3 with usingGroups for groups, 2 for
                // everyone, 4 with usingUserClusterRelations for single users. Group and user
                // modes need at least one checked box and otherwise fail with NOGROUP or NOUSER;
                // no checked mode at all fails with NO_TRANS.
                if(rbGroup.isChecked())
                {
                    JSONArray groups = new JSONArray();
                    for(IdCheckBox groupBox : groupBoxes)
                    {
                        if(groupBox != null && groupBox.isChecked())
                        {
                            groups.put(groupBox.id);
                        }
                    }
                    if(groups.length() <= 0)
                    {
                        rbGroup.requestFocus();
                        errortype = Errortype.NOGROUP;
                        break send;
                    }
                    request.put("usingGroups", groups);
                    alarm.put("notification_type", 3);
                }
                else if(rbAll.isChecked())
                {
                    alarm.put("notification_type", 2);
                }
                else
                {
                    if(!rbUser.isChecked())
                    {
                        errortype = Errortype.NO_TRANS;
                        break send;
                    }
                    JSONArray users = new JSONArray();
                    if(userBoxes == null)
                    {
                        // With no user boxes the problem is reported to Sentry and the block is
                        // left while errortype is still ERROR, so the generic error toast appears.
                        Sentry.captureException(new NullPointerException("userboxes in done"));
                        break send;
                    }
                    for(IdCheckBox userBox : userBoxes)
                    {
                        if(userBox != null && userBox.isChecked())
                        {
                            users.put(userBox.id);
                        }
                    }
                    if(users.length() <= 0)
                    {
                        rbUser.requestFocus();
                        errortype = Errortype.NOUSER;
                        break send;
                    }
                    request.put("usingUserClusterRelations", users);
                    alarm.put("notification_type", 4);
                }
                Logger.log(LOGTAG, Log.DEBUG, "close == 0");
                alarm.put("send_push", cBPush.isChecked());
                // Call, pager and SMS are sent only when the cluster also enables them, so a box
                // hidden because its channel is off cannot send true.
                alarm.put("send_call", cBCall.isChecked() && centralCluster.settings.tts);
                alarm.put("send_mail", cBEmail.isChecked());
                alarm.put("send_pager", cBPager.isChecked() && centralCluster.settings.pager);
                alarm.put("send_sms", cBSMS.isChecked() && centralCluster.settings.sms);
                if(cBacccessFilter.isChecked())
                {
                    alarm.put("notification_filter_access", true);
                }
                // Status ids come from the checkboxes for paying clusters and from the radio
                // buttons otherwise, matching how the status filter listener built them; the
                // filter flag and usingStatus are sent even when no status is checked.
                if(cBstatusFilter.isChecked())
                {
                    JSONArray statuses = new JSONArray();
                    if(centralCluster.isPayingCustomer())
                    {
                        for(IdCheckBox statusBox : statusBoxes)
                        {
                            if(statusBox != null && statusBox.isChecked())
                            {
                                statuses.put(statusBox.id);
                            }
                        }
                    }
                    else
                    {
                        for(IdRadioButton statusButton : statusButtons)
                        {
                            if(statusButton != null && statusButton.isChecked())
                            {
                                statuses.put(statusButton.id);
                            }
                        }
                    }
                    alarm.put("notification_filter_status", true);
                    request.put("usingStatus", statuses);
                }
                if(cBvehicleFilter.isChecked())
                {
                    alarm.put("notification_filter_vehicle", true);
                }
                alarm.put("private_mode", cBprivate.isChecked());
                // An existing alarm opened without duplicate is edited under its id. A new alarm
                // or a duplicate is created without an id and carries the values now in the form,
                // which for a duplicate were prefilled from the source alarm.
                if(mAlarmID > 0 && !duplicate)
                {
                    alarm.put("id", mAlarmID);
                    request.put("Alarm", alarm);
                    Activity activity = getActivity();
                    if(activity instanceof MainActivity)
                    {
                        MainActivity mainActivity = (MainActivity) activity;
                        String json = request.toString();
                        Logger.log(LOGTAG, Log.DEBUG, "edit alarm: " + json);
                        if(!files.isEmpty())
                        {
                            // The MainActivity call runs on its own thread rather than the UI
                            // thread; the request string is finished before that thread starts.
                            new Thread(() -> mainActivity.editAlarm(json, files)).start();
                        }
                        else
                        {
                            new Thread(() -> mainActivity.editAlarm(json)).start();
                        }
                    }
                    else
                    {
                        Sentry.captureException(new ClassCastException(activity.getLocalClassName()));
                    }
                }
                else
                {
                    request.put("Alarm", alarm);
                    Activity activity = getActivity();
                    String json = request.toString();
                    Logger.log(LOGTAG, Log.DEBUG, "new alarm: " + json);
                    if(activity instanceof MainActivity)
                    {
                        MainActivity mainActivity = (MainActivity) activity;
                        if(!files.isEmpty())
                        {
                            new Thread(() -> mainActivity.createAlarm(json, files)).start();
                        }
                        else
                        {
                            new Thread(() -> mainActivity.createAlarm(json)).start();
                        }
                    }
                    else
                    {
                        Sentry.captureException(new ClassCastException(activity.getLocalClassName()));
                    }
                }
                // The dialog closes as soon as the background call has been started; the outcome
                // of that call is not awaited here.
                errortype = Errortype.SUCCCESS;
            }
            catch(Exception e)
            {
                Logger.log(LOGTAG, Log.ERROR, "done failed " + e);
                Sentry.captureException(e);
            }
        }
        // Turns the outcome into feedback: success closes the dialog, and every other type shows
        // its toast and leaves the form open for correction.
        switch(errortype)
        {
            case NOGROUP:
                Toast.makeText(getActivity(), R.string.adf_error_group, Toast.LENGTH_LONG).show();
                break;
            case ERROR:
                Toast.makeText(getActivity(), R.string.adf_error, Toast.LENGTH_LONG).show();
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
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        Logger.log(LOGTAG, Log.DEBUG, "onCreateView");
        Context context = getContext();
        // User, cluster and alarm data for the chosen ucr come from the shared Bestandsdaten
        // instance; most of the form below depends on centralUser and centralCluster being set.
        bestandsdaten = Bestandsdaten.getInstance(context);
        centralUser = bestandsdaten.getCentralUser(mUcr);
        centralCluster = bestandsdaten.getCentralCluster(mUcr);
        rootView = inflater.inflate(R.layout.fragment_edit_alarm, container, false);
        // Tapping the message label hides the soft keyboard.
        rootView.findViewById(R.id.messageTV).setOnClickListener(v -> {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        });
        // setupViews must run before the attachment permission check below, because it assigns
        // attachmentRow, attachmentView, attachmentDivider, attachmentAdd and publishRow.
        setupViews();
        scrollView = rootView.findViewById(R.id.contentScroll);
        TextView header = rootView.findViewById(R.id.header);
        LinearLayout vehicleView;
        vehicleView = rootView.findViewById(R.id.vehicleView);


        //top row
        Button topfinished = rootView.findViewById(R.id.topfinished);
        Button bottomfinished = rootView.findViewById(R.id.bottomfinished);
        // Both finish buttons share onClick, so the top and bottom buttons submit the same way.
        topfinished.setOnClickListener(this);
        bottomfinished.setOnClickListener(this);
        prio = rootView.findViewById(R.id.prio);
        prioRow = rootView.findViewById(R.id.prio_row);

        //textfields
        type = rootView.findViewById(R.id.type);
        foreign = rootView.findViewById(R.id.foreign);
        message = rootView.findViewById(R.id.message);
        AppCompatImageButton backIB = rootView.findViewById(R.id.backIB);
        backIB.setOnClickListener(v -> dismiss());

        receiver = rootView.findViewById(R.id.tvReceiver);
        filter = rootView.findViewById(R.id.tvFilter);
        rbAll = rootView.findViewById(R.id.rbAll);
        cBPush = rootView.findViewById(R.id.cpush);
        cBPager = rootView.findViewById(R.id.cpager);
        // The pager, SMS and call boxes are shown only when the cluster setting allows that
        // channel; onClick checks the same settings again when sending.
        cBPager.setVisibility(centralCluster.settings.pager?View.VISIBLE:View.GONE);
        cBSMS = rootView.findViewById(R.id.cSMS);
        cBSMS.setVisibility(centralCluster.settings.sms?View.VISIBLE:View.GONE);
        cBCall = rootView.findViewById(R.id.ccall);
        cBCall.setVisibility(centralCluster.settings.tts?View.VISIBLE:View.GONE);
        cMessenger = rootView.findViewById(R.id.cmessenger);
        // The messenger option is visible only when the user's alarmFields.messageChannel equals
        // 2.
        cMessenger.setVisibility(centralUser.access.alarmFields.messageChannel==2?View.VISIBLE:View.GONE);
        cBcustomAnswer = rootView.findViewById(R.id.customanswers);
        cBEmail = rootView.findViewById(R.id.cemail);

        Spinner responder = rootView.findViewById(R.id.responseSpinner);

        // Spinner entries come from R.array.response; their order has to match responseTimes below
        // and responseToPosition.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.response, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.dropwdownspinner);
        responder.setAdapter(adapter);
        responder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            /** response times in the order of the spinner positions, see responseToPosition */
            private final int[] responseTimes = {
                    0, 30, 60, 90, 120, 180, 240, 300, 480, 900, 1800, 3600
            };

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Turns the position back into a value; for example position 8 gives 480, and
                // position 0 gives 0, which onClick still sends because it is above -1.
                responseTime = responseTimes[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
        cBvehicleFilter = rootView.findViewById(R.id.cBvehicleFilter);
        cBstatusFilter = rootView.findViewById(R.id.cBstatusFilter);
        statusView = rootView.findViewById(R.id.statusView);

        cBprivate = rootView.findViewById(R.id.cBprivate);
        cBacccessFilter = rootView.findViewById(R.id.cBaccessFilter);
        if(bestandsdaten==null){
            Sentry.captureException(new NullPointerException("Bestandsdaten"));
            dismiss();
            return this.rootView;
        }
        // With the attach permission, the attachment row is shown, a key lookup starts unless keys
        // for the edited alarm's cluster are already loaded, and the add button opens the upload
        // dialog. Without it, all attachment views are hidden.
        if(centralUser.access.alarmActions.attach)
        {
            attachmentRow.setVisibility(View.VISIBLE);
            attachmentView.setVisibility(View.VISIBLE);
            attachmentDivider.setVisibility(View.VISIBLE);
            // mAlarmitem is assigned only further down in this method, so on a first pass this
            // condition starts a lookup.
            if(encKeys == null || mAlarmitem == null || encKeys.clusterID != mAlarmitem.clusterID)
            {
                keyThread = new KeyLookupThread(this);
                keyThread.start();
            }
            else
            {
                Logger.log(LOGTAG, Log.DEBUG, "encKeys already there");
            }
            attachmentAdd.setOnClickListener(v -> openAttachmentUploadDialogUnified());
        }
        else
        {
            attachmentRow.setVisibility(View.GONE);
            attachmentView.setVisibility(View.GONE);
            attachmentDivider.setVisibility(View.GONE);
        }
        receiverView = rootView.findViewById(R.id.receiverView);
        // The everyone option is usable only with editAll; its listener just shows the everyone
        // label in the receiver text.
        if(centralUser.access.alarmActions.editAll)
        {
            rbAll.setEnabled(true);
            rbAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
                receiver.setText(R.string.alarmEdit_everyone);
            });
        }
        else
        {
            rbAll.setEnabled(false);
        }
        rbGroup = rootView.findViewById(R.id.rbGroup);

        // Paying clusters limit the title to 50 characters; other clusters get no publish time
        // row, so they cannot change the publish time.
        if(centralCluster.isPayingCustomer())
        {
            type.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        }
        else
        {
            publishRow.setVisibility(View.GONE);
        }
        // Group selection needs editable groups or editAll. Its listener first hands the change to
        // ReceiverToggleListener, and then, for clusters where isWindows() is true, relabels the
        // group boxes.
        if(centralUser.access.alarmActions.editGroups.length > 0 || centralUser.access.alarmActions.editAll)
        {
            rbGroup.setEnabled(true);
            rbGroup.setOnCheckedChangeListener((buttonView, isChecked) -> {
                new ReceiverToggleListener(this, context, 0).onCheckedChanged(buttonView, isChecked);
                String dateTime;
                if(isChecked)
                {
                    if(centralCluster.isWindows())
                    {
                        // Each known group box gets the text "name: label", and checked ones are
                        // drawn black on white. Unknown group ids are reported and skipped, and
                        // when datesetting is not PUBLISH the loop stops at the first box that
                        // reaches that check.
                        for(IdCheckBox group : groupBoxes)
                        {
                            if(group == null)
                            {
                                continue;
                            }
                            Cluster.Group gr = bestandsdaten.getGroupbyID(group.id);
                            if(gr == null)
                            {
                                Sentry.captureException(new ClassCastException("GRoup not existent?!?"));
                                continue;
                            }
                            if(datesetting == Datesetting.PUBLISH)
                            {
                                dateTime = gr.getNowLabel(centralCluster.isWindows(), getContext());
                            }
                            else
                            {
                                //not showing
                                break;
                            }
                            if(group.isChecked())
                            {
                                group.setTextColor(Color.BLACK);
                                group.setBackgroundColor(Color.WHITE);
                            }
                            group.setText(gr.name+": "+dateTime);
                        }
                    }
                }
            });
        }
        else
        {
            rbGroup.setEnabled(false);
        }
        receiverView = rootView.findViewById(R.id.receiverView);
        rbUser = rootView.findViewById(R.id.rbUser);
        // Single-user selection is offered only to paying clusters, and only to users with editAll
        // or with editable groups or ucrs. The two listeners differ in the value passed to
        // ReceiverToggleListener and in how many user boxes they relabel.
        if(centralCluster.isPayingCustomer())
        {
            if(centralUser.access.alarmActions.editAll)
            {
                rbUser.setEnabled(true);
                rbUser.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    new ReceiverToggleListener(this, context, 2).onCheckedChanged(buttonView, isChecked);
                    String dateTime;
                    if(isChecked)
                    {
                        if(centralCluster.isWindows())
                        {
                            // Relabels the first checked user as "name with status: " and stops
                            // there; later checked boxes keep their text.
                            for(IdCheckBox user : userBoxes)
                            {
                                User u = bestandsdaten.getUserbyUCR(user.id);
                                if(u == null)
                                {
                                    Sentry.captureException(new NullPointerException("alarm: user is null, how?"));
                                    continue;
                                }
                                if(datesetting == Datesetting.PUBLISH)
                                {
                                    dateTime = "";
                                }
                                else
                                {
                                    break;
                                }

                                if(user.isChecked())
                                {
                                    user.setTextColor(Color.BLACK);
                                    user.setBackgroundColor(Color.WHITE);
                                    user.setText(u.combinedNameWithStatus() + ": "+dateTime);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            Sentry.captureException(new IllegalStateException("Windows alarm not supported"));
                        }
                    }
                });
            }
            else if(centralUser.access.alarmActions.editGroups.length > 0 || centralUser.access.alarmActions.editUcrs.length > 0)
            {
                rbUser.setEnabled(true);
                rbUser.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    new ReceiverToggleListener(this, context, 3).onCheckedChanged(buttonView, isChecked);
                    String dateTime;
                    if(isChecked)
                    {
                        if(centralCluster.isWindows())
                        {
                            // Unlike the editAll variant, every checked user box is relabeled, not
                            // only the first.
                            for(IdCheckBox user : userBoxes)
                            {
                                User u = bestandsdaten.getUserbyUCR(user.id);
                                if(u == null)
                                {
                                    Sentry.captureException(new NullPointerException("alarm: user is null, how?"));
                                    continue;
                                }
                                if(datesetting == Datesetting.PUBLISH)
                                {
                                    dateTime = "";
                                }
                                else
                                {
                                    break;
                                }
                                if(user.isChecked())
                                {
                                    user.setTextColor(Color.BLACK);
                                    user.setBackgroundColor(Color.WHITE);
                                    user.setText(u.combinedNameWithStatus() +": "+dateTime);
                                }
                            }
                        }
                        else
                        {
                            Sentry.captureException(new IllegalStateException("Windows alarm not supported"));
                        }
                    }
                });
            }
            else
            {
                rbUser.setEnabled(false);
            }
        }
        else
        {
            rbUser.setEnabled(false);
        }

        alarmcode = rootView.findViewById(R.id.spinnerAlarmcode);

        // Stored alarms for this ucr; they are needed only when editing, where a null result
        // dismisses the dialog.
        final Alarmobject mAlarmobject = bestandsdaten.getCentralAlarmobject(mUcr);

        publishClock = rootView.findViewById(R.id.longclickpublish_clock);
        // Opens a time picker preset from publishCalendar. Confirming copies hour and minute into
        // the calendar, updates the button and sets timeChanged. Cancelling creates a calendar
        // only when none exists and leaves timeChanged alone, so the publish time is not sent.
        publishClock.setOnClickListener(v -> {
            AlarmRetainer alarmretainer = new AlarmRetainer();
            alarmretainer.beginSetup(scrollView, getDialog(), R.layout.timepicker_view, LOGTAG);
            TimePicker timePicker = alarmretainer.getDatePicker().findViewById(R.id.timePicker);
            timePicker.setIs24HourView(true);
            timePicker.setHour(publishCalendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(publishCalendar.get(Calendar.MINUTE));
            alarmretainer.presetup();
            alarmretainer.setPopupListener(popup -> {
                if(publishCalendar == null)
                {
                    publishCalendar = new GregorianCalendar();
                }
                publishCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                publishCalendar.set(Calendar.MINUTE, timePicker.getMinute());
                setTime(publishCalendar, publishClock);
                popup.dismiss();
                timeChanged = true;
            });
            alarmretainer.setCanceListener(popup -> {
                if(publishCalendar == null)
                {
                    publishCalendar = new GregorianCalendar();
                    setTime(publishCalendar, publishClock);
                }
                popup.dismiss();
            });
        });
        publishDate = rootView.findViewById(R.id.longclick_publish);
        // Opens a date picker preset to the publish day. Confirming copies year, month and day
        // into publishCalendar, shows the day on the button and sets timeChanged; cancelling only
        // closes the popup.
        publishDate.setOnClickListener(v -> {
            AlarmRetainer alarmretainer = new AlarmRetainer();
            alarmretainer.beginSetup(scrollView, getDialog(), R.layout.datepicker_view, LOGTAG);
            DatePicker datePicker = alarmretainer.getDatePicker().findViewById(R.id.datePicker);
            Calendar tempCal = Calendar.getInstance(Bestandsdaten.tzUtc);
            datePicker.init(publishCalendar.get(Calendar.YEAR),
                    publishCalendar.get(Calendar.MONTH),
                    publishCalendar.get(Calendar.DAY_OF_MONTH),
                    (view, year, month, dayOfMonth) -> {
                        tempCal.set(Calendar.YEAR, year);
                        tempCal.set(Calendar.MONTH, month);
                        tempCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        datePicker.setMinDate(tempCal.getTimeInMillis());
                    });
            // The earliest selectable day is the current moment in UTC, so past days cannot be
            // picked.
            datePicker.setMinDate(Calendar.getInstance(Bestandsdaten.tzUtc).getTimeInMillis());
            alarmretainer.setPopupListener(popup -> {

                publishCalendar.set(Calendar.YEAR, datePicker.getYear());
                publishCalendar.set(Calendar.MONTH, datePicker.getMonth());
                publishCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                publishDate.setText(Bestandsdaten.diveraDayFormat.format(publishCalendar.getTime()));
                popup.dismiss();
                timeChanged = true;
            });
            alarmretainer.setCanceListener(PopupWindow::dismiss);
            alarmretainer.presetup();
        });

        // Everything below needs the cluster; without one an error toast is shown and the dialog
        // is dismissed.
        if(centralCluster != null)
        {
            // autocompleteTextView containing the address for this alarm
            setCountry(centralCluster.country);
            // The suggestion adapter, item click listener and inherited text watcher are attached
            // to the address field here; setCountry, just above, stores the cluster's country in a
            // static field of the geocoding base class.
            autoCompView = rootView.findViewById(R.id.address);
            autoCompView.setAdapter(new GooglePlacesAutocompleteAdapter(getContext(), R.layout.address_list_item));
            autoCompView.setOnItemClickListener(this);
            autoCompView.addTextChangedListener(textWatcher);
            // One box per vehicle in cluster order, so index i of vehicleBoxes matches
            // vehicles[i]. When the cluster has no vehicles, the vehicle list, its text and its
            // bar are hidden.
            vehicleBoxes = new IdCheckBox[centralCluster.vehicles.length];
            if(centralCluster.vehicles.length > 0)
            {
                vehicleView.setVisibility(View.VISIBLE);
                for(int i = 0; i < centralCluster.vehicles.length; i++)
                {
                    Cluster.Vehicle vehicle = centralCluster.vehicles[i];
                    if(vehicle != null)
                    {
                        vehicleBoxes[i] = new IdCheckBox(context, vehicle.id);
                        vehicleBoxes[i].setText(vehicle.combinedNameWithStatus());
                        vehicleView.addView(vehicleBoxes[i]);
                    }
                    else
                    {
                        Logger.log(LOGTAG, Log.ERROR, "vehicle null for VB");
                    }
                }
            }
            else
            {
                vehicleView.setVisibility(View.GONE);
                rootView.findViewById(R.id.vehicleText).setVisibility(View.GONE);
                rootView.findViewById(R.id.vehicleBar).setVisibility(View.GONE);
            }

            // With more than one code, the spinner row is shown and the first code is preselected.
            // With exactly one, the row stays hidden, that code is used, and the missing extra
            // entry is logged as an error.
            if(centralCluster.alarmcodes != null && centralCluster.alarmcodes.length > 1)
            {
                rootView.findViewById(R.id.alarmcodeRow).setVisibility(View.VISIBLE);
                alarmcodeAdapter = new AlarmcodeAdapter(context, R.layout.spinner_alarmcode, centralCluster.alarmcodes);
                alarmcodeAdapter.setDropDownViewResource(R.layout.dropwdownspinner);
                alarmcode.setAdapter(alarmcodeAdapter);
                mAlarmcode = centralCluster.alarmcodes[0];
            }
            else
            {
                rootView.findViewById(R.id.alarmcodeRow).setVisibility(View.GONE);
                if (centralCluster.alarmcodes != null && centralCluster.alarmcodes.length == 1) {
                    mAlarmcode = centralCluster.alarmcodes[0];
                    Logger.log(LOGTAG, Log.ERROR, "alarmcode does not have dummy data!");
                }
            }
            // Checking the status filter builds the choices: one IdCheckBox per status for paying
            // clusters, otherwise IdRadioButtons in a single RadioGroup, with a null slot for each
            // null status. Unchecking removes the views from statusView, while the arrays keep the
            // old objects until the next check rebuilds them.
            cBstatusFilter.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(isChecked)
                {
                    int statusSize = centralCluster.statuses.size();
                    if(centralCluster.isPayingCustomer())
                    {
                        statusBoxes = new IdCheckBox[statusSize];
                        for(int i = 0; i < statusSize; i++)
                        {
                            com.norvivan.androidapp.models.Status status = centralCluster.statuses.get(i);
                            if(status != null)
                            {
                                statusBoxes[i] = new IdCheckBox(context, status.id);
                                statusBoxes[i].setText(status.name);
                                statusView.addView(statusBoxes[i]);
                            }
                            else
                            {
                                Logger.log(LOGTAG, Log.ERROR, i + " status null in rbStatus");
                            }
                        }
                    }
                    else
                    {
                        statusButtons = new IdRadioButton[statusSize];
                        RadioGroup v = new RadioGroup(context);
                        for(int i = 0; i < statusSize; i++)
                        {
                            com.norvivan.androidapp.models.Status status = centralCluster.statuses.get(i);
                            if(status != null)
                            {
                                statusButtons[i] = new IdRadioButton(context, status.id);
                                statusButtons[i].setText(status.name);
                                v.addView(statusButtons[i]);
                            }
                            else
                            {
                                Logger.log(LOGTAG, Log.ERROR, i + " status null in rbStatus");
                            }
                        }
                        statusView.addView(v);
                    }
                }
                else
                {
                    try
                    {
                        statusView.removeAllViews();
                    }
                    catch(Exception exc)
                    {
                        Sentry.captureException(exc);
                    }
                }
            });
            // Any exception while filling the form is logged and sent to Sentry; the partly filled
            // form stays open.
            try
            {
                // A positive id prefills the form from the stored alarm, both for editing and for
                // duplicating; otherwise the cluster's defaults are used.
                if(mAlarmID > 0)
                {
                    if(mAlarmobject != null)
                    {
                        //editing
                        mAlarmitem = mAlarmobject.getAlarm(this.mAlarmID);
                        // An id that is missing from the stored alarms shows an error toast and
                        // dismisses the dialog.
                        if(mAlarmitem == null)
                        {
                            Toast.makeText(getContext(), R.string.adf_errortoast_item, Toast.LENGTH_LONG).show();
                            Logger.log(LOGTAG, Log.ERROR, "mAlarmitem not found: " + mAlarmID);
                            dismiss();
                        }
                        else
                        {
                            // The header first shows the title and is replaced further down by the
                            // publish date followed by the title.
                            header.setText(mAlarmitem.title);
                            type.setText(mAlarmitem.title);
                            message.setText(mAlarmitem.displayText);


                            if(vehicleBoxes != null)
                            {
                                // Checks each vehicle box whose id is in the alarm's vehicle list.
                                // The two nestings only swap which list the outer loop walks and
                                // give the same result; for example boxes 5, 7 and 9 with alarm
                                // vehicles [7] check only box 7.
                                if(mAlarmitem.vehicles.length > 0)
                                {
                                    if(mAlarmitem.vehicles.length < vehicleBoxes.length)
                                    {
                                        for(IdCheckBox vehicleBox : vehicleBoxes)
                                        {
                                            for(int vehicle : mAlarmitem.vehicles)
                                            {
                                                if(vehicleBox != null && vehicleBox.id == vehicle)
                                                {
                                                    vehicleBox.setChecked(true);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        for(int vehicle : mAlarmitem.vehicles)
                                        {
                                            for(IdCheckBox vehicleBox : vehicleBoxes)
                                            {
                                                if(vehicleBox != null && vehicleBox.id == vehicle)
                                                {
                                                    vehicleBox.setChecked(true);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    Logger.log(LOGTAG, Log.DEBUG, "mAlarmitem.vehicles.length <=0");
                                }
                            }
                            else
                            {
                                Logger.log(LOGTAG, Log.ERROR, "vehicleboxes null ");
                            }
                            header.setText(Bestandsdaten.diveraDateFormat.format(mAlarmitem.getPublishDate()) + " " + mAlarmitem.title);
                            // A non-empty stored address goes into the address field, with manual
                            // raised first.
                            if(!mAlarmitem.address.isEmpty())
                            {
                                manual = true;
                                autoCompView.setText(mAlarmitem.address);
                            }

                            Logger.log(LOGTAG, Log.DEBUG, "nType: " + mAlarmitem.notificationType);
                            //this is our receiver
                            if(mAlarmitem.notificationType == 3)
                            { //GROUP aka 3
                                // Checking the radio button runs its change listener, which
                                // receives this fragment, before the group boxes are read below.
                                rbGroup.setChecked(true);

                                if(groupBoxes != null)
                                {
                                    if(mAlarmitem.groups != null)
                                    {
                                        // Same id matching as for vehicles: every non-null group
                                        // box whose id appears in the alarm's groups is checked.
                                        if(mAlarmitem.groups.length < groupBoxes.length)
                                        {
                                            for(IdCheckBox groupBox : groupBoxes)
                                            {
                                                if(groupBox == null)
                                                {
                                                    continue;
                                                }
                                                for(int group : mAlarmitem.groups)
                                                {
                                                    if(groupBox.id == group)
                                                    {
                                                        groupBox.setChecked(true);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            for(int group : mAlarmitem.groups)
                                            {
                                                for(IdCheckBox groupBox : groupBoxes)
                                                {
                                                    if(groupBox == null)
                                                    {
                                                        continue;
                                                    }
                                                    if(groupBox.id == group)
                                                    {
                                                        groupBox.setChecked(true);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        Logger.log(LOGTAG, Log.ERROR, "groups == null");
                                    }
                                }
                                else
                                {
                                    Logger.log(LOGTAG, Log.ERROR, "groupboxes == null");
                                    Sentry.captureException(new NullPointerException("groupboxes null!"));
                                }
                            }
                            //Users
                            else if(mAlarmitem.notificationType == 4)
                            {
                                //USER aka 4
                                rbUser.setChecked(true);
                                // User boxes are matched against the alarm's user-cluster-relation
                                // ids in the same way; if either is null, only a Sentry report is
                                // made and no user is checked.
                                if(userBoxes != null && mAlarmitem.userClusterRelation != null)
                                {
                                    if(mAlarmitem.userClusterRelation.length < userBoxes.length)
                                    {
                                        for(IdCheckBox userBox : userBoxes)
                                        {
                                            for(int user : mAlarmitem.userClusterRelation)
                                            {
                                                if(userBox != null && userBox.id == user)
                                                {
                                                    userBox.setChecked(true);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        for(int user : mAlarmitem.userClusterRelation)
                                        {
                                            for(IdCheckBox userBox : userBoxes)
                                            {
                                                if(userBox != null && userBox.id == user)
                                                {
                                                    userBox.setChecked(true);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    Sentry.captureException(new NullPointerException("userboxes or ucr null!"));
                                }
                            }
                            else
                            {
                                // Any other notification type selects everyone, but only when that
                                // option is enabled for this user.
                                if(rbAll.isEnabled())
                                {
                                    rbAll.setChecked(true);
                                }
                            }
                            // Channel boxes are restored from the alarm only when it is hidden;
                            // otherwise they keep the layout's initial state.
                            if(mAlarmitem.hidden)
                            {
                                cBPush.setChecked(mAlarmitem.send_push);
                                cBSMS.setChecked(mAlarmitem.send_sms);
                                cBCall.setChecked(mAlarmitem.send_call);
                                cBEmail.setChecked(mAlarmitem.send_mail);
                                cBPager.setChecked(mAlarmitem.send_pager);
                            }
                            // Stores the alarm's response time and selects its spinner position;
                            // for example 1800 gives position 10, and a value not in the list
                            // selects position 0.
                            responder.setSelection(responseToPosition(responseTime = mAlarmitem.responseTime));
                            if(alarmcodeAdapter != null)
                            {
                                // A position above -1 means the alarm's code is in the adapter;
                                // the spinner, its tag and mAlarmcode are then set to it,
                                // otherwise the first code stays selected.
                                int position = alarmcodeAdapter.getPosition(mAlarmitem.alarmcodeID);
                                if(position > -1)
                                {
                                    alarmcode.setTag(position);
                                    alarmcode.setSelection(position);
                                    mAlarmcode = alarmcodeAdapter.getItem(position);
                                }
                            }
                            foreign.setText(mAlarmitem.foreignID);

                            // Both the selected and the checked state of the toggle follow the
                            // alarm's priority.
                            prio.setSelected(mAlarmitem.priority);
                            prio.setChecked(mAlarmitem.priority);

                            if(centralUser != null)
                            {
                                // The priority row is shown only when alarmFields.priority is 1 or
                                // 2; new alarms follow the same rule.
                                if(centralUser.access.alarmFields.priority == 2 || centralUser.access.alarmFields.priority == 1)
                                {
                                    prioRow.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    prioRow.setVisibility(View.GONE);
                                }
                            }
                            else
                            {
                                prioRow.setVisibility(View.GONE);
                            }

                            cBprivate.setChecked(mAlarmitem.privateMode);
                            cBvehicleFilter.setChecked(mAlarmitem.notificationFilterVehicle);
                            // Setting this box to true fires its change listener, which builds
                            // statusBoxes or statusButtons under statusView before they are
                            // matched against the alarm's statusFilter ids below.
                            cBstatusFilter.setChecked(mAlarmitem.notificationFilterStatus);
                            if(mAlarmitem.notificationFilterStatus)
                            {
                                if(centralCluster.isPayingCustomer())
                                {
                                    if(statusBoxes != null)
                                    {
                                        if(mAlarmitem.statusFilter != null)
                                        {
                                            for(IdCheckBox status : statusBoxes)
                                            {
                                                if(status == null)
                                                {
                                                    continue;
                                                }
                                                for(int id : mAlarmitem.statusFilter)
                                                {
                                                    if(status.id == id)
                                                    {
                                                        status.setChecked(true);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            Logger.log(LOGTAG, Log.ERROR, "statusIDS == null");
                                        }
                                    }
                                    else
                                    {
                                        Logger.log(LOGTAG, Log.ERROR, "statusboxes == null");
                                        Sentry.captureException(new NullPointerException("statusboxes null!"));
                                    }
                                }
                                else
                                {
                                    if(statusButtons != null)
                                    {
                                        if(mAlarmitem.statusFilter != null)
                                        {
                                            for(IdRadioButton status : statusButtons)
                                            {
                                                if(status == null)
                                                {
                                                    continue;
                                                }
                                                for(int id : mAlarmitem.statusFilter)
                                                {
                                                    if(status.id == id)
                                                    {
                                                        status.setChecked(true);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            Logger.log(LOGTAG, Log.ERROR, "statusIDS == null");
                                        }
                                    }
                                    else
                                    {
                                        Logger.log(LOGTAG, Log.ERROR, "statusboxes == null");
                                        Sentry.captureException(new NullPointerException("statusboxes null!"));
                                    }
                                }
                            }
                            else
                            {
                                Logger.log(LOGTAG, Log.DEBUG, "notificationFilterStatus false");
                            }
                            cBacccessFilter.setChecked(mAlarmitem.notificationFilterAccess);
                            cMessenger.setChecked(mAlarmitem.messageChannel);
                            // Attachments restored from a saved state take precedence; only when
                            // none were restored is the list copied from the alarm, or left empty.
                            if(attachments == null)
                            {
                                if(mAlarmitem.attachments != null)
                                {
                                    attachments = new ArrayList(Arrays.asList(mAlarmitem.attachments));
                                }
                                else
                                {
                                    attachments = new ArrayList();
                                }
                            }
                            // attachmentSetup binds the list and may start a key lookup; for a
                            // non-empty list a new AttachmentAdapter is then set, but only while
                            // the fragment is added.
                            attachmentSetup();
                            if(attachments != null && !attachments.isEmpty())
                            {
                                if(attachmentView != null)
                                {
                                    if(isAdded())
                                    {
                                        attachmentView.setAdapter(new AttachmentAdapter(context, attachments, this));
                                        var adapter1 = attachmentView.getAdapter();
                                        if(adapter1 != null)
                                        {
                                            adapter1.notifyDataSetChanged();
                                        }
                                        else
                                        {
                                            Sentry.captureException(new NullPointerException());
                                        }
                                    }
                                    else
                                    {
                                        Logger.log(LOGTAG, Log.ERROR, "not added!");
                                    }
                                }
                                else
                                {
                                    try
                                    {
                                        attachmentView.removeAllViews();
                                    }
                                    catch(Exception e)
                                    {
                                        Sentry.captureException(e);
                                    }
                                    attachmentView.setVisibility(View.GONE);
                                }
                            }
                            cBcustomAnswer.setChecked(mAlarmitem.customAnswers);

                            // time the alarm is published
                            publishCalendar = new GregorianCalendar();
                            if(mAlarmitem.publishDate != null)
                            {
                                publishCalendar.setTime(mAlarmitem.publishDate);
                                setTime(publishCalendar, publishClock);
                            }
                            else
                            {
                                publishCalendar = new GregorianCalendar();
                                setTime(publishCalendar, publishClock);
                            }
                            if(publishDate != null && publishCalendar != null)
                            {
                                publishDate.setText(Bestandsdaten.diveraDayFormat.format(publishCalendar.getTime()));
                            }
                        }
                    }
                    else
                    {
                        Logger.log(LOGTAG, Log.ERROR, "mAlarmobject null");
                        dismiss();
                    }
                }
                else
                {
                    Logger.log(LOGTAG, Log.DEBUG, "alarmid=0, new alarm");
                    //new alarm
                    cBPush.setChecked(centralCluster.settings.alarmprimaryPush);
                    cBPager.setChecked(centralCluster.settings.alarmprimaryPager);
                    cBSMS.setChecked(centralCluster.settings.alarmprimarySMS);
                    cBCall.setChecked(centralCluster.settings.alarmprimaryCall);
                    cBEmail.setChecked(centralCluster.settings.alarmprimaryMail);
                    cMessenger.setChecked(centralCluster.settings.alarmMessageChannel);
                    if(attachments == null)
                    {
                        attachments = new ArrayList();
                    }
                    attachmentSetup();
                    cBcustomAnswer.setChecked(centralCluster.settings.alarmCustomAnswer);
                    cBprivate.setChecked(centralCluster.settings.alarmPrivateMode);
                    publishCalendar = new GregorianCalendar();
                    setTime(publishCalendar, publishClock);
                    if(publishDate != null && publishCalendar != null)
                    {
                        publishDate.setText(Bestandsdaten.diveraDayFormat.format(publishCalendar.getTime()));
                    }

                    // The first code is preselected both in the spinner and in mAlarmcode.
                    alarmcode.setTag(0);
                    alarmcode.setSelection(0);
                    mAlarmcode = centralCluster.alarmcodes[0];
                    cBvehicleFilter.setChecked(centralCluster.settings.alarmNotifcationFilterVehicle);
                    // A true default fires the status filter listener, which builds the status
                    // choices. The null checks below rebuild them only if that did not happen, and
                    // the cluster's default status ids are then checked.
                    cBstatusFilter.setChecked(centralCluster.settings.alarmNotificationFilterStatus);
                    if(centralUser != null)
                    {
                        if(centralUser.access.alarmFields.priority == 2 || centralUser.access.alarmFields.priority == 1)
                        {
                            prioRow.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            prioRow.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        prioRow.setVisibility(View.GONE);
                    }
                    if(centralCluster.settings.alarmNotificationFilterStatus)
                    {
                        if(centralCluster.isPayingCustomer())
                        {
                            if(centralCluster.settings.alarmNotificationFilterStatusIDs != null)
                            {
                                // Rebuilds the boxes only when the listener has not; the view is
                                // cleared first so that no earlier boxes remain.
                                if(statusBoxes == null)
                                {
                                    Log.i(LOGTAG, "statusBoxes null in >1 settings.Alarmnotif, removing views ");
                                    statusView.removeAllViews();
                                    statusBoxes = new IdCheckBox[centralCluster.statuses.size()];
                                    for(
                                            int i = 0;
                                            i < centralCluster.statuses.size(); i++)
                                    {
                                        com.norvivan.androidapp.models.Status status = centralCluster.statuses.get(i);
                                        if(status == null)
                                        {
                                            Logger.log(LOGTAG, Log.ERROR, i + " status null in rbStatus");
                                            continue;
                                        }
                                        statusBoxes[i] = new IdCheckBox(context, status.id);
                                        statusBoxes[i].setText(status.name);
                                        statusView.addView(statusBoxes[i]);
                                    }
                                }
                                for(IdCheckBox status : statusBoxes)
                                {
                                    if(status == null)
                                    {
                                        continue;
                                    }
                                    for(int id : centralCluster.settings.alarmNotificationFilterStatusIDs)
                                    {
                                        if(status.id == id)
                                        {
                                            status.setChecked(true);
                                            break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Logger.log(LOGTAG, Log.ERROR, "statusIDS == null");
                            }
                        }
                        else
                        {
                            if(centralCluster.settings.alarmNotificationFilterStatusIDs != null)
                            {
                                if(statusButtons == null)
                                {
                                    Log.i(LOGTAG, "statusBoxes null in settings.Alarmnotif, removing views ");
                                    statusView.removeAllViews();
                                    statusButtons = new IdRadioButton[centralCluster.statuses.size()];
                                    RadioGroup v = new RadioGroup(context);
                                    for(
                                            int i = 0;
                                            i < centralCluster.statuses.size(); i++)
                                    {
                                        com.norvivan.androidapp.models.Status status = centralCluster.statuses.get(i);
                                        if(status == null)
                                        {
                                            Logger.log(LOGTAG, Log.ERROR, i + " status null in rbStatus");
                                            continue;
                                        }
                                        statusButtons[i] = new IdRadioButton(context, status.id);
                                        statusButtons[i].setText(status.name);
                                        v.addView(statusButtons[i]);
                                    }
                                    statusView.addView(v);
                                }
                                for(IdRadioButton status : statusButtons)
                                {
                                    if(status == null)
                                    {
                                        continue;
                                    }
                                    for(int id : centralCluster.settings.alarmNotificationFilterStatusIDs)
                                    {
                                        if(status.id == id)
                                        {
                                            status.setChecked(true);
                                            break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Logger.log(LOGTAG, Log.ERROR, "statusIDS == null");
                            }
                        }

                        // The access filter default is applied only inside the status filter
                        // branch, so it stays unchecked whenever the status filter default is off.
                        cBacccessFilter.setChecked(centralCluster.settings.alarmNotificationFilterAccess);
                    }
                }

                ImageButton bt = rootView.findViewById(R.id.positionButton);
                bt.setOnClickListener(new ViewClickListener(this, 3));


                // The alarm code listener is attached only after the spinner selection has been
                // preset above, for both the edit and the new path.
                this.

                        alarmcode.setOnItemSelectedListener(new AlarmDetailEditFragment$6(this));
            }
            catch(Exception e)
            {
                Logger.log(LOGTAG, Log.ERROR, "super error: " + e);
                Sentry.captureException(e);
            }
        }
        else
        {
            Toast.makeText(getContext(),R.string.adf_errortoast_cluster, Toast.LENGTH_LONG).show();
            Logger.log(LOGTAG, Log.ERROR, "cluster == 0");
            dismiss();
        }
        return rootView;
    }

    /**
     * Looks up the attachment list, its row, divider and add button, and the publish row, and
     * gives the list a vertical LinearLayoutManager with default item animations. onCreateView
     * calls this right after inflating, before any of these fields are used.
     */
    public final void setupViews()
    {
        // attachmentview
        attachmentView = rootView.findViewById(R.id.attachmentPlace);
        Context context = getContext();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        attachmentView.setLayoutManager(mLayoutManager);
        attachmentView.setItemAnimator(new DefaultItemAnimator());
        attachmentRow = rootView.findViewById(R.id.attachmentsRow);
        publishRow = rootView.findViewById(R.id.pusblishRow);

        attachmentAdd = rootView.findViewById(R.id.attachmend_add);
        attachmentDivider = rootView.findViewById(R.id.attachmentDivider);
    }

    /**
     * sets up the attachment list and loads the encryption keys of the cluster if they are missing
     */
    public final void attachmentSetup()
    {
        // Rebinds the current attachments list on every call, so callers run it after each add or
        // remove; keys are then fetched when none are loaded or they belong to a cluster other
        // than centralCluster.
        AttachmentAdapter.setupUploadAttachments(attachmentView, this, attachments, this);
        if(bestandsdaten != null)
        {
            if(encKeys == null || encKeys.clusterID != centralCluster.id)
            {
                keyThread = new KeyLookupThread(this);
                keyThread.start();
            }
            else
            {
                Logger.log(LOGTAG, Log.DEBUG, "encKeys already there");
            }
        }
        else
        {
            Logger.log(LOGTAG, Log.ERROR, "attachmentSetup bestandsdaten null");
        }
    }

    /**
     * shows a message that a download failed because no viewer is available
     * @param text value inserted into the message
     */
    public final void error(String text)
    {
        // Shown through MainActivity's snackbar; with any other host, or none, only a Sentry
        // report is made.
        Activity activity = getActivity();
        if(activity instanceof MainActivity)
        {
            ((MainActivity)activity).snackbarMessage(2, getString(R.string.snackbar_download_failed_noviewer, text), false);
        }
        else
        {
            Sentry.captureException(new ClassCastException("fail unkown activity " + (activity != null ? activity.getLocalClassName() : "activity null")));
        }
    }

    /**
     * Writes a static field of AbstractGeocodingFragment, so the country is shared by every
     * instance of that class and not only by this fragment.
     */
    public final void setCountry(String country)
    {
        AbstractGeocodingFragment.country = country;
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Saves attachments and pending files under the keys onCreate reads back, so picked files
        // survive recreation until the alarm is sent.
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("sis_attachments", attachments);
        outState.putParcelableArrayList("sis_files", files);
    }

    @Override
    public final void onMethodCallback(Attachment attachment)
    {
        // Runs when an attachment is tapped and shows a dialog whose buttons depend on the sign of
        // the id. Negative ids are local picks, offered as view and remove; others are labeled
        // download and delete. The negative button's handler takes a local entry out of
        // attachments and rebinds the list.
        Logger.log(LOGTAG, Log.DEBUG, "methodcallback for attachment");
        Context context = getContext();
        if(context != null && attachment != null)
        {
            int id = attachment.id;
            if(isAdded())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme);
                builder.setTitle(attachment.title);
                builder.setMessage(attachment.description);
                builder.setPositiveButton(id < 0 ? R.string.view : R.string.download, new AttachmentClickListener(this, attachment, context, AttachmentClickListener.OPEN));
                builder.setNeutralButton(R.string.cancel, null);
                builder.setNegativeButton(id < 0 ? R.string.remove : R.string.delete, (dialogInterface, i) -> {
                    if(id < 0)
                    {
                        //remove local file
                        attachments.remove(attachment);
                        attachmentSetup();
                    }
                });
                builder.setIcon(R.drawable.ic_note_add_white_24px);
                builder.show();
                return;
            }
        }
        // Reached when the context or the attachment is null, or when the fragment is not added.
        Logger.log(LOGTAG, Log.ERROR, "omC attachment null");
    }

    /**
     * Address suggestion clicks only log; no selection handling happens here.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        Logger.log(LOGTAG, Log.DEBUG, "onitemclick: ");
    }

    @Override
    public final void onPositiveButtonClick(NewFile newFile, String selectedGroups)
    {
        // The id is computed before the add, so the first pick gets -1 and the second -2; the
        // negative sign marks the entry as local for onMethodCallback.
        int id = -(files.size() + 1);
        files.add(newFile);
        attachments.add(new Attachment(newFile, id));
        attachmentSetup();
    }

    /**
     * Returns this fragment so that upload dialogs report picked files to onPositiveButtonClick.
     */
    @Override
    public final AttachmentDialogListener getAttachmentDialogListener()
    {
        return this;
    }

    /**
     * describes the type of error with delivering to the server
     */
    public enum Errortype
    {
        /**no receiving group selected*/
        NOGROUP,
        /**generic error*/
        ERROR,
        /**alarm request started*/
        SUCCCESS,
        /**no user selected*/
        NOUSER,
        /**no receiver type selected*/
        NO_TRANS

    }

    /**
     * describes to which stage of Notification setting the time displayed corresponds to
     */
    public enum Datesetting
    {
        /**publish time*/
        PUBLISH
    }

    /**
     * shows the time of the calendar as HH:mm on the button
     * @param time
     * @param active
     */
    public final void setTime(Calendar time, Button active)
    {
        // Zero-pads both parts; for example hour 9 and minute 5 give 09:05.
        int minute = time.get(Calendar.MINUTE);
        int hour = time.get(Calendar.HOUR_OF_DAY);
        String text = String.format("%02d:%02d", hour, minute);
        SpannableString string = new SpannableString(text);
        active.setText(string);
    }

    /**
     * deletes an attachment on the server and removes it from the list on success
     */
    public class Action extends AsyncTask<String, Void, Integer>
    {
        /**
         * method is always 4 in this class and is passed unchanged to
         * ServiceHandler.makeServiceCall for each item.
         */
        final int method;
        final int attachmentID;

        /**
         * attachmentID is the id that onPostExecute looks for in attachments after a 200 response.
         */
        public Action(int attachmentID)
        {
            this.method = 4;
            this.attachmentID = attachmentID;
        }

        @Override
        public final Integer doInBackground(String... arg0)
        {
            // Starts at 199; each call's status code replaces it only while the current value is
            // below 201, so the first code above 200 sticks. For example 200, then 404, then 200
            // gives 404, and with no items 199 is returned, which onPostExecute treats as failure.
            int result = 199;
            for(String item : arg0)
            {
                Context context = getContext();
                if(context != null)
                {
                    Pair<String, Integer> pair = new ServiceHandler(getContext()).makeServiceCall(method, item);
                    Logger.log(LOGTAG, Log.DEBUG, pair.second + " " + pair.first);
                    if(result < 201)
                    {
                        result = pair.second;
                    }
                }
                else
                {
                    Activity activity = getActivity();
                    if(activity != null)
                    {
                        Pair<String, Integer> pair = new ServiceHandler(getContext()).makeServiceCall(method, item);
                        Logger.log(LOGTAG, Log.DEBUG, pair.second + " " + pair.first);
                        if(result < 201)
                        {
                            result = pair.second;
                        }
                    }
                    else
                    {
                        Logger.log(LOGTAG, Log.ERROR, "context still null after GetActivity");
                    }
                }
            }
            return result;
        }

        @Override
        public final void onPostExecute(Integer b)
        {
            // Only exactly 200 counts as success.
            int test = b;
            if(test == 200)
            {
                if(!isAdded())
                {
                    Logger.log(LOGTAG, Log.ERROR, "not attached to Activity");
                    return;
                }
                // Removes the first attachment whose id equals attachmentID and rebinds the list;
                // if none matches, nothing changes.
                for(int attachmentIndex = 0; attachmentIndex < attachments.size(); attachmentIndex++)
                {
                    Attachment attachment = (Attachment)attachments.get(attachmentIndex);
                    if(attachment != null)
                    {
                        if(attachment.id == attachmentID)
                        {
                            attachments.remove(attachmentIndex);
                            attachmentSetup();
                            return;
                        }
                    }
                }
            }
            else
            {
                if(!isAdded())
                {
                    return;
                }
                // The failure toast includes the returned status code; it is skipped when the
                // fragment is no longer added.
                Toast.makeText(getContext(), getString(R.string.attachment_delete_failed, b), Toast.LENGTH_LONG).show();
            }
        }
    }
}
