/*
 * Dialog fragment that edits one event of the unit chosen by the ucr argument, prefilled from the
 * stored event when itemID is positive, and on Done turns its views into a JSON request. onCreate
 * reads the arguments, and onCreateView binds the views, seeds five calendars and fills them. The
 * date and time buttons write back into whichever calendar datesetting selects, through onDateSet
 * and onTimeSet, and setButtonText redraws all ten buttons after each change. onClick checks the
 * title and receivers, builds the Event object plus receiver and reminder parts, and hands the
 * string to a worker thread before closing.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.elements.IdCheckBox;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.PickerUtility;
import com.norvivan.androidapp.models.Access;
import com.norvivan.androidapp.models.Eventitem;
import com.norvivan.androidapp.models.Eventobject;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Creates, edits or duplicates an event: the events counterpart of NewsDetailEditFragment. */
public class EventDetailEditFragment extends AbstractANEEditFragment implements View.OnClickListener {

  /**
   * The ordinal of each value is its row in setButtonText's button table, so the order must stay
   * START, END, PUBLISH, RESPONSEUNTIL, REMINDER.
   */
  public enum Datesetting {START, END, PUBLISH, RESPONSEUNTIL, REMINDER}

  /**
   * Static, so every instance of this class shares one calendar; each onCreateView replaces it
   * with a fresh one.
   */
  public static GregorianCalendar responseuntilCalendar;

  /**
   * Chooses which calendar calendarOf hands to onDateSet, onTimeSet and the date picker's lower
   * bound.
   */
  public Datesetting datesetting;
  public Calendar startCalendar, endCalendar, publishCalendar, reminderCalendar;
  public Date reminderDate;
  public int mEventID, mUcr;
  public Eventitem mEventitem;
  public EditText type, address, message;
  public CheckBox fullday, customAnswers, limitSurvey, reminderCB, reminderPush, reminderEmail;
  public TableRow resultsNameRow, resultsNumberRow, reminderDaterow;
  public TextView resultsTV, reminderRecipients;
  public Spinner responseSpinner, spinnerNumbers, spinnerNames, reminderSpinner;
  public RadioButton rbAll, rbGroup, rbUser;
  public LinearLayout receiverView;
  public IdCheckBox[] groupBoxes, userBoxes;
  public Button startDate, startclock, endDate, endclock, publishDate, publishclock, responseDate, responseclock,
      reminderDateButton, reminderclock;

