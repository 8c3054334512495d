/*
 * Handles the positive-button click of a Material date picker for seven dialog fragments, and
 * classId picks the branch. Each branch takes the picked Long of epoch milliseconds and splits it
 * into year, month and day. It builds a GregorianCalendar from those parts, stores it in one of
 * the fragment's calendar fields and sets the button text that shows the date. In fragments with a
 * datesetting field, that field must be set before the picker opens, because it decides which
 * calendar and button change. A successful pick clears it to null. Branches that refuse past dates
 * show a Snackbar on the fragment's rootView and leave datesetting as it was.
 */
package com.norvivan.androidapp.activity.messages;

import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.ReportType;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class MCEditFragmentLambda17 implements MaterialPickerOnPositiveButtonClickListener {
    // selects which fragment's date picker this listener serves
    public final int classId;
    /**
     * Held as a DialogFragment and cast in each branch, so the classId given to the constructor
     * must match the fragment's real class or the cast throws ClassCastException.
     */
    public final DialogFragment fragment;

    public MCEditFragmentLambda17(DialogFragment dialogFragment, int i) {
        this.classId = i;
        this.fragment = dialogFragment;
    }

    @Override // com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
    public final void onPositiveButtonClick(Object obj) {
        int i = this.classId;
        // These defaults give the picked day at 12:00 when no earlier calendar exists. They are
        // used by the MCEdit delete branch and, for the hour, by the news ordinal 0 branch.
        int hour = 12;
        int minute = 0;
        DialogFragment dialogFragment = this.fragment;
        switch (i) {
            case 0:
                MCEditFragment mCEditFragment = (MCEditFragment) dialogFragment;
                // The selection is epoch milliseconds, and only Calendar.YEAR (1), MONTH (2) and
                // DAY_OF_MONTH (5) are taken from it.
                Long mcEditSelection = (Long) obj;
                Calendar mcEditPicked = Calendar.getInstance();
                mcEditPicked.setTimeInMillis(mcEditSelection.longValue());
                // Starts at 23:59 so that picking today passes the past-date check below. Picking
                // today gives today at 23:59, which is not before now. Picking yesterday gives
                // yesterday at 23:59, which is refused.
                GregorianCalendar mcEditDate = new GregorianCalendar(mcEditPicked.get(1), mcEditPicked.get(2), mcEditPicked.get(5), 23, 59);
                MCEditFragment.Datesetting datesetting = mCEditFragment.datesetting;
                MCEditFragment.Datesetting accessStart = MCEditFragment.Datesetting.ACCESS_START;
                // The ACCESS_START setting may lie in the past, and every other setting refuses a
                // day whose 23:59 has already passed. The check uses the 23:59 value, before the
                // stored hour and minute are copied in.
                if (datesetting != accessStart && mcEditDate.before(new GregorianCalendar())) {
                    Logger.log("MCEdit", 3, "Date is before now!");
                    View mcEditRoot = mCEditFragment.rootView;
                    if (mcEditRoot != null) {
                        Snackbar snackbar = Snackbar.make(mcEditRoot, mcEditRoot.getResources().getText(R.string.hint_date_past), 0);
                        snackbar.setAction("Action", (View.OnClickListener) null);
                        snackbar.show();
                    } else {
                        Logger.log("rootview");
                    }
                } else {
                    // Ordinal 0 replaces startCalendar, 1 replaces endCalendar and 2 replaces
                    // deleteCalendar. Each keeps the HOUR_OF_DAY (11) and MINUTE (12) of the
                    // calendar it replaces, so only the day changes. startCalendar and endCalendar
                    // must be non-null for their branches, while deleteCalendar may be null.
                    int mcEditOrdinal = mCEditFragment.datesetting.ordinal();
                    if (mcEditOrdinal != 0) {
                        if (mcEditOrdinal != 1) {
                            if (mcEditOrdinal == 2) {
                                // With no earlier delete calendar, minute stays 0 and hour stays
                                // 12, so the new delete date is the picked day at 12:00.
                                Calendar deleteMinuteSource = mCEditFragment.deleteCalendar;
                                if (deleteMinuteSource != null) {
                                    minute = deleteMinuteSource.get(12);
                                }
                                mcEditDate.set(12, minute);
                                Calendar deleteHourSource = mCEditFragment.deleteCalendar;
                                if (deleteHourSource != null) {
                                    hour = deleteHourSource.get(11);
                                }
                                mcEditDate.set(11, hour);
                                mCEditFragment.deleteCalendar = mcEditDate;
                                // Only this MCEdit branch also calls setTime on the fragment,
                                // passing the new delete date and accessStartClock.
                                mCEditFragment.setTime(mcEditDate, mCEditFragment.accessStartClock);
                            }
                        } else {
                            mcEditDate.set(12, mCEditFragment.endCalendar.get(12));
                            mcEditDate.set(11, mCEditFragment.endCalendar.get(11));
                            mCEditFragment.endCalendar = mcEditDate;
                        }
                    } else {
                        mcEditDate.set(12, mCEditFragment.startCalendar.get(12));
                        mcEditDate.set(11, mCEditFragment.startCalendar.get(11));
                        mCEditFragment.startCalendar = mcEditDate;
                        // A start later than now shows the ndf_errortoast_publish toast, but it is
                        // still kept, because startCalendar was already replaced above.
                        if (mcEditDate.after(new GregorianCalendar())) {
                            Toast.makeText(mCEditFragment.getContext(), R.string.ndf_errortoast_publish, 1).show();
                        } else {
                            Log.i("MCEdit", new GregorianCalendar() + " Date not after " + mcEditDate);
                        }
                    }
                    // A second pass on the same ordinal updates the matching button. A null button
                    // or calendar leaves the label as it is, and only the delete branch logs that
                    // case.
                    int mcEditOrdinalAfter = mCEditFragment.datesetting.ordinal();
                    if (mcEditOrdinalAfter != 0) {
                        if (mcEditOrdinalAfter != 1) {
                            if (mcEditOrdinalAfter == 2) {
                                if (mCEditFragment.deleteButton != null) {
                                    Calendar deleteDate = mCEditFragment.deleteCalendar;
                                    if (deleteDate != null) {
                                        // Bestandsdaten.diveraDayFormat formats every date label
                                        // this listener sets directly, so all buttons show the
                                        // same day format.
                                        mCEditFragment.deleteButton.setText(Bestandsdaten.diveraDayFormat.format(deleteDate.getTime()));
                                    } else {
                                        Logger.log("MCEdit", 6, "calendar null!");
                                    }
                                } else {
                                    Logger.log("MCEdit", 6, "responseuntilButton null!");
                                }
                            }
                        } else {
                            Button accessEndButton = mCEditFragment.accessEndButton;
                            if (accessEndButton != null) {
                                GregorianCalendar endDate = mCEditFragment.endCalendar;
                                if (endDate != null) {
                                    accessEndButton.setText(Bestandsdaten.diveraDayFormat.format(endDate.getTime()));
                                }
                            }
                        }
                    } else {
                        Button accessStartButton = mCEditFragment.accessStartButton;
                        if (accessStartButton != null) {
                            GregorianCalendar startDate = mCEditFragment.startCalendar;
                            if (startDate != null) {
                                accessStartButton.setText(Bestandsdaten.diveraDayFormat.format(startDate.getTime()));
                            }
                        }
                    }
                    // Cleared only after an accepted pick, so the next picker needs datesetting
                    // set again. A refused pick returns before this line and leaves it set.
                    mCEditFragment.datesetting = null;
                }
                return;
            case 1:
                AlarmDetailEditFragment alarmDetailEditFragment = (AlarmDetailEditFragment) dialogFragment;
                Long alarmSelection = (Long) obj;
                Calendar alarmPicked = Calendar.getInstance();
                alarmPicked.setTimeInMillis(alarmSelection.longValue());
                GregorianCalendar alarmDate = new GregorianCalendar(alarmPicked.get(1), alarmPicked.get(2), alarmPicked.get(5), 23, 59);
                // Only ordinal 0 changes anything here, and any other setting is just cleared
                // below. There is no past-date check, and publishCalendar must be non-null.
                if (alarmDetailEditFragment.datesetting.ordinal() == 0) {
                    alarmDate.set(12, alarmDetailEditFragment.publishCalendar.get(12));
                    alarmDate.set(11, alarmDetailEditFragment.publishCalendar.get(11));
                    // timeChanged is set before the future check, so a publish date later than now
                    // still counts as changed even though it shows the toast.
                    alarmDetailEditFragment.timeChanged = true;
                    alarmDetailEditFragment.publishCalendar = alarmDate;
                    if (alarmDate.after(new GregorianCalendar())) {
                        Toast.makeText(alarmDetailEditFragment.getContext(), R.string.ndf_errortoast_publish, 1).show();
                    } else {
                        Log.i("AlarmDetailEdit", new GregorianCalendar() + " Date not after " + alarmDate);
                    }
                }
                if (alarmDetailEditFragment.datesetting.ordinal() == 0) {
                    Button publishButton = alarmDetailEditFragment.publishDate;
                    if (publishButton != null) {
                        GregorianCalendar alarmPublish = alarmDetailEditFragment.publishCalendar;
                        if (alarmPublish != null) {
                            publishButton.setText(Bestandsdaten.diveraDayFormat.format(alarmPublish.getTime()));
                        }
                    }
                }
                // Reached on every path of this branch, so datesetting is always cleared after a
                // pick here.
                alarmDetailEditFragment.datesetting = null;
                return;
            case 2:
                MCSettingsDialog mCSettingsDialog = (MCSettingsDialog) dialogFragment;
                Long settingsSelection = (Long) obj;
                Calendar settingsPicked = Calendar.getInstance();
                settingsPicked.setTimeInMillis(settingsSelection.longValue());
                GregorianCalendar settingsDate = new GregorianCalendar(settingsPicked.get(1), settingsPicked.get(2), settingsPicked.get(5), 23, 59);
                // Same rule as the MCEdit branch: SILENT_START may be in the past, and any other
                // setting refuses a day whose 23:59 has passed.
                if (mCSettingsDialog.datesetting != MCSettingsDialog.Datesetting.SILENT_START && settingsDate.before(new GregorianCalendar())) {
                    Logger.log("MCEdit", 3, "Date is before now!");
                    View settingsRoot = mCSettingsDialog.rootView;
                    if (settingsRoot != null) {
                        Snackbar settingsSnackbar = Snackbar.make(settingsRoot, settingsRoot.getResources().getText(R.string.hint_date_past), 0);
                        settingsSnackbar.setAction("Action", (View.OnClickListener) null);
                        settingsSnackbar.show();
                    } else {
                        Logger.log("rootview");
                    }
                } else {
                    // Ordinal 0 replaces startCalendar and 1 replaces endCalendar, each keeping
                    // its old hour and minute. Any other ordinal changes nothing but still clears
                    // datesetting below.
                    int settingsOrdinal = mCSettingsDialog.datesetting.ordinal();
                    if (settingsOrdinal != 0) {
                        if (settingsOrdinal == 1) {
                            settingsDate.set(12, mCSettingsDialog.endCalendar.get(12));
                            settingsDate.set(11, mCSettingsDialog.endCalendar.get(11));
                            mCSettingsDialog.endCalendar = settingsDate;
                        }
                    } else {
                        settingsDate.set(12, mCSettingsDialog.startCalendar.get(12));
                        settingsDate.set(11, mCSettingsDialog.startCalendar.get(11));
                        mCSettingsDialog.startCalendar = settingsDate;
                        // As with the access start, a silent start later than now shows the toast
                        // and is still kept.
                        if (settingsDate.after(new GregorianCalendar())) {
                            Toast.makeText(mCSettingsDialog.getContext(), R.string.ndf_errortoast_publish, 1).show();
                        } else {
                            Log.i("MCEdit", new GregorianCalendar() + " Date not after " + settingsDate);
                        }
                    }
                    // Sets only the silent start or silent end button; a null button or calendar
                    // is skipped without logging.
                    int settingsOrdinalAfter = mCSettingsDialog.datesetting.ordinal();
                    if (settingsOrdinalAfter != 0) {
                        if (settingsOrdinalAfter == 1) {
                            Button silentEndButton = mCSettingsDialog.silentEndButton;
                            if (silentEndButton != null) {
                                GregorianCalendar silentEnd = mCSettingsDialog.endCalendar;
                                if (silentEnd != null) {
                                    silentEndButton.setText(Bestandsdaten.diveraDayFormat.format(silentEnd.getTime()));
                                }
                            }
                        }
                    } else {
                        Button silentStartButton = mCSettingsDialog.silentStartButton;
                        if (silentStartButton != null) {
                            GregorianCalendar silentStart = mCSettingsDialog.startCalendar;
                            if (silentStart != null) {
                                silentStartButton.setText(Bestandsdaten.diveraDayFormat.format(silentStart.getTime()));
                            }
                        }
                    }
                    mCSettingsDialog.datesetting = null;
                }
                return;
            case 3:
                NewsDetailEditFragment newsDetailEditFragment = (NewsDetailEditFragment) dialogFragment;
                Long newsSelection = (Long) obj;
                Calendar newsPicked = Calendar.getInstance();
                newsPicked.setTimeInMillis(newsSelection.longValue());
                GregorianCalendar newsDate = new GregorianCalendar(newsPicked.get(1), newsPicked.get(2), newsPicked.get(5), 23, 59);
                // PUBLISH may be in the past, and any other setting is refused when the picked
                // day's 23:59 has passed.
                if (newsDetailEditFragment.datesetting != NewsDetailEditFragment.Datesetting.PUBLISH && newsDate.before(new GregorianCalendar())) {
                    Logger.log("NewsDetailEdit", 3, "Date is before now!");
                    View newsRoot = newsDetailEditFragment.rootView;
                    if (newsRoot != null) {
                        Snackbar newsSnackbar = Snackbar.make(newsRoot, newsRoot.getResources().getText(R.string.hint_date_past), 0);
                        newsSnackbar.setAction("Action", (View.OnClickListener) null);
                        newsSnackbar.show();
                    } else {
                        Logger.log("rootview");
                    }
                } else {
                    // Ordinal 0 writes the static NewsDetailEditFragment.calendar, which every
                    // instance shares. Ordinal 1 writes publishCalendar and 2 writes
                    // archiveCalendar. Ordinals 1 and 2 need their calendar to be non-null because
                    // its time is copied.
                    int newsOrdinal = newsDetailEditFragment.datesetting.ordinal();
                    if (newsOrdinal != 0) {
                        if (newsOrdinal != 1) {
                            if (newsOrdinal == 2) {
                                newsDate.set(12, newsDetailEditFragment.archiveCalendar.get(12));
                                newsDate.set(11, newsDetailEditFragment.archiveCalendar.get(11));
                                newsDetailEditFragment.archiveCalendar = newsDate;
                            }
                        } else {
                            newsDate.set(12, newsDetailEditFragment.publishCalendar.get(12));
                            newsDate.set(11, newsDetailEditFragment.publishCalendar.get(11));
                            newsDetailEditFragment.publishCalendar = newsDate;
                            // A publish date later than now shows the toast but has already been
                            // stored above.
                            if (newsDate.after(new GregorianCalendar())) {
                                Toast.makeText(newsDetailEditFragment.getContext(), R.string.ndf_errortoast_publish, 1).show();
                            } else {
                                Log.i("NewsDetailEdit", new GregorianCalendar() + " Date not after " + newsDate);
                            }
                        }
                    } else {
                        Calendar newsMinuteSource = NewsDetailEditFragment.calendar;
                        // With a null static calendar, minute becomes 0 and hour keeps its default
                        // of 12, so the result is the picked day at 12:00.
                        newsDate.set(12, newsMinuteSource != null ? newsMinuteSource.get(12) : 0);
                        Calendar newsHourSource = NewsDetailEditFragment.calendar;
                        if (newsHourSource != null) {
                            hour = newsHourSource.get(11);
                        }
                        newsDate.set(11, hour);
                        NewsDetailEditFragment.calendar = newsDate;
                        // Only the news ordinal 0 branch calls setTime, passing the new date and
                        // publishclock.
                        newsDetailEditFragment.setTime(newsDate, newsDetailEditFragment.publishclock);
                    }
                    // Ordinal 0 takes its label from the static calendar and logs a null button or
                    // calendar. Ordinals 1 and 2 skip null values without logging.
                    int newsOrdinalAfter = newsDetailEditFragment.datesetting.ordinal();
                    if (newsOrdinalAfter != 0) {
                        if (newsOrdinalAfter != 1) {
                            if (newsOrdinalAfter == 2) {
                                Button archiveButton = newsDetailEditFragment.archiveDate;
                                if (archiveButton != null) {
                                    GregorianCalendar archive = newsDetailEditFragment.archiveCalendar;
                                    if (archive != null) {
                                        archiveButton.setText(Bestandsdaten.diveraDayFormat.format(archive.getTime()));
                                    }
                                }
                            }
                        } else {
                            Button newsPublishButton = newsDetailEditFragment.publishDate;
                            if (newsPublishButton != null) {
                                GregorianCalendar newsPublish = newsDetailEditFragment.publishCalendar;
                                if (newsPublish != null) {
                                    newsPublishButton.setText(Bestandsdaten.diveraDayFormat.format(newsPublish.getTime()));
                                }
                            }
                        }
                    } else {
                        Button dateButton = newsDetailEditFragment.dateButton;
                        if (dateButton != null) {
                            if (NewsDetailEditFragment.calendar != null) {
                                dateButton.setText(Bestandsdaten.diveraDayFormat.format(NewsDetailEditFragment.calendar.getTime()));
                            } else {
                                Logger.log("NewsDetailEdit", 6, "calendar null!");
                            }
                        } else {
                            Logger.log("NewsDetailEdit", 6, "responseuntilButton null!");
                        }
                    }
                    // dateChanged is set for every accepted news pick, whatever the ordinal, and a
                    // refused pick leaves it untouched.
                    newsDetailEditFragment.dateChanged = true;
                    newsDetailEditFragment.datesetting = null;
                }
                return;
            case 4:
                AlarmReportFragment alarmReportFragment = (AlarmReportFragment) dialogFragment;
                Long reportSelection = (Long) obj;
                Calendar reportPicked = Calendar.getInstance();
                reportPicked.setTimeInMillis(reportSelection.longValue());
                // Keeps the hour and minute of the static AlarmReportFragment.calendar, so that
                // calendar must be non-null. This branch has no past check and no datesetting.
                // setButtonText runs after the shared static value is replaced.
                GregorianCalendar reportDate = new GregorianCalendar(reportPicked.get(1), reportPicked.get(2), reportPicked.get(5), AlarmReportFragment.calendar.get(11), AlarmReportFragment.calendar.get(12));
                AlarmReportFragment.calendar = reportDate;
                alarmReportFragment.dateChanged = true;
                alarmReportFragment.setButtonText();
                return;
            case 5:
                EventReminderFragment eventReminderFragment = (EventReminderFragment) dialogFragment;
                Long reminderSelection = (Long) obj;
                Calendar reminderPicked = Calendar.getInstance();
                reminderPicked.setTimeInMillis(reminderSelection.longValue());
                // The reminder keeps its stored hour and minute, and the past check uses this full
                // time, not 23:59. If the stored time is 08:00 and it is 09:00 now, picking today
                // is refused.
                GregorianCalendar reminderDate = new GregorianCalendar(reminderPicked.get(1), reminderPicked.get(2), reminderPicked.get(5), EventReminderFragment.calendar.get(11), EventReminderFragment.calendar.get(12));
                if (reminderDate.before(new GregorianCalendar())) {
                    Logger.log("EventReminder", 3, "Date is before now!");
                    View reminderRoot = eventReminderFragment.rootView;
                    if (reminderRoot != null) {
                        Snackbar reminderSnackbar = Snackbar.make(reminderRoot, reminderRoot.getResources().getText(R.string.hint_date_past), 0);
                        reminderSnackbar.setAction("Action", (View.OnClickListener) null);
                        reminderSnackbar.show();
                    } else {
                        Logger.log("rootview");
                    }
                } else {
                    // Only an accepted date replaces the shared static calendar before
                    // setButtonText runs. A refused date leaves it unchanged.
                    EventReminderFragment.calendar = reminderDate;
                    eventReminderFragment.setButtonText();
                }
                return;
            default:
                // Any classId other than 0 to 5 comes here, so the fragment must be a
                // ReportDetailFragment.
                ReportDetailFragment reportDetailFragment = (ReportDetailFragment) dialogFragment;
                Long fieldSelection = (Long) obj;
                Calendar fieldPicked = Calendar.getInstance();
                fieldPicked.setTimeInMillis(fieldSelection.longValue());
                int year = fieldPicked.get(1);
                int month = fieldPicked.get(2);
                int day = fieldPicked.get(5);
                // dateFields holds the target field. If it already has a calendar, that calendar
                // is changed in place and its time of day is kept. Otherwise a new calendar at
                // 23:59 is stored in the field.
                ReportType.Fields fields = reportDetailFragment.dateFields;
                Calendar fieldCalendar = fields.calendar;
                if (fieldCalendar != null) {
                    fieldCalendar.set(1, year);
                    reportDetailFragment.dateFields.calendar.set(2, month);
                    reportDetailFragment.dateFields.calendar.set(5, day);
                } else {
                    fields.calendar = new GregorianCalendar(year, month, day, 23, 59);
                }
                // The date button is found by using the field's id as the view tag, and its text
                // comes from the field's calendar after the update.
                Button fieldDateButton = (Button) reportDetailFragment.linearLayout.findViewWithTag(reportDetailFragment.dateFields.id);
                fieldDateButton.setText(Bestandsdaten.diveraDayFormat.format(reportDetailFragment.dateFields.calendar.getTime()));
                if (reportDetailFragment.dateFields.type == ReportType.FieldType.DATETIME) {
                    // DATETIME fields also have a time button tagged "t:" plus the same id. If
                    // that button is missing, the field's time is logged and not shown.
                    Button timeButton = (Button) reportDetailFragment.linearLayout.findViewWithTag("t:" + reportDetailFragment.dateFields.id);
                    if (timeButton == null) {
                        Logger.log("ReportDetailFragment", 6, "no timebutton for t:" + reportDetailFragment.dateFields.id);
                    } else {
                        // %02d pads hour and minute to two digits, so 9 and 5 become 09:05. A
                        // calendar created just above shows 23:59.
                        timeButton.setText(new SpannableString(String.format("%02d:%02d", Integer.valueOf(reportDetailFragment.dateFields.calendar.get(11)), Integer.valueOf(reportDetailFragment.dateFields.calendar.get(12)))));
                    }
                }
                return;
        }
    }
}
