/*
 * Shows an editing dialog for one stored geofence, found by the "geofenceID" argument in
 * Bestandsdaten, and reports the result to the host activity through GeoFenceDialogListener.
 * onAttach takes the host activity as that listener. onCreateDialog builds the view, fills the
 * name, radius, address, status spinners, time spinners and checkboxes from the geofence, and
 * locks the fields it may not change. onShow then puts PositiveListener on the positive button, so
 * input is checked before the dialog closes. The autocomplete address field, the active geofence
 * and Bestandsdaten are fields of the AbstractGeocodingFragment base, and setCountry stores the
 * country that restricts the autocomplete.
 */
package com.norvivan.androidapp.activity.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.messages.AbstractGeocodingFragment;
import com.norvivan.androidapp.adapter.StatusAdapter;
import com.norvivan.androidapp.adapter.TimeAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.GeofenceDialogListeners;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.Time;
import com.google.android.gms.maps.model.LatLng;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with specific (non bindable) MaterialDesign view
 * showing Geofences for editing
 */
public class GeoFenceEditDialogFragment extends AbstractGeocodingFragment implements
        AdapterView.OnItemClickListener, DialogInterface.OnShowListener {

    static final String TAG = "GeoFenceEditDFragment";
    private GeofenceDialogListeners.GeoFenceDialogListener geoFenceDialogListener; //dialog result listener
    /**
     * Read from the arguments in onCreateDialog and passed back unchanged in the positive and
     * delete callbacks.
     */
    private int geofenceID;
    /**
     * The inside and outside status spinners share adapterStatusIn, the two reset-to spinners
     * share adapterStatusOut, and the two reset-time spinners share one TimeAdapter.
     */
    private Spinner spinnerInside, spinnerInsideReset, spinnerInsideResetTime;
    private Spinner spinnerOutside, spinnerOutsideReset, spinnerOutsideResetTime;
    private EditText eTname, eTradius;
    /**
     * The alarm and hidden boxes show the inverse of the stored skipAlarm and hidden flags, while
     * the statusplan box shows skipStatusplan as stored.
     */
    private CheckBox checkBoxAlarm, checkBoxStatusplan, checkBoxHidden;
    /**
     * Set in onShow, so it stays null until the dialog is first shown.
     */
    private AlertDialog alertDialog;

    public GeoFenceEditDialogFragment() {
       Logger.log(Log.DEBUG, TAG, "GeofenceEditDf()");
    }

    //important: stops the Dialog from closing after clicking a button
    @Override
    public void onShow(final DialogInterface dialog) {
        try {
            // Buttons are looked up only on an AppCompat AlertDialog; any other dialog type keeps
            // its default button handling.
            if (dialog instanceof AlertDialog) {
                alertDialog = ((AlertDialog) dialog);

                Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positive != null) { // OK button exists
                    // Setting the button's own View click listener takes the place of the
                    // builder's click handling, so the dialog no longer closes on its own and
                    // PositiveListener decides when to dismiss.
                    positive.setOnClickListener(new PositiveListener
                            (alertDialog));
                } else {
                    // No positive button is added when the geofence is neither editable nor
                    // deactivatable, so a null here is expected in that case.
                    Log.e(TAG, "positive Button == null!");
                }
            }
        } catch (Exception e) {
            // A failure is only logged, and also sent to Crashlytics when Fabric is set up; the
            // button then keeps the builder's behaviour.
            Log.e(TAG, e.toString());
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the context is not a FragmentActivity, activity and geoFenceDialogListener are not
        // set here.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;

            // Verify that the host activity implements the callback interface
            try {
                // Instantiate the GeoFenceDialogListener so we can send events to the host
                geoFenceDialogListener = (GeofenceDialogListeners.GeoFenceDialogListener) activity;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity.toString()
                        + " must implement GeoFenceDialogListener");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        // getArguments() must not be null; if the key is missing, getInt yields 0.
        geofenceID = getArguments().getInt("geofenceID");
        Logger.log(Log.DEBUG, TAG, "onCreateDialog geofenceID " + geofenceID);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //to be used in Autocompleter
        usesActiveGeofence = true;
        //Bestandsdaten
        bestandsdaten = Bestandsdaten.getInstance(getActivity());
        // Stores the central cluster's country for the autocomplete restriction before the adapter
        // is attached further down.
        setCountry(bestandsdaten.getCentralCluster().country);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        Logger.log(Log.DEBUG, TAG, "1 1");
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_geofence, null);

        Logger.log(Log.DEBUG, TAG, "1 2");
        // Returns null when no geofence has this ID; the null and non-null cases take separate
        // branches below.
        activeGeofence = bestandsdaten.getGeofenceWithID(geofenceID);

        // Geocode autocomplete
        autoCompView = view.findViewById(R.id.address);

        AppCompatImageButton backButton = view.findViewById(R.id.backIB);
        // The back arrow is not a dialog button, so after sending the same neutral result as
        // Cancel it has to dismiss the dialog itself.
        backButton.setOnClickListener(v -> {
            //neutral because of going back
            geoFenceDialogListener.onDialogNeutralClick(GeoFenceEditDialogFragment.this, 501);
            GeoFenceEditDialogFragment.this.dismiss();
        });

        //check if cluster-geofence
        TextView centralExplanationView = view.findViewById(R.id.centralexplanation);
        if (activeGeofence != null) {
            // The explanation starts with the general text and adds one line chosen by the flags;
            // for example editable=false with deactivatable=true adds the noteditable_deactivable
            // string.
            String centralExplanation = getResources().getString(R.string.geofence_central_general);
            if (!activeGeofence.editable) {
                if (!activeGeofence.deactivatable){
                    centralExplanation += "\n" + getResources().getString(R.string.geofence_central_noteditable);
                }else{
                    centralExplanation += "\n" + getResources().getString(R.string.geofence_central_noteditable_deactivable); //hidden will be visible
                }

                // A fixed geofence shows its address read-only and gets no autocomplete adapter
                // and no text watcher.
                autoCompView.setEnabled(false);
                autoCompView.setText(activeGeofence.address);
                autoCompView.setInputType(InputType.TYPE_NULL);//so we can't even paste text in the field
            } else {
                if (!activeGeofence.deactivatable){
                    centralExplanation += "\n"+ getResources().getString(R.string.geofence_central_notdeactivable);
                }
                // An empty stored address is filled by reverse geocoding the geofence's lat and
                // lng, and the result is written into the geofence object itself.
                if (activeGeofence.address.length() <= 0) {
                    //to be sure getting the address choosen at last
                    Toast.makeText(getActivity(), getString(R.string.geocode_address), Toast.LENGTH_SHORT).show();
                    /*
                        Reverse Geocode of Lat Lng
                     */
                    Geocoder gc = new Geocoder(getContext());
                    try {
                        // Asks for at most one result, and only the first address line of that
                        // result is used.
                        List<Address> addresses = gc.getFromLocation(activeGeofence.lat, activeGeofence.lng, 1);
                        // With no result, or after an IOException, the address stays empty and the
                        // field shows an empty string.
                        if (!addresses.isEmpty()) {
                            Address addr = addresses.get(0);
                            activeGeofence.address = addr.getAddressLine(0);
                        } else {
                            Logger.log(Log.DEBUG, TAG, "GeoCode returned null " + activeGeofence.toString());
                        }
                    } catch (IOException e) {
                        Logger.log(Log.ERROR, TAG, "Reverse Geocoding " + e.toString());
                    }
                }
                autoCompView.setText(activeGeofence.address);

                //initialise the Autocompleter Adapter
                GooglePlacesAutocompleteAdapter adapter = new GooglePlacesAutocompleteAdapter(
                        getContext(), R.layout.address_list_item);
                autoCompView.setAdapter(adapter);
                autoCompView.setOnItemClickListener(this);
                // The base class's textWatcher is attached only for editable geofences.
                autoCompView.addTextChangedListener(textWatcher);
            }
            // The explanation is shown only for geofences linked to a cluster geofence (ID above
            // 0); otherwise the view keeps the visibility set in the layout.
            if (activeGeofence.clusterGeofenceId > 0){
                centralExplanationView.setVisibility(View.VISIBLE);
                centralExplanationView.setText(centralExplanation);
            }
        }

        //add the Buttons and Choose by value!
        if (activeGeofence != null) {
            builder.setView(view);
            // With neither flag set, no positive button is added and onShow logs that it found
            // none.
            if (activeGeofence.editable || activeGeofence.deactivatable ){ //otherwise there's nothing to be changed
                builder.setPositiveButton(R.string.geofence_replace, (dialog1, id) -> {
                    int radius;
                    try {
                        // Empty or non-numeric text becomes -1.
                        radius = Integer.parseInt(eTradius.getText().toString());
                    } catch (NumberFormatException e) {
                        Logger.log(Log.DEBUG, TAG, "Dialog couldn't parse to radius: " + eTradius.getText().toString());
                        radius = -1;
                    }
                    Status statusIn = (Status) spinnerInside.getSelectedItem();
                    Status statusOut = (Status) spinnerOutside.getSelectedItem();
                    boolean alarm = !checkBoxAlarm.isChecked(); //inverted: don't skip alarm
                    boolean statusplan = !checkBoxStatusplan.isChecked();
                    boolean hidden = !checkBoxHidden.isChecked();
                    //edit
                    geoFenceDialogListener.onDialogPositiveClick(GeoFenceEditDialogFragment.this, eTname.getText().toString(),
                            radius,
                            statusIn.getId(),
                            ((Time) spinnerInsideResetTime.getSelectedItem()).time,
                            ((Status) spinnerInsideReset.getSelectedItem()).getId(),
                            statusOut.getId(),
                            ((Time) spinnerOutsideResetTime.getSelectedItem()).time,
                            ((Status) spinnerOutsideReset.getSelectedItem()).getId(),
                            alarm,
                            statusplan,
                            hidden,
                            geofenceID,
                            autoCompView.getText().toString(),
                            new LatLng(activeGeofence.lat, activeGeofence.lng));
                });
            }
            // Delete is offered only when clusterGeofenceId is exactly 0, so both positive and
            // negative IDs get no Delete button.
            if (activeGeofence.clusterGeofenceId == 0) {
                builder.setNegativeButton(R.string.delete, (dialog12, id1) -> {
                    //delete the geofence
                    geoFenceDialogListener.onDialogNegativeClick(GeoFenceEditDialogFragment.this, 501, geofenceID);
                });
            }
            // Cancel and the back arrow both report the neutral result with the same code, 501.
            builder.setNeutralButton(R.string.cancel, (dialog13, id2) -> {
                //neutral because of going back
                geoFenceDialogListener.onDialogNeutralClick(GeoFenceEditDialogFragment.this, 501);
            });
        }
        else{ //no geofence found
            // Without a geofence all three buttons are added, so onShow still finds a positive
            // button to take over.
            builder.setView(view)
                    .setPositiveButton(R.string.geofence_replace, (dialog2, id) -> {
                        int radius;
                        try {
                            radius = Integer.parseInt(eTradius.getText().toString());
                        } catch (NumberFormatException e) {
                            Logger.log(Log.DEBUG, TAG, "Dialog couldn't parse to radius: " + eTradius.getText().toString());
                            radius = -1;
                        }
                        Status statusIn = (Status) spinnerInside.getSelectedItem();
                        Status statusOut = (Status) spinnerOutside.getSelectedItem();
                        boolean alarm = !checkBoxAlarm.isChecked(); //inverted, skip alarm if not checked
                        boolean statusplan = !checkBoxStatusplan.isChecked();
                        boolean hidden = !checkBoxHidden.isChecked();
                        //edit
                        geoFenceDialogListener.onDialogPositiveClick(GeoFenceEditDialogFragment.this, eTname.getText().toString(),
                                radius,
                                statusIn.getId(),
                                ((Time) spinnerInsideResetTime.getSelectedItem()).time,
                                ((Status) spinnerInsideReset.getSelectedItem()).getId(),
                                statusOut.getId(),
                                ((Time) spinnerOutsideResetTime.getSelectedItem()).time,
                                ((Status) spinnerOutsideReset.getSelectedItem()).getId(),
                                alarm,
                                statusplan,
                                hidden,
                                geofenceID,
                                autoCompView.getText().toString(),
                                new LatLng(activeGeofence.lat, activeGeofence.lng));
                    })
                    .setNeutralButton(R.string.cancel, (dialog3, id3) -> {
                        //neutral because of going back
                        geoFenceDialogListener.onDialogNeutralClick(GeoFenceEditDialogFragment.this, 501);
                    })
                    .setNegativeButton(R.string.delete, (dialog4, id4) -> {
                        //delete the geofence
                        geoFenceDialogListener.onDialogNegativeClick(GeoFenceEditDialogFragment.this, 501, geofenceID);
                    });
        }
        // Status and Time Spinner
        ArrayList<Status> statuses = bestandsdaten.getCentralCluster().statuses_geofence;
        int listLen = statuses.size();
        // toArray into an array one slot longer copies the statuses and leaves the last slot
        // empty, to be filled next; for example 3 statuses give arrays of length 4 with the extra
        // entry at index 3.
        Status[] status_insides = statuses.toArray(new Status[listLen + 1]);
        Status[] status_outsides = statuses.toArray(new Status[listLen + 1]);
        // The reset-to spinners, through adapterStatusOut, end with Status(1, ...), while the
        // inside and outside spinners, through adapterStatusIn, end with Status(2, ...).
        status_outsides[listLen] = new Status(1, getContext());
        StatusAdapter adapterStatusOut = new StatusAdapter(getContext(), android.R.layout.simple_spinner_item, status_outsides);
        status_insides[listLen] = new Status(2, getContext());
        // One times array backs both reset-time spinners, so the time loop below uses the same
        // positions for both.
        Time[] times = Time.initGeofenceTimes();
        TimeAdapter adapter2 = new TimeAdapter(getActivity(), android.R.layout.simple_spinner_item, times);
        StatusAdapter adapterStatusIn = new StatusAdapter(getContext(), android.R.layout.simple_spinner_item, status_insides);

        //Title
        TextView dialogTitleTV = view.findViewById(R.id.textViewTitle);
        if (dialogTitleTV != null) {
            dialogTitleTV.setText(R.string.geofence_edit);
        } else {
            // A missing title view is only logged, and the dialog is still built.
            Log.e(TAG, "titleTV null!");
        }
        //get ui-elements and assigns adapter
        spinnerInside = view.findViewById(R.id.status_inside);
        // Adapters are set before the selection loops below, because setSelection picks a position
        // within the adapter's list.
        spinnerInside.setAdapter(adapterStatusIn);
        spinnerInsideReset = view.findViewById(R.id.inside_reset_to);
        spinnerInsideReset.setAdapter(adapterStatusOut);
        spinnerInsideResetTime = view.findViewById(R.id.inside_reset_time);
        spinnerInsideResetTime.setAdapter(adapter2);
        spinnerOutside = view.findViewById(R.id.status_outside);
        spinnerOutside.setAdapter(adapterStatusIn);
        spinnerOutsideReset = view.findViewById(R.id.outside_reset_to);
        spinnerOutsideReset.setAdapter(adapterStatusOut);
        spinnerOutsideResetTime = view.findViewById(R.id.outside_reset_time);
        spinnerOutsideResetTime.setAdapter(adapter2);
        eTname = view.findViewById(R.id.name); //with specific id works because custom view
        eTradius = view.findViewById(R.id.radius);
        checkBoxAlarm = view.findViewById(R.id.checkBoxAlarm);
        checkBoxStatusplan = view.findViewById(R.id.checkBoxStatusplan);
        checkBoxHidden = view.findViewById(R.id.checkBoxHidden);

        // get data from detail.Geofence
        if (activeGeofence != null) {
            eTname.setText(activeGeofence.text);
            eTradius.setText(Integer.toString(activeGeofence.radius));

            //choose selected value in Dropdown menu by ID!
            for (int i = 0; i < status_insides.length; i++) {
                // Each loop scans the whole array without stopping, so with duplicate IDs the last
                // match is selected, and with no match the spinner keeps its first position.
                if (status_insides[i].getId() == activeGeofence.entryStatusID) {
                    spinnerInside.setSelection(i);
                }
                if (status_insides[i].getId() == activeGeofence.exitStatusID) {
                    spinnerOutside.setSelection(i);
                }
            }
            //check for same ids as in statuses and set selection if given
            for (int i = 0; i < status_outsides.length; i++) {
                // The reset spinners are matched against status_outsides, the array behind their
                // adapter, so indexes line up with the spinner positions.
                if (status_outsides[i].getId() == activeGeofence.entryStatusTo) {
                    spinnerInsideReset.setSelection(i);
                }
                if (status_outsides[i].getId() == activeGeofence.exitStatusTo) {
                    spinnerOutsideReset.setSelection(i);
                }
            }
            //Set Times
            for (int i = 0; i < times.length; i++) {
                // Times are matched by their time value, not by position.
                if (times[i].time == activeGeofence.entryStatusTime) {
                    spinnerInsideResetTime.setSelection(i);
                }
                if (times[i].time == activeGeofence.exitStatusTime) {
                    spinnerOutsideResetTime.setSelection(i);
                }
            }
            //set checkBox values
            checkBoxAlarm.setChecked(!activeGeofence.skipAlarm); //!! inverted
            checkBoxHidden.setChecked(!activeGeofence.hidden); //!! inverted
            // PositiveListener reads this box back without inverting it, while alarm and hidden
            // are inverted both when shown and when read; for example skipAlarm=true leaves the
            // box unchecked, and submitting sends alarm=true.
            checkBoxStatusplan.setChecked(activeGeofence.skipStatusplan);

           // A non-editable geofence locks the name, radius, all six spinners and the alarm and
           // statusplan boxes, but the hidden box stays usable unless deactivatable is also false.
           if (!activeGeofence.editable) { //consider inheriting from general status geofence
                eTname.setEnabled(false);
                eTname.setInputType(InputType.TYPE_NULL); //so we can't even paste text in the field
                eTradius.setEnabled(false);
                eTradius.setInputType(InputType.TYPE_NULL); //so we can't even paste text in the field
                spinnerInside.setEnabled(false);
                spinnerOutside.setEnabled(false);
                spinnerInsideReset.setEnabled(false);
                spinnerOutsideReset.setEnabled(false);
                spinnerInsideResetTime.setEnabled(false);
                spinnerOutsideResetTime.setEnabled(false);
                checkBoxAlarm.setEnabled(false);
                checkBoxStatusplan.setEnabled(false);
            }
            if (! activeGeofence.deactivatable){
                checkBoxHidden.setEnabled(false);
            }
        }
        else{
            Logger.log(Log.ERROR, TAG, "no active Geofence!");
        }
        //finish dialog creation
        dialog = builder.create();
        final Window window = dialog.getWindow();
        if (null != window) {
            // The title bar is removed, and the soft keyboard is shown with the content panned
            // above it.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        //important to prevent Dismiss
        dialog.setOnShowListener(GeoFenceEditDialogFragment.this);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only if a dialog already exists at this point; onCreateDialog applies the same
        // window settings to the dialog it creates.
        Dialog dialog = getDialog();
        if (null != dialog) {
            final Window window = dialog.getWindow();
            if (null != window) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    //set country for autocompleter API restriction
    @Override
    protected void setCountry(String country) {
        // country is static, so the value is shared rather than held by each dialog.
        GeoFenceEditDialogFragment.country = country;
    }

    /**
     * Does nothing; the field's text is read when the positive button submits.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    //trick to prevent auto-dismiss and custom toast error messages
    private class PositiveListener implements View.OnClickListener {

        /**
         * The dialog that this listener dismisses after a valid submit.
         */
        private final AlertDialog dialog;

        PositiveListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            Logger.log(Log.DEBUG, TAG, "onclick positive listener!");
            // Check values and call positive listener callback
            int radius;
            try {
                radius = Integer.parseInt(eTradius.getText().toString());
            } catch (NumberFormatException e) {
                Logger.log(Log.DEBUG, TAG, "Dialog couldn't parse to radius: " + eTradius.getText().toString());
                // A radius of -1 from text that cannot be parsed fails the radius check below.
                radius = -1;
            }
            Status statusIn = (Status) spinnerInside.getSelectedItem();
            Status statusOut = (Status) spinnerOutside.getSelectedItem();
            boolean alarm = !checkBoxAlarm.isChecked(); //inverted: don't skip alarm
            boolean statusplan = checkBoxStatusplan.isChecked();
            boolean hidden = !checkBoxHidden.isChecked(); //inverted
            String address = eTname.getText().toString();
            // Checks run in order, radius first and then an empty name field: "44" or "abc" shows
            // the radius toast, and "45" with a blank name shows the name toast; in both cases the
            // dialog stays open.
            if (radius < 45) {
                Toast.makeText(getActivity(), getString(R.string.snackbar_geofence_error_radius), Toast.LENGTH_SHORT).show();
            } else if (address.isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.snackbar_geofence_error_name), Toast.LENGTH_SHORT).show();
            } else {
                // Without a geofence the edit is not sent; the user gets a toast, the case goes to
                // Crashlytics, and the dialog still closes.
                if (null != activeGeofence) {
                    //edit
                    geoFenceDialogListener.onDialogPositiveClick(GeoFenceEditDialogFragment.this, eTname.getText().toString(),
                            radius,
                            statusIn.getId(),
                            ((Time) spinnerInsideResetTime.getSelectedItem()).time,
                            ((Status) spinnerInsideReset.getSelectedItem()).getId(),
                            statusOut.getId(),
                            ((Time) spinnerOutsideResetTime.getSelectedItem()).time,
                            ((Status) spinnerOutsideReset.getSelectedItem()).getId(),
                            alarm,
                            statusplan,
                            hidden,
                            geofenceID,
                            autoCompView.getText().toString(),
                            new LatLng(activeGeofence.lat, activeGeofence.lng));
                } else {
                    Toast.makeText(getActivity(), R.string.geofence_edit_not_found_toast, Toast.LENGTH_SHORT).show();
                    if (Fabric.isInitialized()) {
                        Crashlytics.logException(new NullPointerException("activeGeofence"));
                    }
                }
                // Reached only when both checks pass, so a failed check leaves the dialog open
                // with the input in place for correction.
                dialog.dismiss();
            }
        }
    }
}