  /**
   * itemID 0 or below opens a new event; a positive itemID with duplicate true prefills from that
   * event but saves as a new one.
   */
  public static EventDetailEditFragment newInstance(int itemID, boolean duplicate, int ucr) {
    Logger.log("EventDetailEdit", Log.DEBUG, "newInstance: " + itemID);
    EventDetailEditFragment fragment = new EventDetailEditFragment();
    Bundle args = new Bundle();
    args.putInt("itemID", itemID);
    args.putInt("ucr", ucr);
    args.putBoolean("duplicate", duplicate);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public String getLogTag() {
    return "EventDetailEdit";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setStyle only takes effect before the dialog is created, which is why it runs in onCreate.
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.full_screen_dialog);
    initPermissionLaunchers();

    // Without arguments mEventID and mUcr keep 0, so the view takes the new-event path for ucr 0.
    if (getArguments() != null) {
      mEventID = getArguments().getInt("itemID", 0);
      mUcr = getArguments().getInt("ucr");
      duplicate = getArguments().getBoolean("duplicate", false);
    } else {
      Logger.log("EventDetailEdit", Log.ERROR, "GetArguments == null");
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_edit_event, container, false);
    Context context = getContext();
    bestandsdaten = Bestandsdaten.getInstance(context);
    // Both must exist for ucr; otherwise the dialog dismisses itself but still returns the
    // inflated view, since onCreateView has to return one.
    centralCluster = bestandsdaten.getCentralCluster(mUcr);
    centralUser = bestandsdaten.getCentralUser(mUcr);
    if (centralCluster == null || centralUser == null) {
      Toast.makeText(context, R.string.ndf_errortoast_cluster, Toast.LENGTH_LONG).show();
      Logger.log("EventDetailEdit", Log.ERROR, "cluster == 0");
      dismiss();
      return rootView;
    }
    setupViews();
    rootView.setOnClickListener(new EventDetailEditFragmentLambda2(this, 10));
    rootView.findViewById(R.id.backIB).setOnClickListener(new EventDetailEditFragmentLambda2(this, 11));
    rootView.findViewById(R.id.topfinished).setOnClickListener(this);
    rootView.findViewById(R.id.bottomfinished).setOnClickListener(this);
    type = rootView.findViewById(R.id.type);
    address = rootView.findViewById(R.id.address);
    message = rootView.findViewById(R.id.message);

    startDate = button(R.id.start, 6);
    startclock = button(R.id.startclock, 9);
    endDate = button(R.id.end, 0);
    endclock = button(R.id.endclock, 8);
    publishDate = button(R.id.longclick_publish, 5);
    publishclock = button(R.id.longclickpublish_clock, 7);
    responseDate = button(R.id.longclick_date, 3);
    responseclock = button(R.id.longclick_clock, 4);
    reminderDateButton = button(R.id.reminderDate, 1);
    reminderclock = button(R.id.reminderClock, 2);
    fullday = rootView.findViewById(R.id.fullday);
    fullday.setOnCheckedChangeListener(new EventDetailEditFragmentLambda7(this, 3));

    customAnswers = rootView.findViewById(R.id.customanswers);
    limitSurvey = rootView.findViewById(R.id.limitsurvey);
    limitSurvey.setOnCheckedChangeListener(new EventDetailEditFragmentLambda7(this, 2));
    resultsTV = rootView.findViewById(R.id.resultsTV);
    resultsNameRow = rootView.findViewById(R.id.resultsNamerow);
    resultsNumberRow = rootView.findViewById(R.id.resultsNumberrow);
    // onClick sends spinner positions as the request values, so the order of entries in these
    // arrays is part of the request format.
    spinnerNumbers = spinner(R.id.spinnerNumbers, R.array.survey);
    spinnerNames = spinner(R.id.spinnerNames, R.array.survey);
    responseSpinner = spinner(R.id.responseSpinner, R.array.event_response_types);
    responseSpinner.setOnItemSelectedListener(new EventDetailEditFragmentClosure(this));

    reminderPush = rootView.findViewById(R.id.reminder_pushmessage);
    reminderEmail = rootView.findViewById(R.id.reminder_emailmessage);
    reminderRecipients = rootView.findViewById(R.id.reminderRecipients);
    reminderSpinner = spinner(R.id.spinnerReminder, R.array.notifcation_filter);
    reminderDaterow = rootView.findViewById(R.id.reminderDateRow);
    reminderCB = rootView.findViewById(R.id.reminderCB);
    reminderCB.setOnCheckedChangeListener(new EventDetailEditFragmentLambda7(this, 1));

    Access.Actions actions = centralUser.access.eventActions;
    receiverView = rootView.findViewById(R.id.receiverView);
    rbAll = rootView.findViewById(R.id.rbAll);
    rbAll.setEnabled(actions.editAll);
    rbAll.setOnCheckedChangeListener(new EventDetailEditFragmentLambda7(this, 0));
    rbGroup = rootView.findViewById(R.id.rbGroup);
    // Group receivers need edit-all rights or at least one editable group; user receivers also
    // need a paying unit, so a non-paying unit with editAll still can't pick users.
    rbGroup.setEnabled(actions.editAll || actions.editGroups.length > 0);
    rbGroup.setOnCheckedChangeListener(new EventDetailEditFragmentLambda8(this, context, 0));
    rbUser = rootView.findViewById(R.id.rbUser);
    rbUser.setEnabled(centralCluster.isPayingCustomer()
        && (actions.editAll || actions.editUcrs.length > 0 || actions.editGroups.length > 0));
    rbUser.setOnCheckedChangeListener(new EventDetailEditFragmentLambda8(this, context, actions.editAll ? 2 : 1));

    if (actions.attach) {
      keyThread = new EventDetailEditFragmentClosure2(this, context);
      keyThread.start();
      attachmentAdd.setOnClickListener(new EventDetailEditFragmentLambda2(this, 12));
    } else {
      attachmentRow.setVisibility(View.GONE);
      attachmentView.setVisibility(View.GONE);
      attachmentDivider.setVisibility(View.GONE);
    }

    startCalendar = new GregorianCalendar();
    endCalendar = new GregorianCalendar();
    publishCalendar = new GregorianCalendar();
    reminderCalendar = new GregorianCalendar();
    responseuntilCalendar = new GregorianCalendar();
    // New event: start is the next full hour and the end one hour later, e.g. at 14:37:20 the
    // start becomes 15:00:20 (seconds are kept) and the end 16:00:20.
    if (mEventID <= 0) {
      Logger.log("EventDetailEdit", Log.DEBUG, "eventid=0, new event");
      startCalendar.add(Calendar.HOUR_OF_DAY, 1);
      startCalendar.set(Calendar.MINUTE, 0);
      endCalendar.setTime(startCalendar.getTime());
      endCalendar.add(Calendar.HOUR_OF_DAY, 1);
      // Response type position 1 is the default for new events; rbAll is preselected only when the
      // user may send to all, otherwise no receiver is chosen and Done shows an error toast.
      responseSpinner.setSelection(1);
      rbAll.setChecked(rbAll.isEnabled());
      attachments = new ArrayList<>();
    } else {
      // A missing event object and a missing event id both end in the error toast and dismissal.
      Eventobject eventobject = bestandsdaten.getCentralEventobject(mUcr);
      mEventitem = eventobject == null ? null : eventobject.getEvent(mEventID);
      if (mEventitem == null) {
        Toast.makeText(context, R.string.edf_errortoast_item, Toast.LENGTH_LONG).show();
        Logger.log("EventDetailEdit", Log.ERROR, "mEventitem not found: " + mEventID);
        dismiss();
        return rootView;
      }
      fill(mEventitem);
    }
    // Both paths reach here with attachments set; setButtonText then shows all five calendars,
    // untouched ones at the time of opening.
    attachmentSetup();
    setButtonText();
    return rootView;
  }

