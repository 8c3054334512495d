/*
 * Shows a full-screen dialog to create or edit one planner event and sends it as JSON. newInstance
 * packs the start time and user relation into arguments, and onCreate unpacks them. onCreateView
 * wires the widgets, fills the spinners from the Bestandsdaten singleton, and then either preloads
 * a stored Statusitem or sets defaults. Date and time pickers call back into onDateSet and
 * onTimeSet, which apply the value to whatever target the datesetting field names and then clear
 * it, so that field must be set again before each callback. onClick validates the three calendars,
 * builds the request and starts it on a background thread through the owning MainActivity.
 */
package com.norvivan.androidapp.activity.status;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.PlannerCategorieAdapter;
import com.norvivan.androidapp.adapter.PlannerFrequenzAdapter;
import com.norvivan.androidapp.adapter.PlannerTypeAdapter;
import com.norvivan.androidapp.adapter.StatusAdapter;
import com.norvivan.androidapp.adapter.VehicleStatusAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.OnStartDragListener;
import com.norvivan.androidapp.listener.OnMsgFragmentInteractionListener;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.Statusitem;
import com.norvivan.androidapp.models.Statusplan;
import com.norvivan.androidapp.models.StatusplanCategories;
import com.norvivan.androidapp.models.User;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the click listener of both finish buttons, so every View click it receives through
 * onClick is treated as a save request.
 */
public class PlannerEditFragment extends androidx.fragment.app.DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener, OnStartDragListener {
    private static final String TAG = "PlannerEditFragment";
    /**
     * Host activity, set in onAttach; attaching to a context that does not implement the interface
     * throws a RuntimeException.
     */
    public OnMsgFragmentInteractionListener mListener;
    /**
     * Id of the edited event: newInstance stores 0 for a new event and values above 0 mean edit;
     * onCreate stores -1 when the argument is missing, which also takes the create path because
     * only values above 0 select edit mode.
     */
    public int mPlannerEventId;
    /**
     * User cluster relation from the arguments; it selects the user and the cluster (categories,
     * settings) in Bestandsdaten, while statuses, status plan and vehicles are read for activeUCR
     * instead.
     */
    public int mUcr;

    public Spinner categorie;
    public Spinner statusDuring;
    public Spinner statusAfter;
    public Spinner type;
    public EditText stateNote;
    public EditText title;
    public Spinner frequency;
    public Spinner vehicle;

    public CheckBox cbPriority;
    public CheckBox cbFullday;
    public CheckBox cbIgnoreGeofence;
    public CheckBox cbRepeat;
    public CheckBox cbRepeatEnd;
    public CheckBox cbRepeatWeekMonday;
    public CheckBox cbRepeatWeekTuesday;
    public CheckBox cbRepeatWeekWednesday;
    public CheckBox cbRepeatWeekThursday;
    public CheckBox cbRepeatWeekFriday;
    public CheckBox cbRepeatWeekSaturday;
    public CheckBox cbRepeatWeekSunday;
    public RadioGroup rgRepeatMonth;

    public Button repeatEndDate;
    public Button beginDate;
    public Button beginnclock;
    public Button endDate;
    public Button endclock;

    public TableRow rowRepeatEnd;
    public TableRow rowRepeatFrequenz;
    public TableRow rowRepeatType;
    public TableRow rowCategorie;

    /**
     * Begin and end of the event; onClick sends both as Unix seconds and refuses an end before the
     * begin or more than 30 whole days after it.
     */
    public GregorianCalendar beginCalendar;
    public GregorianCalendar endCalendar;
    /**
     * Last day of the repetition, sent as repeat_until only while cbRepeatEnd is checked; in edit
     * mode without a stored value it becomes the very same object as endCalendar.
     */
    public GregorianCalendar repeatEndCalendar;

    /**
     * Start in milliseconds from the arguments; read only for a new event, and 0 leaves all
     * calendars at the current time.
     */
    public long argPlanerstart = 0;

    /**
     * Pending picker target; onDateSet and onTimeSet read it and reset it to null, so each picker
     * result needs it set again beforehand.
     */
    public Datesetting datesetting;

