/*
 * Full-screen dialog for writing a report on one alarm and optionally marking it closed with a
 * close time. onCreate reads the alarm id and ucr from the arguments. onCreateView then looks up
 * the alarm item through Bestandsdaten, fills the text, checkbox and the static calendar, and
 * wires the date and time pickers, which edit that calendar and set dateChanged. Either done
 * button builds a JSON body, hands it to MainActivity.makeDiveraRequest on a background thread,
 * and dismisses on success or shows a toast on failure.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.PickerUtility;
import com.norvivan.androidapp.listener.OnMsgFragmentInteractionListener;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.Cluster;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;

import io.sentry.Sentry;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class AlarmReportFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "AlarmReport";

    /**
     * Static, so one value is shared by every instance and by the separate click-handler classes
     * in this package. onCreateView replaces it, and its time becomes the ts that is sent.
     */
    public static GregorianCalendar calendar;

    public EditText report;
    public CheckBox closed;
    public Button clock;
    public Button dateButton;

    /**
     * Defaults to 0 when the "alarmID" argument is absent; onCreateView and onClick treat any
     * value not above 0 as having no alarm.
     */
    public int mAlarmID;
    public int mUcr;
    public View rootView;
    /**
     * True once a picker has changed the calendar, or when the loaded item had no close time;
     * onClick sends ts only when this is true.
     */
    public boolean dateChanged = false;

    public OnMsgFragmentInteractionListener mListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without a dialog, the ContextWrapper chain is unwrapped to find the host
        // FragmentActivity, which is finished, and super is skipped. Only when no activity is
        // found does the fragment switch to non-dialog mode.
        if (getDialog() == null) {
            Context context = getContext();
            while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context instanceof FragmentActivity) {
                ((FragmentActivity) context).finish();
                Logger.log(TAG, Log.ERROR, "FragmentActivity is finished");
                return;
            } else {
                setShowsDialog(false);
            }
        }
        super.onActivityCreated(savedInstanceState);

        Window window = getDialog().getWindow();
        if (window != null) {
            // A transparent background and MATCH_PARENT in both directions let the inflated layout
            // cover the whole window.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


    public AlarmReportFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnMsgFragmentInteractionListener; any other host fails at attach
        // time with a RuntimeException.
        if (context instanceof OnMsgFragmentInteractionListener) {
            mListener = (OnMsgFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onClick(View v) {

        // error becomes SUCCCESS only after the request step. Any exception while building the
        // JSON leaves it at ERROR, so a toast appears and the dialog stays open.
        Errortype error = Errortype.ERROR;
        try {
//                {"Alarm":{"closed":true,"report":"Reportstext","ts":1392283761,"id":142}}
            JSONObject main = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("report", report.getText().toString());
            if (closed.isChecked()) {
                // ts is seconds. For example, a calendar at 1392283761000 ms is sent as
                // 1392283761. Without dateChanged the server gets closed=true and no time.
                if (dateChanged)
                    data.put("ts", calendar.getTimeInMillis() / 1000);
                data.put("closed", true);
            } else {
                data.put("closed", false);
            }
            // With no positive id nothing is sent and error stays ERROR.
            if (mAlarmID > 0) {
                data.put("id", mAlarmID);
                main.put("Alarm", data);
                Activity activity = getActivity();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;

                    String d = main.toString();
                    Logger.log(TAG, Log.DEBUG, "edit alarm: " + d);
                    // The JSON string is fixed in d before the thread starts, and the thread keeps
                    // running after the dismiss below.
                    new Thread(() -> mainActivity.makeDiveraRequest(Bestandsdaten.ADF, Bestandsdaten.CALL_TYPE_VIA_VOLLEY, mUcr, d, null)).start();
                } else {
                    // A non-MainActivity host is only reported. error still becomes SUCCCESS
                    // afterwards, so the dialog is dismissed without a request having been made.
                    Sentry.captureException(new ClassCastException(activity.getLocalClassName()));
                }
                error = Errortype.SUCCCESS;
            } else {
                Logger.log(TAG, Log.ERROR, "no alarmid");
                Sentry.captureException(new NullPointerException("no alarmid in done"));
            }
        } catch (Exception e) {
            Logger.log(TAG, Log.ERROR, "done failed ", e);
        }
        switch (error) {
            case ERROR: {
                Toast.makeText(getActivity(), R.string.adf_error, Toast.LENGTH_LONG).show();
                break;
            }
            case SUCCCESS: {
                dismiss();
                break;
            }

        }
    }

    /**
     * Outcome of onClick, selecting between the error toast and dismissing.
     */
    public enum Errortype {
        ERROR, SUCCCESS
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log(TAG, Log.DEBUG, "onCreate");
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is created, for it to apply.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.full_screen_dialog);
        if (getArguments() != null) {
            mAlarmID = getArguments().getInt("alarmID", 0);
            mUcr = getArguments().getInt("ucr");
        } else {
            Logger.log(TAG, Log.ERROR, "GetArguments == null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Context context = getContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_report_alarm, container, false);
        //click on the arrow to close the window
        AppCompatImageButton imageButtonBack = rootView.findViewById(R.id.backIB);
        imageButtonBack.setOnClickListener(view -> dismiss());
        // Same keyboard hiding as the external touch handler, but it logs at DEBUG. performClick
        // on ACTION_UP keeps click semantics, and returning false leaves the touch unconsumed.
        rootView.setOnTouchListener((v, event) -> {
            // Hide keyboard if user touches somewhere else in the layout
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            Window window = getDialog().getWindow();
            if (window != null) {
                // Find the currently focused view, so we can grab the correct window token from it.
                View view = window.getCurrentFocus();
                if (view != null) {
                    if (imm != null)
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    else
                        Logger.log(TAG, Log.DEBUG, "imm is null");
                } else {
                    Logger.log(TAG, Log.DEBUG, "focus is null");
                }
            } else {
                Logger.log(TAG, Log.DEBUG, "window is null");
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        });

        Point size = new Point();
        // Resetting here means a new view never inherits the previous dialog's calendar.
        calendar = new GregorianCalendar();
        windowManager.getDefaultDisplay().getSize(size);
        Logger.log(TAG, Log.DEBUG, "onCreateView");
        Button buttonDone1 = rootView.findViewById(R.id.topfinished);
        Button buttonDone2 = rootView.findViewById(R.id.bottomfinished);
        buttonDone1.setOnClickListener(this);
        buttonDone2.setOnClickListener(this);
        dateButton = rootView.findViewById(R.id.longclick_date);
        dateButton.setOnClickListener(view -> {
            Calendar tcal = calendar == null ? new GregorianCalendar() : calendar;
            final MaterialDatePicker<Long> picker = PickerUtility.showDatePicker(getParentFragmentManager(), tcal.getTimeInMillis());
            picker.addOnPositiveButtonClickListener(selection -> {
                // MaterialDatePicker returns UTC midnight of the chosen day, and adding the
                // negated local offset turns it into local midnight. For example, at UTC+2 the
                // offset is -7,200,000 ms, so 00:00 UTC becomes 00:00 local. This also resets the
                // calendar's hour and minute to zero.
                long offset = TimeZone.getDefault().getOffset(calendar.getTimeInMillis()) * -1;
                calendar.setTimeInMillis(selection + offset);
                setButtonText();
                dateChanged = true;
            });
        });

        clock = rootView.findViewById(R.id.startclock);
        clock.setOnClickListener(view -> {
            final MaterialTimePicker picker = PickerUtility.showTimePicker(getParentFragmentManager(), calendar);
            picker.addOnPositiveButtonClickListener(view1 -> {
                // Only hour and minute are replaced, so the chosen date is kept. Both labels are
                // refreshed afterwards.
                calendar.set(GregorianCalendar.MINUTE, picker.getMinute());
                calendar.set(GregorianCalendar.HOUR_OF_DAY, picker.getHour());
                setTime();
                setButtonText();
                dateChanged = true;
            });
        });
        report = rootView.findViewById(R.id.report);
        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        if (bestandsdaten != null) {
            bestandsdaten.getCentralUser(mUcr);
            Cluster cluster = bestandsdaten.getCentralCluster(mUcr);
            Alarmobject alarmobject = bestandsdaten.getCentralAlarmobject(mUcr);
            // closed is bound only in this branch; every other branch dismisses the dialog.
            if (cluster != null) {
                closed = rootView.findViewById(R.id.closed);

                try {
                    calendar = new GregorianCalendar();
                    if (mAlarmID > 0) {
                        if (alarmobject != null) {
                            Alarmitem item = alarmobject.getAlarm(mAlarmID);
                            if (item == null) {
                                // If the lookup by id misses, lastAlarmitem is used instead, but
                                // only when its id matches.
                                if (alarmobject.lastAlarmitem != null && alarmobject.lastAlarmitem.id == mAlarmID) {
                                    item = alarmobject.lastAlarmitem;
                                }
                            }
                            if (item != null) {
                                report.setText(item.report);
                                // An item with no close time starts at now with dateChanged set,
                                // so checking closed and saving sends the current time as ts.
                                if (item.tsClosed != null)
                                    calendar.setTime(item.tsClosed);
                                else {
                                    calendar.setTime(new Date());
                                    dateChanged = true;
                                }
                                closed.setChecked(item.closed);
                            } else {
                                Toast.makeText(getContext(), R.string.adf_errortoast_item, Toast.LENGTH_LONG).show();
                                Logger.log(TAG, Log.ERROR, "mAlarmitem not found: " + mAlarmID);
                                dismiss();
                            }
                        } else {
                            Logger.log(TAG, Log.ERROR, "mAlarmobject null");
                            dismiss();
                        }
                    } else {
                        Logger.log(TAG, Log.ERROR, "alarmid = 0!");
                        Sentry.captureException(new NullPointerException("alarmId = 0 in report"));
                        dismiss();
                    }
                    // These run after any dismiss() above too, because dismiss() does not return
                    // from this method. rootView is still returned.
                    setTime();
                    setButtonText();
                } catch (Exception e) {
                    // Failures are only logged, and whatever was filled in so far is shown.
                    Logger.log(TAG, Log.ERROR, "super error: ", e);
                }
            } else {
                Toast.makeText(getContext(), R.string.adf_errortoast_cluster, Toast.LENGTH_LONG).show();
                Logger.log(TAG, Log.ERROR, "cluster == 0");
                dismiss();
            }
        } else {
            Sentry.captureException(new NullPointerException("Bestandsdaten"));
            dismiss();
        }
        return rootView;
    }


    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
        Logger.log(TAG, Log.DEBUG, "onitemclick: ");
    }

    /**
     * Shows the calendar's date in Bestandsdaten.diveraDayFormat. If the button or calendar is
     * null, it logs and leaves the label unchanged.
     */
    public void setButtonText() {
        if (dateButton != null) {
            if (calendar != null) {
                dateButton.setText(Bestandsdaten.diveraDayFormat.format(calendar.getTime()));
            } else {
                Logger.log(TAG, Log.ERROR, "calendar null!");
            }
        } else {
            Logger.log(TAG, Log.ERROR, "responseuntilButton null!");
        }
    }

    /**
     * Writes the hour and minute as zero-padded 24-hour text, so 7:05 becomes "07:05". There are
     * no null checks, so calendar and clock must already be set.
     */
    public void setTime() {
        int minutes = calendar.get(GregorianCalendar.MINUTE);
        int hours = calendar.get(GregorianCalendar.HOUR_OF_DAY);
        String time = String.format("%02d:%02d", hours, minutes);
        clock.setText(new SpannableString(time));
    }
}