  /** Puts the values of the event to edit (or duplicate) into the views. */
  private void fill(Eventitem item) {
    ((TextView) rootView.findViewById(R.id.header)).setText(item.title);
    type.setText(item.title);
    address.setText(item.address);
    message.setText(item.displayText);
    fullday.setChecked(item.fullday);
    startCalendar.setTime(item.start);
    endCalendar.setTime(item.end);
    // Without a stored publish date publishCalendar stays at the opening time and is still sent as
    // ts_publish.
    if (item.publishDate != null) publishCalendar.setTime(item.getPublishDate());
    responseSpinner.setSelection(item.responseType);
    customAnswers.setChecked(item.customAnswers);
    limitSurvey.setChecked(item.responseUntil);
    // tsResponse holds seconds; the long literal keeps the product in long arithmetic, e.g. 3600
    // becomes 3,600,000 ms.
    if (item.responseUntil) responseuntilCalendar.setTime(new Date(item.tsResponse * 1000L));
    spinnerNumbers.setSelection(item.showResultCount);
    spinnerNames.setSelection(item.showResultNames);
    // 3 and 4 are the same codes onClick sends for group and user receivers; any other type falls
    // back to all, if that radio is enabled.
    if (item.notificationType == 3) {
      rbGroup.setChecked(true);
      check(groupBoxes, item.groups);
    } else if (item.notificationType == 4) {
      rbUser.setChecked(true);
      check(userBoxes, item.userClusterRelation);
    } else {
      rbAll.setChecked(rbAll.isEnabled());
    }
    // Reminder values are loaded only when the event sends a reminder; the checkbox is set
    // afterwards either way.
    if (item.sendReminder) {
      reminderDate = item.reminderDate;
      reminderCalendar.setTime(reminderDate);
      reminderPush.setChecked(item.reminderSendPush);
      reminderEmail.setChecked(item.reminderSendEmail);
      reminderSpinner.setSelection(item.reminderNotificationFilter);
    }
    reminderCB.setChecked(item.sendReminder);
    // Copied into a fresh ArrayList because Arrays.asList is fixed-size, so adding or removing
    // attachments does not throw.
    attachments = item.attachments == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(item.attachments));
  }

  /**
   * Ticks every box whose id is in ids and never unticks; null arrays or null boxes are skipped
   * and ids with no box are ignored, e.g. ids {2, 9} with boxes 1, 2, 3 tick only box 2.
   */
  private static void check(IdCheckBox[] boxes, int[] ids) {
    if (boxes == null || ids == null) return;
    for (IdCheckBox box : boxes) {
      for (int id : ids) {
        if (box != null && box.id == id) box.setChecked(true);
      }
    }
  }

  private Button button(int id, int kind) {
    Button button = rootView.findViewById(id);
    button.setOnClickListener(new EventDetailEditFragmentLambda2(this, kind));
    return button;
  }

  private Spinner spinner(int id, int entries) {
    Spinner spinner = rootView.findViewById(id);
    ArrayAdapter<CharSequence> adapter =
        ArrayAdapter.createFromResource(getContext(), entries, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(R.layout.dropwdownspinner);
    spinner.setAdapter(adapter);
    return spinner;
  }

  /** Date picker for the calendar of {@link #datesetting}; no day before today (before the start for the end). */
  public void datePickerWithConstraints(Calendar c) {
    // DateValidatorPointForward accepts days at or after the bound, and picker days are UTC
    // midnight values, so the bound moves back a day: if now is 15:00 on day D, the bound is 15:00
    // on D−1, D's midnight passes and D−1's fails.
    long from = datesetting == Datesetting.END ? startCalendar.getTimeInMillis() : System.currentTimeMillis();
    CalendarConstraints constraints = new CalendarConstraints.Builder()
        .setValidator(DateValidatorPointForward.from(from - 24 * 3600 * 1000L)).build();
    PickerUtility.showDatePicker(getParentFragmentManager(), c.getTimeInMillis(), constraints)
        .addOnPositiveButtonClickListener(new EventDetailEditFragmentLambda29(this, 0));
  }

  /**
   * Maps each setting to its calendar; REMINDER falls to the default branch.
   */
  private Calendar calendarOf(Datesetting setting) {
    switch (setting) {
      case START:
        return startCalendar;
      case END:
        return endCalendar;
      case PUBLISH:
        return publishCalendar;
      case RESPONSEUNTIL:
        return responseuntilCalendar;
      default:
        return reminderCalendar;
    }
  }

  /**
   * month is zero-based as in Calendar.set; hour and minute are kept, and all buttons are redrawn.
   */
  public void onDateSet(int year, int month, int day) {
    calendarOf(datesetting).set(year, month, day);
    setButtonText();
  }

  /**
   * Seconds and milliseconds are left as they were, e.g. a new event keeps the seconds from its
   * opening time.
   */
  public void onTimeSet(int hourOfDay, int minute) {
    Calendar calendar = calendarOf(datesetting);
    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendar.set(Calendar.MINUTE, minute);
    setButtonText();
  }

  public void setButtonText() {
    // Rows follow Datesetting order: column 0 is the date button, column 1 the time button.
    Button[][] buttons = {{startDate, startclock}, {endDate, endclock}, {publishDate, publishclock},
        {responseDate, responseclock}, {reminderDateButton, reminderclock}};
    for (Datesetting setting : Datesetting.values()) {
      Calendar calendar = calendarOf(setting);
      buttons[setting.ordinal()][0].setText(Bestandsdaten.getFormattedDate(calendar));
      buttons[setting.ordinal()][1].setText(Bestandsdaten.getFormattedTime(calendar));
    }
  }

  /** Done: sends the event (PUT for an edit, POST for a new or duplicated one) with its new attachments. */
  @Override
  public void onClick(View v) {
    // The trimmed title must not be empty, but the title is sent untrimmed, unlike the address.
    if (type.getText().toString().trim().isEmpty()) {
      type.setError(getString(R.string.adf_error));
      return;
    }
    try {
      // content holds Event plus the top-level receiver ids and Reminder; event holds the fields
      // of the event itself.
      JSONObject content = new JSONObject();
      // Times go out as whole seconds by integer division, e.g. 1,700,000,000,999 ms becomes
      // 1,700,000,000; ts_publish and ts_response are sent whether or not a publish date or limit
      // applies.
      JSONObject event = new JSONObject()
          .put("title", type.getText().toString())
          .put("text", message.getText().toString())
          .put("address", address.getText().toString().trim())
          .put("fullday", fullday.isChecked())
          .put("start", startCalendar.getTimeInMillis() / 1000)
          .put("end", endCalendar.getTimeInMillis() / 1000)
          .put("ts_publish", publishCalendar.getTimeInMillis() / 1000)
          .put("response_type", responseSpinner.getSelectedItemPosition())
          .put("custom_answers", customAnswers.isChecked())
          .put("response_until", limitSurvey.isChecked())
          .put("ts_response", responseuntilCalendar.getTimeInMillis() / 1000)
          .put("show_result_count", spinnerNumbers.getSelectedItemPosition())
          .put("show_result_names", spinnerNames.getSelectedItemPosition())
          .put("send_reminder", reminderCB.isChecked());
      // Group or user receivers need at least one ticked box; none ticked, or no boxes, shows an
      // error and sends nothing, and with no radio checked the request is refused too.
      if (rbGroup.isChecked() || rbUser.isChecked()) {
        JSONArray ids = new JSONArray();
        IdCheckBox[] boxes = rbGroup.isChecked() ? groupBoxes : userBoxes;
        for (IdCheckBox box : boxes == null ? new IdCheckBox[0] : boxes) {
          if (box != null && box.isChecked()) ids.put(box.id);
        }
        if (ids.length() == 0) {
          Toast.makeText(getActivity(), rbGroup.isChecked() ? R.string.adf_error_group : R.string.adf_error_nouser,
              Toast.LENGTH_LONG).show();
          return;
        }
        // Ids go beside Event, under usingGroups or usingUserClusterRelations, while
        // notification_type 3 or 4 goes into the event.
        content.put(rbGroup.isChecked() ? "usingGroups" : "usingUserClusterRelations", ids);
        event.put("notification_type", rbGroup.isChecked() ? 3 : 4);
      } else if (rbAll.isChecked()) {
        event.put("notification_type", 2);
      } else {
        Toast.makeText(getActivity(), R.string.adf_error_notrans, Toast.LENGTH_LONG).show();
        return;
      }
      // The reminder is a separate top-level object, sent only while reminderCB is checked.
      if (reminderCB.isChecked()) {
        content.put("Reminder", new JSONObject().put("ts", reminderCalendar.getTimeInMillis() / 1000)
            .put("send_push", reminderPush.isChecked()).put("send_mail", reminderEmail.isChecked())
            .put("notification_filter", reminderSpinner.getSelectedItemPosition()));
      }
      // A duplicate never carries an id, so it is created anew even when mEventID is positive.
      boolean edit = mEventID > 0 && !duplicate;
      if (edit) event.put("id", mEventID);
      content.put("Event", event);
      Logger.log("EventDetailEdit", Log.DEBUG, (edit ? "edit event: " : "new event: ") + content);
      FragmentActivity activity = getActivity();
      // Only with MainActivity is the request started; the last argument is 0 for an edit or 2 for
      // a new event, plus 1 when files is empty, so a new event without files gives 3. Dismissal
      // does not wait for the thread; with any other activity nothing is sent and the dialog
      // stays.
      if (activity instanceof MainActivity) {
        new Thread(new EventDetailEditFragmentLambda21(this, (MainActivity) activity, content.toString(),
            (edit ? 0 : 2) + (files.isEmpty() ? 1 : 0))).start();
        dismiss();
      }
    } catch (JSONException e) {
      // A JSON failure leaves the dialog open with a generic error toast.
      Logger.log("EventDetailEdit", Log.ERROR, "done failed " + e.getMessage(), e);
      Toast.makeText(getActivity(), R.string.adf_error, Toast.LENGTH_LONG).show();
    }
  }
}