    /**
     * User resolved for mUcr in onCreateView; its position indexes the cached calendar slot that a
     * successful save clears.
     */
    public User centralUser;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param c   the day on which the new planner item starts
     * @param ucr the ucr of the user
     * @return A new instance of fragment PlannerEditFragment.
     */
    public static PlannerEditFragment newInstance(Calendar c, int ucr) {
        Logger.log(TAG, 3, "newInstance: ");
        // Erstellen des Fargments
        PlannerEditFragment fragment = new PlannerEditFragment();
        // Laden der Argumente
        Bundle args = new Bundle();
        // Event id 0 marks a new event, which makes onCreate read plannerstart.
        args.putInt("plannerEventId", 0);
        // Changes the caller's Calendar in place: the chosen day keeps its minutes but takes the
        // current hour, e.g. a day passed at 00:00 and opened at 14:20 becomes that day 14:00.
        c.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        long argFirstplannerday = c.getTimeInMillis();
        // Stored as epoch milliseconds; onCreateView later zeroes the minutes and derives the end
        // from it.
        args.putLong("plannerstart", argFirstplannerday);
        args.putInt("ucr", ucr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog can be null here, in which case only an error is logged and the window keeps
        // its default look.
        final Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Transparent background and a match_parent layout make the dialog fill the whole
                // screen.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            } else Logger.log(TAG, 6, "Window null");
        } else Logger.log(TAG, 6, "dialog null");

    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails attachment at once rather
        // than later on use.
        if (context instanceof OnMsgFragmentInteractionListener) {
            mListener = (OnMsgFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Checks run in order and each failure shows a toast and returns, leaving the dialog open with
     * the entered values for correction.
     */
    @Override
    public final void onClick(View v) {
        // Event speichern
        // Falls der Titel keine Zeichen enthält
        if (title.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.pef_title_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // Überprüfen ob Enddatum nach Startdatum steht
        if (endCalendar.before(beginCalendar)) {
            Toast.makeText(getActivity(), R.string.pef_end_not_after_beginn, Toast.LENGTH_LONG).show();
            return;
        }
        // Überprüfen ob Ende nach 30 Tagen
        if ((endCalendar.getTimeInMillis() - beginCalendar.getTimeInMillis()) / 86400000 > 30 || (endCalendar.getTimeInMillis() - beginCalendar.getTimeInMillis()) / 86400000 < 0) {
            Toast.makeText(getActivity(), R.string.pef_too_long, Toast.LENGTH_LONG).show();
            return;
        }
        // Überprüfen ob Repeat Ende nach Enddatum ist
        if (cbRepeat.isChecked() && cbRepeatEnd.isChecked()) {
            // Checked only when both repetition and its end are on; the repeat end must not lie
            // before the event end.
            if (repeatEndCalendar.before(endCalendar)) {
                Toast.makeText(getActivity(), R.string.pef_repeat_not_after_end, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Outcome of the build; the switch below turns it into a toast or, on SUCCCESS, into
        // clearing the cache and dismissing.
        Errortype et = null;
        // Labelled block: break build leaves the try statement at once, skipping the send and the
        // success assignment.
        build:
        try {
            // Erstellen eines JSONObjektes das das Jsonobjekt Statusplan für den API Aufruf enthält
            JSONObject rootPost = new JSONObject();
            // Erstellen des JSONObjektes
            JSONObject jsonPost = new JSONObject();
            // Einfügen der Titel-Argumente
            jsonPost.put("title", title.getText().toString());
            // Kategorieid
            if (categorie != null && rowCategorie.getVisibility() == View.VISIBLE) {
                // The category is sent only when its row is visible, which onCreateView arranges
                // only for two or more categories; otherwise the spinner has no adapter to read
                // from.
                jsonPost.put("status_plan_category_id", ((StatusplanCategories) categorie.getSelectedItem()).id);
            }
            // Falls ganztaegig dann wert hochsetzen
            jsonPost.put("fullday", cbFullday.isChecked() ? 1 : 0);
            // von wann bis wann der Termin geht
            jsonPost.put("begin", beginCalendar.getTimeInMillis() / 1000);
            jsonPost.put("end", endCalendar.getTimeInMillis() / 1000);
            // bis wann wiederholung geht
            if (cbRepeatEnd.isChecked()) {
                // repeat_until depends only on cbRepeatEnd, not on cbRepeat.
                jsonPost.put("repeat_until", repeatEndCalendar.getTimeInMillis() / 1000);
            }

            // priorität setzen
            jsonPost.put("prio", cbPriority.isChecked() ? 1 : 0);
            // ist wiederholung aktiviert
            if (cbRepeat.isChecked()) {
                jsonPost.put("repeat", true);
                // alle wie vielte event wiederholung
                int repeatType = type.getSelectedItemPosition() + 1;
                jsonPost.put("repeat_type", repeatType);
                // The frequency spinner holds Integer values 1 to 30, unboxed here.
                jsonPost.put("repeat_frequency", (int) frequency.getSelectedItem());

                // Daily (1) adds nothing more; weekly adds the day list and the monthly mode;
                // monthly adds only the monthly mode.
                switch (repeatType) {
                    case 2:
                        // Welche wochentage Wiederholung
                        JSONArray weeklyDays = new JSONArray();
                        // Days are numbered Monday 1 to Sunday 7 and added in that order, e.g.
                        // Monday and Friday checked give [1,5].
                        if (cbRepeatWeekMonday.isChecked()) weeklyDays.put(1);
                        if (cbRepeatWeekTuesday.isChecked()) weeklyDays.put(2);
                        if (cbRepeatWeekWednesday.isChecked()) weeklyDays.put(3);
                        if (cbRepeatWeekThursday.isChecked()) weeklyDays.put(4);
                        if (cbRepeatWeekFriday.isChecked()) weeklyDays.put(5);
                        if (cbRepeatWeekSaturday.isChecked()) weeklyDays.put(6);
                        if (cbRepeatWeekSunday.isChecked()) weeklyDays.put(7);
                        // A weekly repetition without any day aborts the whole save with
                        // NO_WEEKLY_DAYS, so nothing is sent.
                        if (weeklyDays.length() == 0) {
                            // Ohne Wochentage wird nichts gesendet
                            et = Errortype.NO_WEEKLY_DAYS;
                            break build;
                        }
                        jsonPost.put("repeat_weekly_days", weeklyDays);
                        // Wiederholen nach bestimmtem tag im monat oder am nte tag im monat // Falls weekly outscope
                        jsonPost.put("repeat_monthly_day", (rgRepeatMonth.getCheckedRadioButtonId() == R.id.rbDayOfMonth) ? 1 : (rgRepeatMonth.getCheckedRadioButtonId() == R.id.rbWeekDay) ? 2 : 0);
                        break;
                    case 3:
                        // Wiederholen nach bestimmtem tag im monat oder am nte tag im monat
                        jsonPost.put("repeat_monthly_day", (rgRepeatMonth.getCheckedRadioButtonId() == R.id.rbDayOfMonth) ? 1 : (rgRepeatMonth.getCheckedRadioButtonId() == R.id.rbWeekDay) ? 2 : 0);
                        break;

                }
            } else jsonPost.put("repeat", false);

            // Both status ids come from spinners sharing one adapter, so the extra last Status
            // entry built in onCreateView can be chosen here as well.
            jsonPost.put("during_status_id", ((Status) statusDuring.getSelectedItem()).id);
            jsonPost.put("after_status_id", ((Status) statusAfter.getSelectedItem()).id);

            jsonPost.put("during_status_note", stateNote.getText().toString());

            // A hidden vehicle spinner has no adapter and returns null, in which case no vehicle
            // field is sent; the no-vehicle entry at position 0 is sent with its own id.
            Cluster.Vehicle selectedVehicle = (Cluster.Vehicle) vehicle.getSelectedItem();
            if (selectedVehicle != null) jsonPost.put("during_status_vehicle", selectedVehicle.id);

            jsonPost.put("status_skip_geofence", cbIgnoreGeofence.isChecked() ? 1 : 0);

            // Schedulid in das JSON einfügen
            if (mPlannerEventId > 0) {
                // put scheduleid
                jsonPost.put("id", mPlannerEventId);
                // Bereitstellen des JSONObjektes für den API Aufruf
                rootPost.put("UserClusterRelationStatusPlan", jsonPost);
                // Aufruf des API um den Termin je nach Anfrage zu erzeugen oder zu editieren
                Activity act = this.getActivity();
                // Edit path: the object carries the event id and PlannerEditFragmentLambda0 gets 0
                // as last argument, while the create path sends no id and passes 1.
                if (act instanceof MainActivity) {
                    final MainActivity mainActivity = (MainActivity) act;
                    // Aufruf der API-Anfrage
                    final String s = rootPost.toString();
                    Logger.log(TAG, 3, "edit plannerevent: " + s);
                    // Absenden der Anfrage
                    new Thread(new PlannerEditFragmentLambda0(this, mainActivity, s, 0)).start();
                } else {
                    // A host other than MainActivity is only reported to Sentry and no request
                    // thread is started.
                    Sentry.captureException(new ClassCastException(act.getLocalClassName()));
                }

            } else {
                // Create path: same wrapper key UserClusterRelationStatusPlan, without an id.
                rootPost.put("UserClusterRelationStatusPlan", jsonPost);
                Activity act = this.getActivity();
                // Aufruf des API um den Termin zu erzeugen
                final String s = rootPost.toString();
                Logger.log(TAG, 3, "new plannerevent: " + s);
                // Sende neuen event
                if (act instanceof MainActivity) {
                    final MainActivity mainActivity = (MainActivity) act;
                    // Aufruf der API-Anfrage
                    new Thread(new PlannerEditFragmentLambda0(this, mainActivity, s, 1)).start();
                } else {
                    Sentry.captureException(new ClassCastException(act.getLocalClassName()));
                }
            }
            //todo Listener, callbackt ui blockieren. Toast zeigen.

            if (et == null) {
                // Success here means the request thread was started, not that the server has
                // answered.
                et = Errortype.SUCCCESS;
            }
        } catch (Exception e) {
            Logger.log(TAG, 6, "done failed " + e, e);
            et = Errortype.ERROR;
        }

        // Every path above leaves et set: NO_WEEKLY_DAYS from the labelled break, ERROR from the
        // catch, SUCCCESS otherwise.
        switch (et) {
            case ERROR: {
                Toast.makeText(getActivity(), R.string.adf_error, Toast.LENGTH_LONG).show();
                break;
            }
            case NOGROUP: {
                Toast.makeText(getActivity(), R.string.adf_error_group, Toast.LENGTH_LONG).show();
                break;
            }
            case NOUSER: {
                Toast.makeText(getActivity(), R.string.adf_error_nouser, Toast.LENGTH_LONG).show();
                break;
            }
            case NO_WEEKLY_DAYS: {
                Toast.makeText(getActivity(), R.string.pef_no_weeklydays, Toast.LENGTH_LONG).show();
                break;
            }
            case NO_TRANS: {
                Toast.makeText(getActivity(), R.string.adf_error_notrans, Toast.LENGTH_LONG).show();
                break;
            }
            case SUCCCESS: {
                // Clears this user's slot in the cached calendar objects of Bestandsdaten before
                // closing the dialog.
                Bestandsdaten.getInstance(getContext(), false).centralCalendarobject[centralUser.position] = null;
                dismiss();
                break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen style without title; setStyle has to run before the dialog is created, hence
        // here in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.full_screen_dialog);
        Bundle args = getArguments();
        if (args != null) {
            // -1 when the key is missing; only an id of exactly 0 reads plannerstart.
            mPlannerEventId = args.getInt("plannerEventId", -1);
            mUcr = args.getInt("ucr");
            if (mPlannerEventId == 0) argPlanerstart = args.getLong("plannerstart", 0L);
        } else {
            Logger.log(TAG, 6, "GetArguments == null");
        }
    }

    /**
     * Builds the form in order: widgets and listeners, spinner data from Bestandsdaten, then a
     * stored event's values or defaults, and finally the date and time texts; an early dismiss
     * still returns the inflated view.
     */
    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager mWndManager = windowManager;
        Point size = new Point();
        //noinspection deprecation
        mWndManager.getDefaultDisplay().getSize(size);
        Logger.log(TAG, 3, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_edit_planner, container, false);
        // Überschrift
        TextView header = v.findViewById(R.id.header);
        // Buttons
        Button bottomFinished = v.findViewById(R.id.bottomfinished);
        Button topDelete = v.findViewById(R.id.topDelete);
        Button topFinished = v.findViewById(R.id.topfinished);
        // Both finish buttons route to onClick of this fragment, so they save the same way.
        topFinished.setOnClickListener(this);
        bottomFinished.setOnClickListener(this);
        // Textfield Title
        title = v.findViewById(R.id.title);
        // Texfield Status nachricht
        stateNote = v.findViewById(R.id.txtStateNote);
        // zurück button
        AppCompatImageButton backIB = v.findViewById(R.id.backIB);
        // Each control passes its own code to PlannerEditFragmentLambda3: 0 begin date, 1 end
        // date, 2 repeat end, 3 end clock, 4 begin clock, 5 delete, 6 back.
        backIB.setOnClickListener(new PlannerEditFragmentLambda3(this, 6));
        // Allday checkbox
        cbFullday = v.findViewById(R.id.cbFullDay);
        // Priorität checkbox
        cbPriority = v.findViewById(R.id.cbPriority);
        // Geofence Prüfung überspringen checkbox
        cbIgnoreGeofence = v.findViewById(R.id.cbIgnoreGeofence);
        Context context = getContext();

        // Button zum setzen des Beginndatum
        beginDate = v.findViewById(R.id.click_Begin);
        beginDate.setOnClickListener(new PlannerEditFragmentLambda3(this, 0));
        // Button zum setzen des Enddatum
        endDate = v.findViewById(R.id.click_End);
        endDate.setOnClickListener(new PlannerEditFragmentLambda3(this, 1));
        // Button um Wiederholung zu zu setzen
        repeatEndDate = v.findViewById(R.id.click_repeat_end);
        repeatEndDate.setOnClickListener(new PlannerEditFragmentLambda3(this, 2));

        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        // Without Bestandsdaten the dialog reports to Sentry and dismisses itself but still
        // returns the view.
        if (bestandsdaten == null) {
            Sentry.captureException(new NullPointerException("Bestandsdaten"));
            dismiss();
            return v;
        }
        centralUser = bestandsdaten.getCentralUser(mUcr);

        Cluster cluster = bestandsdaten.getCentralCluster(mUcr);

        ArrayList<Status> statusList = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).statuses_statusplaner;
        // The array is one longer than the list; toArray fills the first slots and the last one
        // gets an extra Status built with 1, e.g. 4 planner statuses give 5 entries with the extra
        // one at index 4.
        Status[] mStatusArray = statusList.toArray(new Status[statusList.size() + 1]);
        mStatusArray[mStatusArray.length - 1] = new Status(getContext(), 1);

        // One adapter feeds both status spinners, so a position found by getStatusPositionById
        // applies to either.
        StatusAdapter statusAdapter = new StatusAdapter(getContext(), R.layout.spinner_item, mStatusArray);
        // Während des Termins spinner
        statusDuring = v.findViewById(R.id.statusDuring);
        statusDuring.setAdapter(statusAdapter);
        // Nach dem Verstrichen des termins spinner
        statusAfter = v.findViewById(R.id.statusAfter);
        statusAfter.setAdapter(statusAdapter);
        endclock = v.findViewById(R.id.endclock);
        endclock.setOnClickListener(new PlannerEditFragmentLambda3(this, 3));
        beginnclock = v.findViewById(R.id.startclock);
        beginnclock.setOnClickListener(new PlannerEditFragmentLambda3(this, 4));

        // Array in der Anzahl wie viel Wochen man wiederholungen anwählen kann
        Integer[] frequenzen = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
        // Initialisieren des Spinners und setzen des Adapters
        frequency = v.findViewById(R.id.frequenz);
        // Position p holds value p+1, which onClick sends and the edit path reverses with
        // repeat_frequency - 1.
        PlannerFrequenzAdapter frequenzAdapter = new PlannerFrequenzAdapter(context, R.layout.spinner_item, frequenzen);
        frequency.setAdapter(frequenzAdapter);
        rowCategorie = v.findViewById(R.id.categorieRow);
        Statusplan statusplan = bestandsdaten.getCentralStatusplan(bestandsdaten.activeUCR);
        // Without a status plan for activeUCR the dialog shows a toast and dismisses itself before
        // any field is filled.
        if (statusplan == null) {
            Toast.makeText(getContext(), R.string.pef_errortoast_planner, Toast.LENGTH_LONG).show();
            Logger.log(TAG, 6, "statusplan null");
            dismiss();
            return v;
        }
        categorie = v.findViewById(R.id.categorie);
        StatusplanCategories[] statusplanCategories = cluster.statusplanCategories;
        Cluster.Settings settings = cluster.settings;
        PlannerCategorieAdapter plannerCategorieAdapter = new PlannerCategorieAdapter(getContext(), R.layout.spinner_item, statusplanCategories);
        // The category row appears only with two or more categories; with none or one it is hidden
        // and the spinner gets no adapter.
        if (statusplanCategories != null && statusplanCategories.length > 1) {
            rowCategorie.setVisibility(View.VISIBLE);
            categorie.setAdapter(plannerCategorieAdapter);
        } else rowCategorie.setVisibility(View.GONE);

        cbRepeatEnd = v.findViewById(R.id.cbRepeatEnd);
        // PlannerEditFragmentLambda8 codes: 0 repeat end, 1 fullday, 2 repeat; the fullday one is
        // attached further down, after the calendars exist.
        cbRepeatEnd.setOnCheckedChangeListener(new PlannerEditFragmentLambda8(this, 0));
        rowRepeatEnd = v.findViewById(R.id.rowRepeatEnd);
        rowRepeatFrequenz = v.findViewById(R.id.rowRepeatFrequenz);
        rowRepeatType = v.findViewById(R.id.rowRepeatType);
        cbRepeatWeekMonday = v.findViewById(R.id.cbMonday);
        cbRepeatWeekTuesday = v.findViewById(R.id.cbTuesday);
        cbRepeatWeekWednesday = v.findViewById(R.id.cbWednesday);
        cbRepeatWeekThursday = v.findViewById(R.id.cbThursday);
        cbRepeatWeekFriday = v.findViewById(R.id.cbFriday);
        cbRepeatWeekSaturday = v.findViewById(R.id.cbSaturday);
        cbRepeatWeekSunday = v.findViewById(R.id.cbSunday);
        rgRepeatMonth = v.findViewById(R.id.rgRepeatMonth);


        // Order must match repeat_type - 1 used on load and the + 1 used in onClick: daily,
        // weekly, monthly.
        String[] repeattypes = new String[]{
                getContext().getString(R.string.planner_edit_type_daily),
                getContext().getString(R.string.planner_edit_type_weekly),
                getContext().getString(R.string.planner_edit_type_monthly)
        };
        type = v.findViewById(R.id.type);
        PlannerTypeAdapter repeatTypeAdapter = new PlannerTypeAdapter(getContext(), R.layout.spinner_item, repeattypes);
        type.setAdapter(repeatTypeAdapter);
        type.setOnItemSelectedListener(new PlannerEditFragmentClosure(this));
        cbRepeat = v.findViewById(R.id.cbRepeat);
        cbRepeat.setOnCheckedChangeListener(new PlannerEditFragmentLambda8(this, 2));

        vehicle = v.findViewById(R.id.vehiclePlanner);
        Cluster.Vehicle[] vehicles = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).vehicles;
        VehicleStatusAdapter vehicleStatusAdapter = null;
        // No vehicles hides the spinner; otherwise a copy of the array gets a no-vehicle entry at
        // position 0, e.g. 3 vehicles give 4 entries.
        if (vehicles == null || vehicles.length < 1) {
            vehicle.setVisibility(View.GONE);
        } else {
            vehicle.setVisibility(View.VISIBLE);
            List<Cluster.Vehicle> vehicleList = Arrays.asList(vehicles);
            // Arrays.asList is fixed-size, so it is copied into an ArrayList before the insert at
            // index 0.
            vehicleList = new ArrayList<>(vehicleList);
            String firstitem = getString(R.string.statusdetail_no_vehicle);
            ((ArrayList<Cluster.Vehicle>) vehicleList).add(0, new Cluster.Vehicle(firstitem));
            vehicles = vehicleList.toArray(new Cluster.Vehicle[0]);
            vehicleStatusAdapter = new VehicleStatusAdapter(getContext(), R.layout.spinner_item, vehicles);
            vehicle.setAdapter(vehicleStatusAdapter);
        }

        // initialize defaults of data objects
        repeatEndCalendar = new GregorianCalendar();
        // All three calendars start at the current time and are then overwritten by either the
        // stored event or the defaults.
        beginCalendar = new GregorianCalendar();
        endCalendar = new GregorianCalendar();
        cbFullday.setOnCheckedChangeListener(new PlannerEditFragmentLambda8(this, 1));

        // Edit mode shows the delete button and preloads the stored event found by id in the
        // status plan; create mode hides delete and sets defaults.
        if (mPlannerEventId > 0) {
            // Zeige Lösch button
            topDelete.setVisibility(View.VISIBLE);
            topDelete.setOnClickListener(new PlannerEditFragmentLambda3(this, 5));
            // Statusposten mit der ausgewählten Id suchen
            Statusitem mStatusitem = null;
            // Linear search over all statusitems; an id that is not found shows an error toast and
            // dismisses.
            for (Statusitem item : statusplan.statusitems) { // todo nur statusitem laden
                if (item.id == mPlannerEventId) {
                    mStatusitem = item;
                    break;
                }
            }
            if (mStatusitem != null) {
                // Objekte die beim NewEvent nicht geladen werden, da sie vorausgewählt sind
                int argRepeatEnde = mStatusitem.repeat_untilTS;
                // vorladen der Felder
                String argTitel = mStatusitem.title;
                boolean argFullDay = mStatusitem.fullday;

                title.setText(argTitel);
                header.setText(argTitel);

                cbFullday.setChecked(argFullDay);
                // Fullday hides both clocks but keeps their space (INVISIBLE rather than GONE).
                int visibility = (argFullDay) ? View.INVISIBLE : View.VISIBLE;

                beginnclock.setVisibility(visibility);
                endclock.setVisibility(visibility);
                endclock.setEnabled(argFullDay != true);
                cbPriority.setChecked(mStatusitem.prio);
                // Stored times are Unix seconds; 1000L keeps the multiplication in long.
                beginCalendar.setTime(new Date(mStatusitem.beginTS * 1000L));
                endCalendar.setTime(new Date(mStatusitem.endTS * 1000L));

                {
                    // find category position, first entry if not found
                    long catid = mStatusitem.status_plan_category_id;
                    // Counts up to the matching id; running past the end means not found and falls
                    // back to 0, e.g. ids 5, 8, 9 and id 9 give 2, id 4 gives 3 and then 0.
                    int spinnerPos = 0;
                    for (StatusplanCategories a : plannerCategorieAdapter.categoriesArray) {
                        if (a.id == catid) break;
                        spinnerPos++;
                    }
                    if (spinnerPos >= plannerCategorieAdapter.categoriesArray.length) spinnerPos = 0;
                    categorie.setSelection(spinnerPos);
                }

                cbRepeat.setChecked(mStatusitem.repeat);
                // Reverses the offsets onClick adds: repeat_type 2 selects weekly at position 1,
                // repeat_frequency 3 selects position 2.
                type.setSelection(mStatusitem.repeat_type - 1);
                frequency.setSelection(mStatusitem.repeat_frequency - 1);

                int[] days = mStatusitem.repeat_weekly_days;
                // Each stored day 1 to 7 checks its box; other values are ignored and no box is
                // unchecked.
                for (int a : days) {
                    if (a == 1) cbRepeatWeekMonday.setChecked(true);
                    if (a == 2) cbRepeatWeekTuesday.setChecked(true);
                    if (a == 3) cbRepeatWeekWednesday.setChecked(true);
                    if (a == 4) cbRepeatWeekThursday.setChecked(true);
                    if (a == 5) cbRepeatWeekFriday.setChecked(true);
                    if (a == 6) cbRepeatWeekSaturday.setChecked(true);
                    if (a == 7) cbRepeatWeekSunday.setChecked(true);
                }
                int monatlabhanguch = mStatusitem.repeat_monthly_day;

                // Values other than 1 and 2 leave the radio group as inflated.
                if (monatlabhanguch == 1) rgRepeatMonth.check(R.id.rbDayOfMonth);
                else if (monatlabhanguch == 2) rgRepeatMonth.check(R.id.rbWeekDay);

                cbRepeatEnd.setChecked(mStatusitem.repeat_until_bool);
                // Without a stored end, repeatEndCalendar becomes the same object as endCalendar,
                // so in-place changes to endCalendar move it too until endCalendar is replaced by
                // a new calendar.
                if (argRepeatEnde > 0) repeatEndCalendar.setTime(new Date(argRepeatEnde * 1000L));
                else repeatEndCalendar = endCalendar;
                // Aktuell ausgewählter Status
                int i = statusAdapter.getStatusPositionById(mStatusitem.during_status_id.id);
                statusDuring.setSelection(i);
                //         Status nach dem Termin
                i = statusAdapter.getStatusPositionById(mStatusitem.after_status_id.id);
                statusAfter.setSelection(i);
                //         Status nachricht
                stateNote.setText(mStatusitem.during_status_note);
                // Fahrzug, erster Eintrag falls nicht gefunden
                if (vehicleStatusAdapter != null) {
                    // Same search as for categories; an id that is not found selects position 0,
                    // the no-vehicle entry.
                    int selection = mStatusitem.during_status_vehicle;
                    i = 0;
                    for (Cluster.Vehicle a : vehicleStatusAdapter.vehicleitems) {
                        if (a.id == selection) break;
                        i++;
                    }
                    if (i >= vehicleStatusAdapter.vehicleitems.length) i = 0;
                    vehicle.setSelection(i);
                }
                cbIgnoreGeofence.setChecked(mStatusitem.status_skip_geofence);
            } else {
                Toast.makeText(getContext(), R.string.pef_errortoast_item, Toast.LENGTH_LONG).show();
                Logger.log(TAG, 6, "mAlarmitem not found: " + mPlannerEventId);
                dismiss();
            }
        } else {
            // setting defaults
            topDelete.setVisibility(View.GONE);
            Log.d(TAG, "argPlannerstart " + argPlanerstart);
            // Without plannerstart all three calendars stay at the current time.
            if (argPlanerstart > 0) {
                repeatEndCalendar.setTimeInMillis(argPlanerstart);
                beginCalendar.setTimeInMillis(argPlanerstart);
                endCalendar.setTimeInMillis(argPlanerstart);
            }
            // init wuth hour
            beginCalendar.set(Calendar.MINUTE, 0);
            // Begin starts on the full hour and end one hour later, e.g. 14:37 gives 14:00 to
            // 15:00.
            endCalendar.add(Calendar.HOUR, 1);
            endCalendar.set(Calendar.MINUTE, 0);
            setTime(endCalendar, endclock);
            setTime(beginCalendar, beginnclock);
            // Cluster settings can preselect both statuses and the category for new events.
            if (settings.statusPlanerDefault) {
                int statusId = settings.statusPlanerDefaultDuringStatusId;
                int i = statusAdapter.getStatusPositionById(statusId);
                statusDuring.setSelection(i);
                statusId = settings.statusPlanerDefaultAfterStatusId;
                i = statusAdapter.getStatusPositionById(statusId);
                statusAfter.setSelection(i);
                statusId = settings.statusPlanerDefaultStatusPlanCategoryId;

                // Same not-found fallback to position 0 as in edit mode, here over the cluster's
                // category array.
                int spinnerPos = 0;
                for (StatusplanCategories a : statusplanCategories) {
                    if (a.id == statusId) break;
                    spinnerPos++;
                }
                if (spinnerPos >= statusplanCategories.length) spinnerPos = 0;
                categorie.setSelection(spinnerPos);
            }
        }
        // Sichtbarkeit von Reapeat
        int visibility = (cbRepeat.isChecked()) ? View.VISIBLE : View.GONE;
        // Repeat rows follow cbRepeat after any preload; rowRepeatEnd is not set here.
        rowRepeatFrequenz.setVisibility(visibility);
        rowRepeatType.setVisibility(visibility);
        // Button texts are written last so they show the final calendar values of either mode.
        beginDate.setText(Bestandsdaten.diveraDayFormat.format(beginCalendar.getTime()));
        setTime(beginCalendar, beginnclock);
        endDate.setText(Bestandsdaten.diveraDayFormat.format(endCalendar.getTime()));
        setTime(endCalendar, endclock);
        repeatEndDate.setText(Bestandsdaten.diveraDayFormat.format(repeatEndCalendar.getTime()));

        return v;
    }

    /**
     * Applies a picked date to the target in datesetting, refreshes that target's buttons and
     * clears datesetting; with no target it only shows an error.
     */
    public final void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        if (datesetting != null) {
            switch (datesetting) {
                case REPEATEND: {
                    // A fresh calendar keeps the current time of day with the picked date; it is
                    // rejected when before now or before begin.
                    GregorianCalendar c = new GregorianCalendar();
                    c.set(Calendar.YEAR, year);
                    c.set(Calendar.MONTH, monthOfYear);
                    c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    if (c.before(new Date()))
                        Toast.makeText(getContext(), R.string.pef_date_not_in_future, Toast.LENGTH_LONG).show();
                    else if (beginCalendar != null && c.before(beginCalendar))
                        Toast.makeText(getContext(), R.string.pef_date_not_after_beginn, Toast.LENGTH_LONG).show();
                    else repeatEndCalendar = c;
                    break;
                }
                case BEGIN: {
                    // Keeps begin's time of day; an end now before begin moves to begin plus one
                    // hour, e.g. begin moved to 10 May 09:00 with end 8 May 10:00 gives end 10 May
                    // 10:00.
                    beginCalendar.set(Calendar.YEAR, year);
                    beginCalendar.set(Calendar.MONTH, monthOfYear);
                    beginCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    if (endCalendar.before(beginCalendar)) {
                        endCalendar.setTimeInMillis(beginCalendar.getTimeInMillis());
                        endCalendar.add(Calendar.HOUR_OF_DAY, 1);
                        setButtontext(Datesetting.END);
                    }
                    break;
                }
                case END: {
                    // Works on a copy that keeps end's time of day, so a rejected date leaves
                    // endCalendar untouched.
                    GregorianCalendar c = new GregorianCalendar();
                    c.setTimeInMillis(endCalendar.getTimeInMillis());
                    c.set(Calendar.YEAR, year);
                    c.set(Calendar.MONTH, monthOfYear);
                    c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    if (beginCalendar != null && c.before(beginCalendar))
                        Toast.makeText(getContext(), R.string.pef_date_not_after_beginn, Toast.LENGTH_LONG).show();
                    else {
                        endCalendar = c;
                    }
                    break;
                }
            }
            // Runs for rejected dates too, redrawing the unchanged values.
            setButtontext(datesetting);
        } else {
            Logger.log(TAG, 6, "onDateset datesetting null!");
            Toast.makeText(getActivity(), R.string.pef_error_datesetting, Toast.LENGTH_LONG).show();
        }
        datesetting = null;
    }

    @Override
    public final void onItemClick(AdapterView parent, View v, int position, long id) {
        // Only logs; no item click changes the form.
        Logger.log(TAG, 3, "onitemclick: ");
    }

    /**
     * Same pattern as onDateSet for hour and minute; only BEGIN and END apply, while a pending
     * REPEATEND is just cleared.
     */
    public final void onTimeSet(int hourOfDay, int minute) {
        if (datesetting != null) {
            switch (datesetting) {
                case BEGIN: {
                    beginCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    beginCalendar.set(Calendar.MINUTE, minute);
                    // Moving begin past end pushes end to begin plus one hour, e.g. begin 16:30
                    // against end 16:00 gives end 17:30.
                    if (endCalendar.before(beginCalendar)) {
                        endCalendar.setTime(beginCalendar.getTime());
                        endCalendar.add(Calendar.HOUR_OF_DAY, 1);
                        setTime(endCalendar, endclock);
                    }
                    setTime(beginCalendar, beginnclock);
                    break;
                }
                case END: {
                    // Copy first, so a time before begin is rejected with a toast and endCalendar
                    // stays as it was.
                    GregorianCalendar c = new GregorianCalendar();
                    c.setTimeInMillis(endCalendar.getTimeInMillis());
                    c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    c.set(Calendar.MINUTE, minute);
                    if (beginCalendar != null && c.before(beginCalendar))
                        Toast.makeText(getContext(), R.string.pef_date_not_after_beginn, Toast.LENGTH_LONG).show();
                    else {
                        endCalendar = c;
                        setTime(endCalendar, endclock);
                    }
                    break;
                }
            }
        } else {
            Logger.log(TAG, 6, "OnTime datesetting null");
            Toast.makeText(getActivity(), R.string.pef_error_datesetting, Toast.LENGTH_LONG).show();
        }
        datesetting = null;
    }

    /**
     * Redraws the date and time texts of one target; each calendar and button is null-checked, so
     * fields not yet set are skipped.
     */
    public final void setButtontext(Datesetting datesetting) {
        switch (datesetting) {
            case REPEATEND: {
                if (repeatEndCalendar != null && repeatEndDate != null)
                    repeatEndDate.setText(Bestandsdaten.diveraDayFormat.format(repeatEndCalendar.getTime()));
                break;
            }
            case BEGIN: {
                if (beginCalendar != null) {
                    if (beginDate != null)
                        beginDate.setText(Bestandsdaten.diveraDayFormat.format(beginCalendar.getTime()));
                    if (beginnclock != null) {
                        setTime(beginCalendar, beginnclock);
                    }
                }
                break;
            }
            case END: {
                if (endCalendar != null) {
                    if (endDate != null)
                        endDate.setText(Bestandsdaten.diveraDayFormat.format(endCalendar.getTime()));
                    if (endclock != null) setTime(endCalendar, endclock);
                }
                break;
            }
        }
    }

    /**
     * Writes the 24-hour time as HH:mm, zero-padded, e.g. 9:05 gives 09:05.
     */
    public final void setTime(Calendar cal, Button clock) {
        // fill with 0 if minutes < 10
        int i = cal.get(Calendar.MINUTE);

        String mm = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), i);
        CharSequence text = new SpannableString(mm);
        clock.setText(text);
    }

    /**
     * Target of the next picker callback; read and cleared by onDateSet and onTimeSet.
     */
    public enum Datesetting {
        REPEATEND,
        BEGIN,
        END
    }

    /**
     * Outcome of onClick's build; the switch there maps each value to a toast, and SUCCCESS to
     * clearing the cache and dismissing.
     */
    public enum Errortype {
        NOGROUP,
        ERROR,
        SUCCCESS,
        NOUSER,
        NO_TRANS,
        NO_WEEKLY_DAYS
    }
}
