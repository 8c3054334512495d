/*
 * Shows a full-screen dialog for setting, changing or removing the reminder of one event, and
 * sends the choice to the server. newInstance stores the event id and the ucr value as arguments,
 * and onCreate reads them back. onCreateView then looks up the event through Bestandsdaten to fill
 * the header, checkboxes, spinner and the shared calendar. The date and time pickers write into
 * that calendar and refresh the two buttons through setButtonText and setTime. The create and
 * delete buttons call done, which builds a JSON body and posts it through MainActivity's
 * apiManager on a new thread, then closes the dialog on success.
 */
package com.norvivan.androidapp.activity.messages;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.PickerUtility;
import com.norvivan.androidapp.listener.OnMsgFragmentInteractionListener;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Eventitem;
import com.norvivan.androidapp.models.Eventobject;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;

import io.sentry.Sentry;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class EventReminderFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final @NonNull String TAG = "EventReminder";
    /**
     * Key passed to each Bestandsdaten lookup in onCreateView; it is read from the ucr argument
     * and is 0 when that argument is absent.
     */
    public int mUcr;
    /**
     * Event id from the alarmID argument. 0 means none, and both done and onCreateView only
     * proceed when it is greater than 0.
     */
    public int mEventID     = 0;

    /**
     * Time button. setTime writes into it, so it must be found in onCreateView before setTime
     * runs.
     */
    public Button clock     = null;
    public Button dateButton           = null;

    public View rootView;
    public Spinner spinnerReminder;
    /**
     * Static, so one instance is shared by every EventReminderFragment. onCreateView replaces it,
     * the pickers edit it, and done reads its time for the reminder timestamp.
     */
    public static GregorianCalendar calendar = null;
    public CheckBox sendPush;
    public CheckBox sendEmail;


    /**
     * Outcome of done. The click handlers show a toast on ERROR and dismiss on SUCCCESS.
     */
    public enum Errortype {
        ERROR,
        SUCCCESS
    }

    public EventReminderFragment() {
        // Required empty public constructor
    }

    /**
     * Pairs with onCreate, so the keys alarmID and ucr must match the ones read there.
     */
    public static EventReminderFragment newInstance(int eventId, int ucr) {
        EventReminderFragment fragment = new EventReminderFragment();
        Bundle args = new Bundle();
        args.putInt("alarmID", eventId);
        args.putInt("ucr", ucr);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    public Errortype done(boolean add){
        Errortype temperror = Errortype.ERROR; // default

        try {

            JSONObject requestdata = new JSONObject();
            JSONObject event = new JSONObject();
            JSONObject reminder   = new JSONObject();

            if(add) {
                // Seconds since the epoch: for example, 1700000000123 ms becomes 1700000000 after
                // the integer division.
                reminder.put("ts", calendar.getTimeInMillis() / 1000);
                event.put("send_reminder", true);
                reminder.put("send_push", sendPush.isChecked());
                reminder.put("send_mail", sendEmail.isChecked());
                // Sends the spinner position, not the label, so the order of the
                // notifcation_filter array entries defines the values sent.
                reminder.put("notification_filter", spinnerReminder.getSelectedItemPosition());
            } else {
                event.put("send_reminder", false);
            }

            // Without a positive event id nothing is sent and ERROR is returned.
            if(mEventID > 0){


                event.put("id", mEventID);
                requestdata.put("Event", event);
                requestdata.put("Reminder", reminder);

                Activity activity = getActivity();

                if(activity instanceof MainActivity) {
                    MainActivity mainact = (MainActivity) activity;
                    String dataOut = requestdata.toString();
                    Logger.log(TAG, Log.DEBUG, "edit reminder: " + dataOut);

                    // The network call runs off the main thread. done does not wait for it, so its
                    // outcome does not affect the returned value.
                    Thread postThread = new Thread(() ->
                            mainact.apiManager.postEvent(dataOut)
                    );
                    postThread.start();
                } else {
                    // When the host is not a MainActivity nothing is posted; the host class name,
                    // or a marker for null, goes to Sentry.
                    Sentry.captureException(new ClassCastException(activity !=  null ? activity.getLocalClassName() : "mActivity null"));
                }

                // Set for any positive id once the body is built, independent of the host check
                // above.
                temperror = Errortype.SUCCCESS;
            } else {
                Logger.log(TAG,Log.ERROR,"no alarmid");
                Sentry.captureException(new NullPointerException("no alarmid in done"));
            }
        } catch (Exception e) {
            // Any exception, such as from JSONObject.put or an unset view, leaves the result at
            // ERROR.
            Logger.log(TAG, Log.ERROR, "done failed " + e, e);
        }


        return temperror;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, when the dialog and its window exist. The transparent
        // background lets the layout's own background show, and MATCH_PARENT fills the screen.
        Window window = getDialog().getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(MATCH_PARENT, MATCH_PARENT);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement OnMsgFragmentInteractionListener fails with
        // a RuntimeException at attach time.
        if(context instanceof OnMsgFragmentInteractionListener) {
        } else {
            throw new RuntimeException(context.toString() + " must implement OnMessageFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect if called before the dialog is created, so it is called here
        // in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.full_screen_dialog);
        if (getArguments() != null) {
            mEventID = getArguments().getInt("alarmID", 0);
            mUcr = getArguments().getInt("ucr");
        } else {
            Logger.log(TAG, Log.ERROR, "GetArguments == null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final Context context = getContext();

        final Bestandsdaten bd = Bestandsdaten.getInstance(context, false);
        // Without the data store or a context nothing is built, and the else branch reports to
        // Sentry and dismisses.
        if (bd != null && context != null) {




            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_reminder_event, container, false);

            // The back button closes the dialog without sending anything.
            rootView.<AppCompatImageButton>findViewById(R.id.backIB).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // Any touch on the background hides the soft keyboard of the currently focused view.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    Window w = getDialog().getWindow();
                    if(w != null) {
                        View currentfocus = w.getCurrentFocus();
                        if(currentfocus != null) {
                            if(imm != null) {
                                imm.hideSoftInputFromWindow(currentfocus.getWindowToken(), 0);
                            } else {
                                Logger.log(TAG, Log.DEBUG, "imm is null");
                            }
                        } else {
                            Logger.log(TAG, Log.DEBUG, "focus is null");
                        }
                    } else {
                        Logger.log(TAG, Log.DEBUG, "window is null");
                    }


                        // Calls performClick on release. Returning false leaves the event
                        // unconsumed by this listener.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            view.performClick();
                        }
                        return false;
                }
            });

            Point realsize = new Point();

            // Default reminder time is the next full hour: at 14:37 the add gives 15:37, and
            // setting MINUTE gives 15:00. Seconds and milliseconds keep their current values.
            calendar = new GregorianCalendar();
            calendar.add(Calendar.HOUR, 1);
            calendar.set(Calendar.MINUTE, 0);


            wm.getDefaultDisplay().getSize(realsize);

            Logger.log(TAG, Log.DEBUG, "onCreateView");



            final Button delete = rootView.findViewById(R.id.bottomfinished_delete);
            final Button done = rootView.findViewById(R.id.bottomfinished_create);

            // Delete sends add=false, which turns the reminder off.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (done(false)){
                        case ERROR:
                            Toast.makeText(getActivity(), R.string.adf_error, Toast.LENGTH_LONG).show();
                            break;
                        case SUCCCESS:
                            dismiss();
                            break;
                    }
                }
            });

            // Create or modify sends the chosen time and options with add=true.
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (done(true)){
                        case ERROR:
                            Toast.makeText(getActivity(), R.string.adf_error, Toast.LENGTH_LONG).show();
                            break;
                        case SUCCCESS:
                            dismiss();
                            break;
                    }
                }
            });




            sendPush = rootView.findViewById(R.id.pushmessage);
            sendEmail = rootView.findViewById(R.id.emailmessage);

            dateButton = rootView.findViewById(R.id.longclick_date);

            dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar cal;

                    if(calendar != null) {
                        cal = calendar;
                    } else {
                        cal = new GregorianCalendar();
                    }

                    // The picker opens on the current reminder date, or on now if the shared
                    // calendar is unset.
                    MaterialDatePicker<Long> datepicker = PickerUtility.showDatePicker(getParentFragmentManager(),cal.getTimeInMillis());
                    datepicker.addOnPositiveButtonClickListener(selection -> {
                        if(calendar != null) {

                            // Only day, month and year are copied from the selection, so the time
                            // chosen with the clock button is kept.
                            if (selection > 0) {
                                Calendar cal1 = new GregorianCalendar();
                                cal1.setTimeInMillis(selection);

                                calendar.set(Calendar.DAY_OF_MONTH, cal1.get(Calendar.DAY_OF_MONTH));
                                calendar.set(Calendar.MONTH, cal1.get(Calendar.MONTH));
                                calendar.set(Calendar.YEAR, cal1.get(Calendar.YEAR));
                                setButtonText();
                            }
                        } else {
                            Logger.log(TAG, Log.ERROR, "datepicker != null && calendar == null!");
                        }
                    });
                }
            });

            clock = rootView.findViewById(R.id.startclock);
            clock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaterialTimePicker clockdialog = PickerUtility.showTimePicker(getParentFragmentManager(),calendar);
                    clockdialog.addOnPositiveButtonClickListener(dialog -> {
                        // HOUR_OF_DAY takes the 24-hour value, and the date fields stay unchanged.
                        calendar.set(Calendar.HOUR_OF_DAY, clockdialog.getHour());
                        calendar.set(Calendar.MINUTE, clockdialog.getMinute());
                        setTime();
                    });
                }
            });





            bd.getCentralUser(mUcr);

            Cluster cluster = bd.getCentralCluster(mUcr);

            Eventobject eventobject = bd.getCentralEventobject(mUcr);

            spinnerReminder = (Spinner) rootView.findViewById(R.id.spinnerReminder);
            // Spinner entries come from the notifcation_filter array. Their positions are the
            // values done sends and the values the stored filter selects.
            ArrayAdapter<CharSequence> adapterReminder = ArrayAdapter.createFromResource(context, R.array.notifcation_filter, android.R.layout.simple_spinner_item);
            adapterReminder.setDropDownViewResource(R.layout.dropwdownspinner);
            spinnerReminder.setAdapter(adapterReminder);

            // Defaults for when no event is found; only the item branch below overwrites them.
            int reminderNotificationFilter = -1;
            Date alarmend;
            int days;
            Date alarmstart;
            TextView header = null;
            boolean fullday = false;
            Date eventReminderDate = null;
            boolean pushst;
            boolean emailst;
            boolean sendrem;


            try {
                // The checks run in order: cluster, positive id, event object, event item. A
                // missing piece at any step ends in dismiss.
                if(cluster != null) {
                    if (mEventID > 0) {

                        if (eventobject != null) {
                            Eventitem     item = eventobject.getEvent(mEventID);
                            if(item != null) {
                                reminderNotificationFilter = item.reminderNotificationFilter;
                                alarmend        = item.end;
                                alarmstart      = item.start;
                                header          = rootView.findViewById(R.id.header);
                                if(header != null) {
                                    fullday    = item.fullday;
                                    days       = item.days;

                                    // Full-day events show only days, as start day - end day when
                                    // days > 1. Timed events show the start date and time, then
                                    // the end as a short date when multi-day or as an hour when
                                    // single-day. The title follows on a new line.
                                    if (fullday) {
                                        if (days > 1) {
                                            header.setText(Bestandsdaten.diveraDayFormat.format(alarmstart) + " - " + Bestandsdaten.diveraDayFormat.format(alarmend) + System.lineSeparator() + item.title);
                                        } else {
                                            header.setText(Bestandsdaten.diveraDayFormat.format(alarmstart) + System.lineSeparator() + item.title);
                                        }
                                    } else {
                                        if (days > 1) {
                                            header.setText(Bestandsdaten.diveraDateFormat.format(alarmstart) + " - " + Bestandsdaten.diveraShortDateFormat.format(alarmend) + System.lineSeparator() + item.title);
                                        } else {
                                            header.setText(Bestandsdaten.diveraDateFormat.format(alarmstart) + " - " + Bestandsdaten.diveraHourDateFormat.format(alarmend) + System.lineSeparator() + item.title);
                                        }
                                    }
                                }

                                eventReminderDate = item.reminderDate;



                                // A stored reminder replaces the next-full-hour default in the
                                // shared calendar.
                                if (eventReminderDate != null) {
                                    calendar.setTime(eventReminderDate);
                                }

                                sendrem = item.sendReminder;



                                // With no reminder yet there is nothing to delete, so the delete
                                // button is hidden. Otherwise the create button is relabelled for
                                // changing the existing reminder.
                                if (!sendrem) {
                                    delete.setVisibility(View.GONE);
                                } else {
                                    done.setText(R.string.eventdetail_reminder_modify);
                                }

                                emailst = item.reminderSendEmail;
                                sendEmail.setChecked(emailst);
                                pushst = item.reminderSendPush;
                                sendPush.setChecked(pushst);

                                Logger.log(TAG, Log.DEBUG, "reminderNotificationFilter " + reminderNotificationFilter);
                                // false skips the selection animation. The stored filter is used
                                // directly as the spinner position.
                                spinnerReminder.setSelection(reminderNotificationFilter, false);
                            } else {
                                Toast.makeText(getContext(), R.string.edf_errortoast_item, Toast.LENGTH_LONG).show();
                                Logger.log(TAG, Log.ERROR, "mEventitem not found: " + mEventID);
                                dismiss();
                            }
                        } else {
                            Logger.log(TAG, Log.ERROR, "mEventobject null");
                            dismiss();

                        }
                    } else {
                        Logger.log(TAG, Log.ERROR, "eventid = 0!");
                        Sentry.captureException(new DiveraNPException("eventId = 0 in report",0));
                        dismiss();
                    }


                    // These run after the event branch even when it called dismiss. They fill both
                    // buttons from the calendar, which holds either the default or the stored
                    // reminder.
                    setButtonText();
                    setTime();

                } else {
                    Toast.makeText(getContext(), R.string.edf_errortoast_cluster, Toast.LENGTH_LONG).show();
                    Logger.log(TAG, Log.ERROR, "cluster == 0");
                    dismiss();
                }
            } catch (Exception e) {

                // Any failure while filling the view is only logged, and the partly filled view is
                // still returned.
                Logger.log(TAG, Log.ERROR, "super error: " + e, e);

            }


        } else {
            Sentry.captureException(new NullPointerException("Bestandsdaten"));
            dismiss();
        }






        // In the missing-data branch this is whatever rootView held before, which is null on a
        // fresh instance.
        return rootView;
    }

    public void setTime() {
        // Formats the 24-hour time with two digits each: hour 9 and minute 5 give 09:05.
        final int minute = calendar.get(Calendar.MINUTE);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);

        final String time = String.format("%02d:%02d", hour, minute);

        clock.setText( new SpannableString(time));
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        Logger.log(TAG, Log.DEBUG, "onitemclick: ");


    }

    /**
     * Shows the calendar's day through diveraDayFormat on the date button, and only logs when
     * either the button or the calendar is unset.
     */
    public void setButtonText(){
        if(dateButton != null) {
            if(calendar != null) {
                dateButton.setText(Bestandsdaten.diveraDayFormat.format(calendar.getTime()));
            } else {
                Logger.log(TAG, Log.ERROR, "calendar null!");
            }
        } else {
            Logger.log(TAG, Log.ERROR, "responseuntilButton null!");
        }
    }

}
