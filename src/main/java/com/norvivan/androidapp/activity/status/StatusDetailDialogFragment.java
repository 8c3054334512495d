/*
 * Dialog that sets a status until a chosen date and time, together with a status to reset to, an
 * optional vehicle, a note and override/geofence checkboxes. onAttach requires the host activity
 * to implement StatusLongDialogListener. onCreateDialog reads "statusID" from the arguments and
 * fills the views from the central cluster and status object of Bestandsdaten. The static calendar
 * starts one day ahead and is edited in place by the date and time pickers; setButtontext and
 * setTime render it on the two buttons. The positive button passes the collected values to the
 * listener.
 */
package com.norvivan.androidapp.activity.status;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.StatusAdapter;
import com.norvivan.androidapp.adapter.VehicleStatusAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.PickerUtility;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.Statusobject;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class StatusDetailDialogFragment extends AppCompatDialogFragment {


    /**
     * Host activity, set in onAttach; the positive button reports its result here.
     */
    public StatusLongDialogListener statusDialogListener;
    /**
     * Static, so it is shared by all instances; each onCreateDialog resets it.
     */
    public static GregorianCalendar calendar;
    public View inflated_view;
    public Button dateButton;
    public Button clock;
    public Spinner vehicle;
    public Spinner resetTo;
    public TextInputEditText noteET;
    public Bestandsdaten bestandsdaten;
    /**
     * Id of the status being set, read from the "statusID" argument; Bundle.getInt yields 0 if the
     * key is missing.
     */
    public int statusId;

    @Override
    public final void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        try {
            statusDialogListener = (StatusLongDialogListener) activity;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message naming the activity.
            throw new ClassCastException(activity + " must implement StatusLongDialogListener");
        }
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.DiveraAlertDialogTheme);
        bestandsdaten = Bestandsdaten.getInstance(getActivity(), false);
        //Set Calendar
        calendar = new GregorianCalendar();
        // Default end time is the same clock time one day later, e.g. 14:30 now becomes 14:30
        // tomorrow.
        calendar.add(Calendar.DATE, 1);

        statusId = getArguments().getInt("statusID");
        Logger.log("statusdetaildialog", Log.DEBUG, "statusID:" + statusId);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        inflated_view = inflater.inflate(R.layout.dialog_long_status, null);
        dateButton=inflated_view.findViewById(R.id.longclick_date);
        clock = inflated_view.findViewById(R.id.startclock);
        clock.setOnClickListener(
                view -> {
                    // The picker is preset from calendar; confirming changes only hour and minute,
                    // keeping the chosen day, and setTime refreshes the clock button.
                    MaterialTimePicker timepicker = PickerUtility.showTimePicker(getParentFragmentManager(), calendar);
                    timepicker.addOnPositiveButtonClickListener(view1 -> {
                        int hour = timepicker.getHour();
                        int minute = timepicker.getMinute();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        setTime();
                    });
                });

        Cluster cluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
        if(cluster != null)
        {
            List<Status> list = cluster.statuses_sg;
            // The array is one slot longer than the list so an extra status can be appended; with
            // 3 statuses its length is 4 and index 3 is filled below.
            Status[] statuses = list.toArray(new Status[list.size()+1]);
            //Was wir auch immer dies symbolisieren soll..
            statuses[list.size()] = new Status(getContext(), 1);

            StatusAdapter adapter = new StatusAdapter(getContext(), R.layout.spinner_item, statuses);
            resetTo = inflated_view.findViewById(R.id.resetstatus);
            resetTo.setAdapter(adapter);
            // Preselects the first entry whose id equals the cluster's statusDefault; with no
            // match, the spinner keeps its initial selection.
            for (int i = 0; i < statuses.length; i++)
            {
                Status st = statuses[i];
                if (st != null) {
                    if (st.id == cluster.statusDefault) { // Vorregeln "Frei"
                        resetTo.setSelection(i);
                        break;
                    }
                }
            }

            Status currentStatus = null;
            // Phone and alias are shown only if the status being set is in the array; a null value
            // is shown as "n/A".
            for (Status s : statuses) {
                if (s.id == statusId) {
                    currentStatus = s;
                    break;
                }
            }
            TextView phone = inflated_view.findViewById(R.id.phonenumber);
            TextView alias = inflated_view.findViewById(R.id.aliasphonenumber);

            if (currentStatus != null) {
                phone.setText((currentStatus.phonenumber == null) ? "n/A" : currentStatus.phonenumber);
                alias.setText((currentStatus.alias == null) ? "n/A" : currentStatus.alias);
            }

            Statusobject statusobject = bestandsdaten.getCentralStatusobject(bestandsdaten.activeUCR);
            vehicle = inflated_view.findViewById(R.id.vehiclestatus);
            Cluster.Vehicle[] vehicles = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).vehicles;
            if(vehicles != null && vehicles.length >= 1) {
                vehicle.setVisibility(View.VISIBLE);
                List<Cluster.Vehicle> vehicles_list = new ArrayList<>(Arrays.asList(vehicles));
                // A "no vehicle" entry is put at position 0, so position 0 also serves as the
                // fallback selection.
                vehicles_list.add(0, new Cluster.Vehicle(getString(R.string.statusdetail_no_vehicle)));
                vehicles = vehicles_list.toArray(new Cluster.Vehicle[0]);
                VehicleStatusAdapter vehicleAdapter = new VehicleStatusAdapter(getContext(), R.layout.spinner_item, vehicles);
                vehicle.setAdapter(vehicleAdapter);
                int newpos = 0;
                boolean found = false;

                // The loop counts entries before the first whose id matches the status object's
                // vehicle. Example: a match at the third adapter item leaves newpos at 2.
                int activeV = statusobject.vehicle;
                Cluster.Vehicle[] vel = vehicleAdapter.vehicleitems;
                loop:
                for (Cluster.Vehicle vehicle2 : vel) {
                    if (vehicle2.id == activeV) {
                        found = true;
                        break loop;
                    }
                    newpos++;
                }
                // unknown vehicle falls back to the first entry
                if (!found) {
                    newpos = 0;
                }

                this.vehicle.setSelection(newpos);
            }
            else
            {
                // With no vehicles the spinner is hidden, and the positive button then sends
                // vehicle id 0.
                vehicle.setVisibility(View.GONE);
            }
            //User Memo


            noteET = inflated_view.findViewById(R.id.note);

            // The note is prefilled from the status object only when one exists.
            if (statusobject != null) {
                noteET.setText(statusobject.note);
            }

            TextView longandnote = inflated_view.findViewById(R.id.longstatusTV);
            longandnote.setText(getString(R.string.setStatusUntil, bestandsdaten.getStatusWithID(statusId).name));



            dateButton.setOnClickListener(v -> {
                // The picker opens on the day currently held in calendar.
                Calendar workingCalendar = (calendar == null)?new GregorianCalendar():calendar;
                MaterialDatePicker<Long> picker = PickerUtility.showDatePicker(getParentFragmentManager(), workingCalendar.getTimeInMillis());

                picker.addOnPositiveButtonClickListener(selection -> {
                    // the picker delivers the chosen day as UTC millis, the time of day stays
                    Calendar picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    picked.setTimeInMillis(selection);
                    // Only the date fields are set, so the hour and minute from the time picker
                    // stay. Reading the fields in UTC matches the picker's UTC-midnight value;
                    // reading them in a zone west of UTC would give the previous day.
                    calendar.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
                    setButtontext();
                });
            });
            // Renders the initial date and time before the dialog is shown.
            setButtontext();
            setTime();

        }
        else
        {
            Logger.log("statusdetaildialog", Log.ERROR, "centralCluster null!");
        }


        builder.setView(inflated_view)
                .setPositiveButton(R.string.setstatus,
                        (dialogInterface, i) -> {

                            // Views are looked up on the dialog at click time; the checkboxes are
                            // read only here.
                            Dialog inflatedDialog = (Dialog) dialogInterface;
                            CheckBox override = inflatedDialog.findViewById(R.id.override_checkBox);
                            CheckBox geofence = inflatedDialog.findViewById(R.id.geofence_checkBox);
                            TextView longandnote = inflatedDialog.findViewById(R.id.longstatusTV);

                            //Sollte bloss mal aktualisiert werden
                            longandnote.setText(getResources().getString(R.string.setStatusUntil, bestandsdaten.getStatusWithID(statusId).name));

                            int mypos = 0;
                            Status resetTo2 = (Status) resetTo.getSelectedItem();
                            String note = noteET.getEditableText().toString();

                            // Sends the selected vehicle's id while the spinner is visible,
                            // otherwise 0.
                            mypos = (vehicle.getVisibility() == View.VISIBLE)?((Cluster.Vehicle) vehicle.getSelectedItem()).id:0;

                            // The listener receives the static calendar object itself, with the
                            // date and time as last edited.
                            statusDialogListener.onDialogPositiveClick(statusId, mypos, resetTo2.id, override.isChecked(), geofence.isChecked(), calendar, note);
                        }
                )
                .setNegativeButton(R.string.cancel,
                        (dialog, id) -> {
                            // Cancel closes the dialog without calling the listener.
                            statusDialogListener.getClass();
                        }
                );
        return builder.create();
    }


    /**
     * Formats the date part of calendar with Bestandsdaten.diveraDayFormat; if either the button
     * or the calendar is missing, the problem is logged instead.
     */
    public final void setButtontext() {
        if (dateButton != null) {
            if (calendar != null) {
                dateButton.setText(Bestandsdaten.diveraDayFormat.format(calendar.getTime()));
            } else {
                Logger.log("statusdetaildialog", Log.ERROR, "calendar null!");
            }
        } else {
            Logger.log("statusdetaildialog", Log.ERROR, "responseuntilButton null!");
        }
    }

    /**
     * Renders the time as zero-padded 24-hour "HH:MM", e.g. hour 9 and minute 5 give "09:05";
     * calendar and clock must already be set.
     */
    public final void setTime() {
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String wm = String.format("%02d:%02d", hour, minute);
        clock.setText(new SpannableString(wm));
    }

    /**
     * Implemented by the host activity; vehicleID is 0 when no vehicle spinner is shown.
     */
    public interface StatusLongDialogListener {
        void onDialogPositiveClick(int statusId, int vehicleID, int resetTo, boolean override, boolean gofernce, Calendar calendar, String note);
    }

}
