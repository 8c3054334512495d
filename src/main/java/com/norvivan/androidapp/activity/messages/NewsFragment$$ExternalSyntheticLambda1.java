/*
 * Handles taps for many fragments through one listener type, with `$r8$classId` choosing which
 * branch of onClick runs. Cases 0 and 3 send a read-all request for news or alarms. Cases 1, 5, 6,
 * 7, 10, 12 and default copy a MaterialTimePicker's hour and minute into a fragment's calendar and
 * refresh the matching clock view. Cases 2, 4 and 8 build a bottom sheet whose entries depend on
 * the item's editable flag, cases 11 and 13 open a consumer list dialog, and case 9 shows a toast.
 * The type of the captured object must match what the chosen branch casts it to, or the click
 * throws a ClassCastException.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.ANEItem;
import com.norvivan.androidapp.models.ReportType;
import com.norvivan.androidapp.models.User;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final /* synthetic */ class NewsFragment$$ExternalSyntheticLambda1 implements View.OnClickListener {

    /**
     * Picks the branch in onClick: 0 to 13 each have their own case, and any other value falls
     * through to default, the report time picker.
     */
    public final /* synthetic */ int $r8$classId;

    /**
     * Cast to a different fragment subclass in each branch, so it must be the class that the
     * chosen case expects.
     */
    public final /* synthetic */ Fragment f$0;

    /**
     * Holds a Context, MaterialTimePicker, User or String, depending on which case will run.
     */
    public final /* synthetic */ Object f$1;

    /**
     * Both constructors fill the same three fields, so later clicks see no difference between
     * them.
     */
    public /* synthetic */ NewsFragment$$ExternalSyntheticLambda1(Fragment fragment, Object captured, int classId) {
        this.$r8$classId = classId;
        this.f$0 = fragment;
        this.f$1 = captured;
    }

    /**
     * Stores the fragment and context in the same fields as the three-argument constructor, which
     * suits the cases that read f$1 as a Context (0, 2, 3, 4 and 8).
     */
    public /* synthetic */ NewsFragment$$ExternalSyntheticLambda1(AbstractDetailFragment abstractDetailFragment, Context context, boolean flag, int classId) {
        this.$r8$classId = classId;
        this.f$0 = abstractDetailFragment;
        this.f$1 = context;
    }

    @Override
    public final void onClick(View view) {
        // Set to true only in cases 11 and 13; every other branch ignores it.
        boolean canViewReadStatus = false;
        Object captured = this.f$1;
        Fragment fragment = this.f$0;
        switch (this.$r8$classId) {
            case 0: {
                NewsFragment newsFragment = (NewsFragment) fragment;
                Context context = (Context) captured;
                // Hides the tapped view before the request starts, so it cannot be tapped again
                // while the read-all call runs.
                view.setVisibility(View.INVISIBLE);
                Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(newsFragment.getContext(), false);
                // With several UCRs the request is scoped to the active one, for example activeUCR
                // 42 gives "...read-all?ucr=42"; with a single UCR no parameter is sent.
                if (bestandsdaten.multipleUCR) {
                    // Action is an inner class of the fragment, so each request is tied to this
                    // fragment instance and runs with the one URL passed in the array.
                    newsFragment.new Action(context).execute(new String[]{"https://app.messaging.example/api/v2/news/read-all?ucr=" + bestandsdaten.activeUCR});
                } else {
                    newsFragment.new Action(context).execute(new String[]{"https://app.messaging.example/api/v2/news/read-all"});
                }
                return;
            }

            case 1: {
                AlarmDetailEditFragment alarmDetailEditFragment = (AlarmDetailEditFragment) fragment;
                MaterialTimePicker picker = (MaterialTimePicker) captured;
                int hourOfDay = picker.getHour();
                int minute = picker.getMinute();
                AlarmDetailEditFragment.Datesetting datesetting = alarmDetailEditFragment.datesetting;
                if (datesetting != null) {
                    // Only ordinal 0 changes the publish calendar; any other non-null setting
                    // leaves the calendar alone but still clears datesetting below.
                    if (datesetting.ordinal() == 0) {
                        // Calendar field 11 is HOUR_OF_DAY and 12 is MINUTE, so a pick of 14:05
                        // sets 14 and 5 and keeps the calendar's date and seconds.
                        alarmDetailEditFragment.publishCalendar.set(11, hourOfDay);
                        alarmDetailEditFragment.publishCalendar.set(12, minute);
                        // Records that the user changed the time, which other code in the fragment
                        // can read.
                        alarmDetailEditFragment.timeChanged = true;
                        alarmDetailEditFragment.setTime(alarmDetailEditFragment.publishCalendar, alarmDetailEditFragment.publishClock);
                    }
                } else {
                    // With no datesetting there is no target calendar, so the pick is dropped, an
                    // error is logged and a long toast (duration 1) is shown.
                    Logger.log("AlarmDetailEdit", 6, "OnTime datesetting null");
                    Toast.makeText(alarmDetailEditFragment.getActivity(), R.string.pef_error_datesetting, 1).show();
                }
                // Cleared on every path, so each picker must set datesetting again before it is
                // shown.
                alarmDetailEditFragment.datesetting = null;
                return;
            }

            case 2: {
                AlarmDetailFragment alarmDetailFragment = (AlarmDetailFragment) fragment;
                Context context = (Context) captured;
                // Without a loaded alarm item no sheet is built and the tap is only logged.
                if (alarmDetailFragment.mAlarmitem != null) {
                    boolean editable = alarmDetailFragment.mAlarmitem.editable;
                    AlarmDetailFragment.AlarmBottomDialog alarmBottomDialog = alarmDetailFragment.new AlarmBottomDialog(context);
                    Logger.log("AlarmDetailFragment", 3, "new Alarmdialog");
                    View sheetView = View.inflate(alarmBottomDialog.getContext(), R.layout.bsdialog_alarm, null);
                    alarmBottomDialog.setContentView(sheetView);
                    TextView editItem = (TextView) sheetView.findViewById(R.id.sheet_item_edit);
                    TextView archiveItem = (TextView) sheetView.findViewById(R.id.sheet_archive);
                    TextView closeItem = (TextView) sheetView.findViewById(R.id.sheet_item_close);
                    TextView duplicateItem = (TextView) sheetView.findViewById(R.id.sheet_item_duplicate);
                    // Duplicate is always offered; the last constructor argument picks the action,
                    // 0 for duplicate, 1 for archive, 2 for edit and 3 for close.
                    duplicateItem.setOnClickListener(new AlarmBottomDialogClickListener(alarmBottomDialog, alarmDetailFragment, 0));
                    Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(context, false);
                    // The central user for the fragment's UCR supplies the report permission
                    // checked below, so it must exist for that UCR.
                    User centralUser = bestandsdaten.getCentralUser(alarmDetailFragment.mUcr);
                    // Archive and edit appear only for editable alarms; otherwise both are removed
                    // from the layout with GONE.
                    if (editable) {
                        archiveItem.setVisibility(View.VISIBLE);
                        archiveItem.setOnClickListener(new AlarmBottomDialogClickListener(alarmBottomDialog, alarmDetailFragment, 1));
                        editItem.setVisibility(View.VISIBLE);
                        editItem.setOnClickListener(new AlarmBottomDialogClickListener(alarmBottomDialog, alarmDetailFragment, 2));
                    } else {
                        archiveItem.setVisibility(View.GONE);
                        editItem.setVisibility(View.GONE);
                    }
                    // Close stays hidden when the user lacks the report right, or when the active
                    // central UCR exists and is a super UCR; it is shown only when report is
                    // allowed and the active UCR is not super.
                    if (!centralUser.access.alarmActions.report || (bestandsdaten.getCentralUCR(bestandsdaten.activeUCR) != null && bestandsdaten.getCentralUCR(bestandsdaten.activeUCR).isSuper())) {
                        closeItem.setVisibility(View.GONE);
                    } else {
                        closeItem.setVisibility(View.VISIBLE);
                        closeItem.setOnClickListener(new AlarmBottomDialogClickListener(alarmBottomDialog, alarmDetailFragment, 3));
                    }
                    // Shown only after every entry's visibility and listener is set, so the sheet
                    // opens in its final state.
                    alarmBottomDialog.show();
                } else {
                    Logger.log("mAlarmitem in onclick");
                }
                return;
            }

            case 3: {
                AlarmFragment alarmFragment = (AlarmFragment) fragment;
                Context context = (Context) captured;
                // Same flow as case 0 but for alarms: the read-all button is hidden first, then
                // the alarm endpoint is called, scoped by UCR when there are several.
                alarmFragment.unreadAll.setVisibility(View.INVISIBLE);
                Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(alarmFragment.getContext(), false);
                if (bestandsdaten.multipleUCR) {
                    alarmFragment.new Action(context).execute(new String[]{"https://app.messaging.example/api/v2/alarms/read-all?ucr=" + bestandsdaten.activeUCR});
                } else {
                    alarmFragment.new Action(context).execute(new String[]{"https://app.messaging.example/api/v2/alarms/read-all"});
                }
                return;
            }

            case 4: {
                EventDetailFragment eventDetailFragment = (EventDetailFragment) fragment;
                Context context = (Context) captured;
                FragmentActivity activity = EventDetailFragment.mActivity;
                // Reads mEventitem without a null check, so the event item must be loaded before
                // this tap.
                boolean editable = eventDetailFragment.mEventitem.editable;
                // EventBottomDialog is created without the fragment instance, unlike the alarm and
                // news dialogs, which are inner classes.
                EventDetailFragment.EventBottomDialog eventBottomDialog = new EventDetailFragment.EventBottomDialog(context);
                Logger.log("EventDetailFragment", 3, "new Eventdialog");
                View sheetView = View.inflate(eventBottomDialog.getContext(), R.layout.bsdialog_event, null);
                eventBottomDialog.setContentView(sheetView);
                TextView editItem = (TextView) sheetView.findViewById(R.id.sheet_item_edit);
                TextView archiveItem = (TextView) sheetView.findViewById(R.id.sheet_archive);
                TextView reminderItem = (TextView) sheetView.findViewById(R.id.sheet_item_reminder);
                TextView duplicateItem = (TextView) sheetView.findViewById(R.id.sheet_item_duplicate);
                // Duplicate is always offered with action 0; editable events also get archive 1,
                // reminder 2 and edit 3.
                duplicateItem.setOnClickListener(new EventBottomDialogClickListener(eventBottomDialog, eventDetailFragment, 0));
                if (editable) {
                    archiveItem.setVisibility(View.VISIBLE);
                    archiveItem.setOnClickListener(new EventBottomDialogClickListener(eventBottomDialog, eventDetailFragment, 1));
                    reminderItem.setVisibility(View.VISIBLE);
                    reminderItem.setOnClickListener(new EventBottomDialogClickListener(eventBottomDialog, eventDetailFragment, 2));
                    editItem.setVisibility(View.VISIBLE);
                    editItem.setOnClickListener(new EventBottomDialogClickListener(eventBottomDialog, eventDetailFragment, 3));
                } else {
                    // Non-editable events lose all three editing entries, leaving only duplicate.
                    reminderItem.setVisibility(View.GONE);
                    archiveItem.setVisibility(View.GONE);
                    editItem.setVisibility(View.GONE);
                }
                eventBottomDialog.show();
                return;
            }
            case 5: {
                MCEditFragment mcEditFragment = (MCEditFragment) fragment;
                MaterialTimePicker picker = (MaterialTimePicker) captured;
                int hourOfDay = picker.getHour();
                int minute = picker.getMinute();
                MCEditFragment.Datesetting datesetting = mcEditFragment.datesetting;
                if (datesetting != null) {
                    // Ordinal 0 sets the access start, 1 the access end and 2 the delete time; any
                    // other ordinal changes nothing but still clears datesetting.
                    int ordinal = datesetting.ordinal();
                    if (ordinal == 0) {
                        mcEditFragment.startCalendar.set(11, hourOfDay);
                        mcEditFragment.startCalendar.set(12, minute);
                        mcEditFragment.setTime(mcEditFragment.startCalendar, mcEditFragment.accessStartClock);
                    } else if (ordinal == 1) {
                        mcEditFragment.endCalendar.set(11, hourOfDay);
                        mcEditFragment.endCalendar.set(12, minute);
                        mcEditFragment.setTime(mcEditFragment.endCalendar, mcEditFragment.accessEndClock);
                    } else if (ordinal == 2) {
                        mcEditFragment.deleteCalendar.set(11, hourOfDay);
                        mcEditFragment.deleteCalendar.set(12, minute);
                        mcEditFragment.setTime(mcEditFragment.deleteCalendar, mcEditFragment.deleteClock);
                    }
                } else {
                    Logger.log("MCEdit", 6, "OnTime datesetting null");
                    Toast.makeText(mcEditFragment.getActivity(), R.string.pef_error_datesetting, 1).show();
                }
                mcEditFragment.datesetting = null;
                return;
            }

            case 6: {
                MCSettingsDialog mcSettingsDialog = (MCSettingsDialog) fragment;
                MaterialTimePicker picker = (MaterialTimePicker) captured;
                int hourOfDay = picker.getHour();
                int minute = picker.getMinute();
                MCSettingsDialog.Datesetting datesetting = mcSettingsDialog.datesetting;
                if (datesetting != null) {
                    // The settings dialog handles only ordinals 0 and 1, the silent start and end
                    // times.
                    int ordinal = datesetting.ordinal();
                    if (ordinal == 0) {
                        mcSettingsDialog.startCalendar.set(11, hourOfDay);
                        mcSettingsDialog.startCalendar.set(12, minute);
                        mcSettingsDialog.setTime(mcSettingsDialog.startCalendar, mcSettingsDialog.silentStartClock);
                    } else if (ordinal == 1) {
                        mcSettingsDialog.endCalendar.set(11, hourOfDay);
                        mcSettingsDialog.endCalendar.set(12, minute);
                        mcSettingsDialog.setTime(mcSettingsDialog.endCalendar, mcSettingsDialog.silentEndClock);
                    }
                } else {
                    Logger.log("MCEdit", 6, "OnTime datesetting null");
                    Toast.makeText(mcSettingsDialog.getActivity(), R.string.pef_error_datesetting, 1).show();
                }
                mcSettingsDialog.datesetting = null;
                return;
            }
            case 7: {
                NewsDetailEditFragment newsDetailEditFragment = (NewsDetailEditFragment) fragment;
                MaterialTimePicker picker = (MaterialTimePicker) captured;
                int hourOfDay = picker.getHour();
                int minute = picker.getMinute();
                NewsDetailEditFragment.Datesetting datesetting = newsDetailEditFragment.datesetting;
                if (datesetting != null) {
                    int ordinal = datesetting.ordinal();
                    if (ordinal == 0) {
                        // calendar is a static field of NewsDetailEditFragment, so this write is
                        // seen by every instance, while publishCalendar and archiveCalendar belong
                        // to this fragment.
                        NewsDetailEditFragment.calendar.set(11, hourOfDay);
                        NewsDetailEditFragment.calendar.set(12, minute);
                        newsDetailEditFragment.setTime(NewsDetailEditFragment.calendar, newsDetailEditFragment.dateClock);
                    } else if (ordinal == 1) {
                        newsDetailEditFragment.publishCalendar.set(11, hourOfDay);
                        newsDetailEditFragment.publishCalendar.set(12, minute);
                        newsDetailEditFragment.setTime(newsDetailEditFragment.publishCalendar, newsDetailEditFragment.publishclock);
                    } else if (ordinal == 2) {
                        newsDetailEditFragment.archiveCalendar.set(11, hourOfDay);
                        newsDetailEditFragment.archiveCalendar.set(12, minute);
                        newsDetailEditFragment.setTime(newsDetailEditFragment.archiveCalendar, newsDetailEditFragment.archiveclock);
                    }
                } else {
                    Logger.log("NewsDetailEdit", 6, "OnTime datesetting null");
                    Toast.makeText(newsDetailEditFragment.getActivity(), R.string.pef_error_datesetting, 1).show();
                }
                // dateChanged is set on every confirmation, including the path where datesetting
                // was null and nothing was updated.
                newsDetailEditFragment.dateChanged = true;
                newsDetailEditFragment.datesetting = null;
                return;
            }

            case 8: {
                NewsDetailFragment newsDetailFragment = (NewsDetailFragment) fragment;
                Context context = (Context) captured;
                FragmentActivity activity = NewsDetailFragment.mActivity;
                boolean editable = newsDetailFragment.mNewsitem.editable;
                NewsDetailFragment.NewsBottomDialog newsBottomDialog = newsDetailFragment.new NewsBottomDialog(context);
                Logger.log("NewsDetailFragment", 3, "new Newsdialog");
                View sheetView = View.inflate(newsBottomDialog.getContext(), R.layout.bsdialog_news, null);
                newsBottomDialog.setContentView(sheetView);
                TextView editItem = (TextView) sheetView.findViewById(R.id.sheet_item_edit);
                TextView archiveItem = (TextView) sheetView.findViewById(R.id.sheet_archive);
                TextView duplicateItem = (TextView) sheetView.findViewById(R.id.sheet_item_duplicate);
                // Duplicate uses action 0, archive 1 and edit 2 on the news dialog's own listener
                // type.
                duplicateItem.setOnClickListener(new NewsDetailFragment$NewsBottomDialog$$ExternalSyntheticLambda0(newsBottomDialog, newsDetailFragment, 0));
                // Editable news shows archive and edit; otherwise only duplicate remains visible.
                if (editable) {
                    archiveItem.setVisibility(View.VISIBLE);
                    archiveItem.setOnClickListener(new NewsDetailFragment$NewsBottomDialog$$ExternalSyntheticLambda0(newsBottomDialog, newsDetailFragment, 1));
                    editItem.setVisibility(View.VISIBLE);
                    editItem.setOnClickListener(new NewsDetailFragment$NewsBottomDialog$$ExternalSyntheticLambda0(newsBottomDialog, newsDetailFragment, 2));
                } else {
                    archiveItem.setVisibility(View.GONE);
                    editItem.setVisibility(View.GONE);
                }
                newsBottomDialog.show();
                return;
            }

            case 9: {
                Fragment alarmDetailFragment = (AlarmDetailFragment) fragment;
                String message = (String) captured;
                // The captured String is shown as it is in a long toast.
                Toast.makeText(alarmDetailFragment.getContext(), message, 1).show();
                return;
            }

            case 10: {
                AlarmReportFragment alarmReportFragment = (AlarmReportFragment) fragment;
                MaterialTimePicker picker = (MaterialTimePicker) captured;
                int hourOfDay = picker.getHour();
                int minute = picker.getMinute();
                // AlarmReportFragment.calendar is static; dateChanged is set before setTime()
                // refreshes the displayed time.
                AlarmReportFragment.calendar.set(11, hourOfDay);
                AlarmReportFragment.calendar.set(12, minute);
                alarmReportFragment.dateChanged = true;
                alarmReportFragment.setTime();
                return;
            }

            case 11: {
                EventDetailFragment eventDetailFragment = (EventDetailFragment) fragment;
                User user = (User) captured;
                ANEItem eventItem = eventDetailFragment.mEventitem;
                int[] ucrAddressed = eventItem.ucrAddressed;
                int[] ucrRead = eventItem.ucrRead;
                int read = user.access.eventFields.read;
                // && binds tighter than ||, so a read level of 2 always allows the read status and
                // 1 allows it only for editable items; for example read 1 on a non-editable event
                // gives false.
                if (read == 2 || read == 1 && eventItem.editable) {
                    canViewReadStatus = true;
                }
                String title = eventItem.title;
                // If no support fragment manager is available the tap does nothing.
                FragmentManager supFragmentManager = eventDetailFragment.getSupFragmentManager();
                if (supFragmentManager != null) {
                    FragmentTransaction transaction = supFragmentManager.beginTransaction();
                    // Any dialog already under EDIT_TAG is removed in the same transaction, so at
                    // most one fragment holds that tag, and addToBackStack lets Back undo the
                    // change.
                    Fragment editFragment = supFragmentManager.findFragmentByTag("EDIT_TAG");
                    if (editFragment != null) {
                        transaction.remove(editFragment);
                    }
                    transaction.addToBackStack(null);
                    // show(transaction, tag) adds the dialog under EDIT_TAG and commits the
                    // transaction built above.
                    ConsumerListFragment.newInstance(ucrAddressed, ucrRead, canViewReadStatus, title).show(transaction, "EDIT_TAG");
                }
                return;
            }
            case 12: {
                EventReminderFragment eventReminderFragment = (EventReminderFragment) fragment;
                MaterialTimePicker picker = (MaterialTimePicker) captured;
                int hourOfDay = picker.getHour();
                int minute = picker.getMinute();
                // Same pattern as case 10, using EventReminderFragment's static calendar, but
                // without a changed flag.
                EventReminderFragment.calendar.set(11, hourOfDay);
                EventReminderFragment.calendar.set(12, minute);
                eventReminderFragment.setTime();
                return;
            }

            case 13: {
                NewsDetailFragment newsDetailFragment = (NewsDetailFragment) fragment;
                User user = (User) captured;
                ANEItem newsItem = newsDetailFragment.mNewsitem;
                int[] ucrAddressed = newsItem.ucrAddressed;
                int[] ucrRead = newsItem.ucrRead;
                int read = user.access.newsFields.read;
                // Same read rule as case 11, using the news read level instead of the event one.
                if (read == 2 || read == 1 && newsItem.editable) {
                    canViewReadStatus = true;
                }
                String title = newsItem.title;
                // Unlike case 11, this uses getFragmentManager() directly with no null check, so
                // the fragment must be attached.
                FragmentTransaction transaction = newsDetailFragment.getFragmentManager().beginTransaction();
                Fragment editFragment = newsDetailFragment.getFragmentManager().findFragmentByTag("EDIT_TAG");
                if (editFragment != null) {
                    transaction.remove(editFragment);
                }
                transaction.addToBackStack(null);
                ConsumerListFragment.newInstance(ucrAddressed, ucrRead, canViewReadStatus, title).show(transaction, "EDIT_TAG");
                return;
            }

            default: {
                ReportDetailFragment reportDetailFragment = (ReportDetailFragment) fragment;
                MaterialTimePicker picker = (MaterialTimePicker) captured;
                int hourOfDay = picker.getHour();
                int minute = picker.getMinute();
                // Logs whether the field already has a calendar and the field type before either
                // path runs.
                Log.i("ReportDetailFragment", (reportDetailFragment.dateFields.calendar != null ? "datefiles.calender not null" : "datefiles.calender null") + " type: " + reportDetailFragment.dateFields.type);
                ReportType.Fields dateFields = reportDetailFragment.dateFields;
                Calendar calendar = dateFields.calendar;
                // An existing calendar keeps its date; only hour and minute are replaced.
                if (calendar != null) {
                    calendar.set(11, hourOfDay);
                    dateFields.calendar.set(12, minute);
                } else {
                    // A new GregorianCalendar starts at the current date and time, so the date and
                    // seconds come from the moment of the pick.
                    dateFields.calendar = new GregorianCalendar();
                    dateFields.calendar.set(11, hourOfDay);
                    dateFields.calendar.set(12, minute);
                    // Only date-time fields also show the freshly created date on their date button
                    if (dateFields.type == ReportType.FieldType.DATETIME) {
                        // The date button is found by the field's id as its tag and is filled only
                        // when a new calendar was created for a DATETIME field.
                        Button dateButton = (Button) reportDetailFragment.linearLayout.findViewWithTag(dateFields.id);
                        dateButton.setText(Bestandsdaten.diveraDayFormat.format(dateFields.calendar.getTime()));
                    } else {
                        Log.i("ReportDetailFragment", "dont set");
                    }
                }
                // Hour and minute are read back from the calendar rather than the picker, so the
                // button shows what was actually stored.
                int minuteValue = dateFields.calendar.get(12);
                int hourValue = dateFields.calendar.get(11);
                // The time button's tag is "t:" followed by the field id, so id 7 looks up "t:7".
                Button timeButton = (Button) reportDetailFragment.linearLayout.findViewWithTag("t:" + dateFields.id);
                // %02d pads to two digits, so 9 hours and 5 minutes become "09:05".
                String timeText = String.format("%02d:%02d", hourValue, minuteValue);
                timeButton.setText(new SpannableString(timeText));
                return;
            }
        }
    }
}
