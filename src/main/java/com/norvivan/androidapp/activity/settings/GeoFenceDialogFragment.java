/*
 * Shows a dialog for entering one geofence: an address with autocomplete, a name, a radius, a
 * status and reset status with a reset time for both inside and outside, and three checkboxes.
 * onAttach binds the host activity as the listener that gets the results. onCreateDialog loads
 * Bestandsdaten, inflates the layout, restores the last address and calls spinner() to wire the
 * widgets. onShow then replaces the save button's handler with PositiveListener, which keeps the
 * dialog open until the radius is at least 45 and the name is not empty. The back image button and
 * the cancel button both report code 501 to the listener's neutral callback.
 */
package com.norvivan.androidapp.activity.settings;

import static com.norvivan.androidapp.helper.Logger.log;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.norvivan.androidapp.listener.GeofenceDialogListeners;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.Time;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class GeoFenceDialogFragment extends AbstractGeocodingFragment implements
        AdapterView.OnItemClickListener, DialogInterface.OnShowListener {

    static final String TAG = "GeoFenceDialogFragment";

    private AppCompatAutoCompleteTextView autoCompView;
    private EditText eTname;
    private EditText eTradius;
    private CheckBox checkBoxAlarm;
    private CheckBox checkBoxStatusplan;
    private CheckBox checkBoxHidden;

    /**
     * Each inside spinner and its outside counterpart share one adapter, so both offer exactly the
     * same choices.
     */
    private Spinner spinnerInside, spinnerInsideReset, spinnerInsideResetTime;
    private Spinner spinnerOutside, spinnerOutsideReset, spinnerOutsideResetTime;

    /**
     * This is the host activity cast to the listener interface; every result and cancel callback
     * goes through it.
     */
    private GeofenceDialogListeners.GeoFenceDialogListener geoFenceDialogListener;

    @Override
    protected void setCountry(String string){
        // country is written through the class name, so the value is shared by all instances
        // rather than held per dialog.
        GeoFenceDialogFragment.country = string;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is stored and cast only when it is a FragmentActivity, and that activity must
        // itself implement the listener.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
            try {
                // A failed cast is rethrown with a message that names the host, so a wrong host
                // fails right at attach time.
                geoFenceDialogListener = (GeofenceDialogListeners.GeoFenceDialogListener) activity;
            } catch (ClassCastException e) {
                // The context doesn't implement the interface, throw exception
                throw new ClassCastException(activity.toString()
                        + " must implement GeoFenceDialogListener");
            }
        }
    }

    /**
     * Wires every input widget to its field and builds the status lists. It must run after
     * bestandsdaten is loaded, as onCreateDialog does before it calls this method.
     */
    private void spinner(View view) {

        // The geofence statuses come from the central cluster of the loaded Bestandsdaten.
        ArrayList<Status> statusplanGeoRing = bestandsdaten.getCentralCluster().statuses_geofence;

        //set up Spinners
        //status inside - array
        Status[] sInside = statusplanGeoRing.toArray(new Status[statusplanGeoRing.size()+1]);
        //status reset - array
        Status[] sReset = statusplanGeoRing.toArray(new Status[statusplanGeoRing.size()+1]);

        //status do nothing (none)
        //set last status to "none", before using array
        sReset[sReset.length-1] = new Status(1, getContext());

        StatusAdapter sAdapterR = new StatusAdapter(getContext(), R.layout.spinner_item,
                sReset);

        //not reset
        sInside[sInside.length-1] = new Status(2, getContext());

        // One time adapter serves both reset-time spinners.
        TimeAdapter tAdapter = new TimeAdapter(getActivity(), R.layout.spinner_item, Time.initGeofenceTimes());

        StatusAdapter sAdapterI = new StatusAdapter(getContext(), R.layout.spinner_item, sInside);

        spinnerInside = (Spinner) view.findViewById(R.id.status_inside);
        spinnerInside.setAdapter(sAdapterI);

        spinnerInsideReset = (Spinner) view.findViewById(R.id.inside_reset_to);
        spinnerInsideReset.setAdapter(sAdapterR);

        spinnerInsideResetTime = (Spinner) view.findViewById(R.id.inside_reset_time);
        spinnerInsideResetTime.setAdapter(tAdapter);

        spinnerOutside = (Spinner) view.findViewById(R.id.status_outside);
        spinnerOutside.setAdapter(sAdapterI);

        spinnerOutsideReset = (Spinner) view.findViewById(R.id.outside_reset_to);
        spinnerOutsideReset.setAdapter(sAdapterR);

        spinnerOutsideResetTime = (Spinner) view.findViewById(R.id.outside_reset_time);
        spinnerOutsideResetTime.setAdapter(tAdapter);

        eTname = (EditText) view.findViewById(R.id.name);
        eTradius = (EditText) view.findViewById(R.id.radius);

        AppCompatImageButton ibBack = (AppCompatImageButton)view.findViewById(R.id.backIB);
        ibBack.setOnClickListener(v -> {
            // Going back reports the same code 501 as the cancel button and then closes the
            // dialog.
            geoFenceDialogListener.onDialogNeutralClick(GeoFenceDialogFragment.this, 501);
            dismiss();
        });

        //checkBox
        checkBoxAlarm = (CheckBox)view.findViewById(R.id.checkBoxAlarm);
        checkBoxStatusplan = (CheckBox)view.findViewById(R.id.checkBoxStatusplan);
        checkBoxHidden = (CheckBox)view.findViewById(R.id.checkBoxHidden);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        log(Log.DEBUG, TAG, "onCreateDialog");

        // The inherited geofence flag is set before the address field gets its adapter and text
        // watcher.
        geofence = true;

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //load Bestandsdaten file -> country
        bestandsdaten = Bestandsdaten.getInstance(getActivity());
        // The country from the central cluster is stored for the inherited geocoding.
        country = bestandsdaten.getCentralCluster().country;

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_geofence, null);

        // creating new geofence

        autoCompView = (AppCompatAutoCompleteTextView) view.findViewById(R.id.address);

        // An address kept in Bestandsdaten from an earlier, unfinished entry is put back into the
        // field.
        if (bestandsdaten.geofenceAddress != null){
            // remember last input if dialog is dismissed while entering data
            autoCompView.setText(bestandsdaten.geofenceAddress);
        }

        // Suggestions come from the inherited places autocomplete adapter, and edits go to the
        // inherited textWatcher.
        autoCompView.setAdapter(new GooglePlacesAutocompleteAdapter(getContext(), R.layout.address_list_item));
        autoCompView.setOnItemClickListener(this);

        autoCompView.addTextChangedListener(textWatcher);

        // Add action buttons
        builder.setView(view)
                .setPositiveButton(R.string.geofence_save, (dialog, id) -> {
                    // the positive button's click listener is replaced in onShow
                    int radius = -1;
                    // If the radius text is empty or not a number, the parse fails and radius
                    // stays -1.
                    try {
                        radius = Integer.parseInt(eTradius.getText().toString());
                    }
                    catch (NumberFormatException e){
                        log(Log.DEBUG, TAG, "Dialog couldn't parse to radius: "+eTradius.getText().toString());
                    }

                    Status sI = (Status) spinnerInside.getSelectedItem();
                    Status sO = (Status) spinnerOutside.getSelectedItem();
                    boolean alarm = !checkBoxAlarm.isChecked();
                    boolean set_drive = !checkBoxStatusplan.isChecked();
                    boolean hidden = !checkBoxHidden.isChecked();
                    int state = 0;

                    geoFenceDialogListener.onDialogPositiveClick(GeoFenceDialogFragment.this,
                            eTname.getText().toString(),
                            radius,
                            sI.getId(),
                            ((Time)spinnerInsideResetTime.getSelectedItem()).time,
                            ((Status) spinnerInsideReset.getSelectedItem()).getId(),
                            sO.getId(),
                            ((Time)spinnerOutsideResetTime.getSelectedItem()).time,
                            ((Status) spinnerOutsideReset.getSelectedItem()).getId(),
                            alarm,
                            set_drive,
                            hidden,
                            state,
                            autoCompView.getText().toString(),
                            bestandsdaten.clickLatLng);
                })
                .setNeutralButton(R.string.cancel, (dialog, id) -> geoFenceDialogListener.onDialogNeutralClick(GeoFenceDialogFragment.this, 501));
        // Wiring runs before create(), so every field the button handlers read is assigned by the
        // time the dialog is shown.
        spinner(view);
        AlertDialog dialog = builder.create();
        // The positive button exists only once the dialog is shown, so its handler is swapped in
        // onShow.
        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        // replace the positive button's listener so the dialog stays open on invalid input

        log(Log.DEBUG, TAG, "Class: "+dialog.getClass().getCanonicalName());

        try {
            if (dialog instanceof AlertDialog) {
                AlertDialog d = (AlertDialog) dialog;
                // The null check covers the case where the dialog has no positive button.
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);

                if (b != null) {
                    b.setOnClickListener(new PositiveListener(d));
                } else {
                    Log.e(TAG, "positive Button == null!");
                }
            }
        }
        catch (Exception e) {
            // If anything here throws, the dialog keeps the builder's handler, which sends the
            // values and closes without checking them.
            Log.e(TAG, e.toString());
            if (Fabric.isInitialized()){
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Picking a suggestion only logs; the text field itself takes the chosen text.
        log(Log.DEBUG, TAG, "onitemclick: ");
    }

    /**
     * Unlike the builder's button handler, which always closes the dialog, this one closes it only
     * after the input passes validation.
     */
    private class PositiveListener implements View.OnClickListener {

        private final AlertDialog dialog;

        PositiveListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            log(Log.DEBUG, TAG, "onclick positive listener!");

            {
                // The value -1 fails the check below, so unparseable input is treated as too small
                // a radius.
                int radius = -1;
                try {
                    radius = Integer.parseInt(eTradius.getText().toString());
                }
                catch (NumberFormatException e){
                    log(Log.DEBUG, TAG, "Dialog couldn't parse to radius: "+eTradius.getText().toString());
                }

                Status sI = (Status) spinnerInside.getSelectedItem();
                Status sO = (Status) spinnerOutside.getSelectedItem();
                boolean alarm = !checkBoxAlarm.isChecked();
                // alarm and hidden are the inverse of their checkboxes, while set_drive follows
                // its checkbox directly.
                boolean set_drive = checkBoxStatusplan.isChecked();
                boolean hidden = !checkBoxHidden.isChecked();
                // Every new geofence is sent with state 0.
                int state = 0;
                String name = eTname.getText().toString();

                // Radius is checked before name, so when both are invalid only the radius message
                // appears. For example, "30" or "" gives the radius toast, while "100" with the
                // name "Home" passes.
                if (radius < 45){
                    Toast.makeText(getActivity(),
                            getString(R.string.snackbar_geofence_error_radius),
                            Toast.LENGTH_SHORT).show();
                }
                else if (name.isEmpty()){
                    Toast.makeText(getActivity(),
                            getString(R.string.snackbar_geofence_error_name),
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    // The arguments are the inside status, reset time and reset status, then the
                    // same three for outside, then the flags, the address text and the point
                    // clicked in Bestandsdaten.
                    geoFenceDialogListener.onDialogPositiveClick(GeoFenceDialogFragment.this,
                            name,
                            radius,
                            sI.getId(),
                            ((Time)spinnerInsideResetTime.getSelectedItem()).time,
                            ((Status) spinnerInsideReset.getSelectedItem()).getId(),
                            sO.getId(),
                            ((Time)spinnerOutsideResetTime.getSelectedItem()).time,
                            ((Status) spinnerOutsideReset.getSelectedItem()).getId(),
                            alarm,
                            set_drive,
                            hidden,
                            state,
                            autoCompView.getText().toString(),
                            bestandsdaten.clickLatLng);
                    // The dialog closes only after the listener has been given the values; on
                    // invalid input it stays open with its contents kept.
                    dialog.dismiss();
                }
            }
        }
    }
}
