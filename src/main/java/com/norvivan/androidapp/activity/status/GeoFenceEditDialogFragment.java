/*
 * Builds the edit dialog for the one geofence chosen by the "geofenceID" argument. It looks that
 * fence up among the central user's fences in Bestandsdaten and fills the name, radius, address,
 * six status and time spinners and three inverted checkboxes from it. The fence's editable,
 * deactivatable and clusterGeofenceId values decide which inputs are locked, which buttons exist
 * and whether an explanation text appears. The host activity must implement
 * GeoFenceDialogListener, which onAttach captures and the dialog buttons report to. Once shown,
 * onShow hands the positive button to PositiveListener, which checks radius and name before
 * reporting and dismissing.
 */
package com.norvivan.androidapp.activity.status;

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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.messages.AbstractGeocodingFragment;
import com.norvivan.androidapp.adapter.StatusAdapter;
import com.norvivan.androidapp.adapter.TimeAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.GeofenceDialogListeners;
import com.norvivan.androidapp.models.GeoFence;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.Time;
import com.google.android.gms.maps.model.LatLng;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the geocoding base fragment for the address autocomplete field, and handles autocomplete
 * item clicks and the dialog's show event itself.
 */
public class GeoFenceEditDialogFragment extends AbstractGeocodingFragment implements AdapterView.OnItemClickListener, DialogInterface.OnShowListener {

    /**
     * Host activity cast in onAttach; it receives the positive, delete and cancel results.
     */
    public GeofenceDialogListeners.GeoFenceDialogListener geoFenceDialogListener;
    /**
     * Read from the arguments in onCreateDialog, used to find the fence, and passed back with the
     * positive and delete callbacks.
     */
    public int geofenceID;
    /**
     * Assigned in onCreateDialog and read by PositiveListener when the user confirms; only the
     * selected items' ids are sent on.
     */
    public Spinner spinnerInside, spinnerOutside, spinnerInsideReset, spinnerOutsideReset;
    public Spinner spinnerInsideResetTime, spinnerOutsideResetTime;
    public EditText eTname, eTradius;
    /**
     * Each box shows the inverse of its stored flag, and the value is inverted again on submit, so
     * the listener gets the stored meaning back.
     */
    public CheckBox checkBoxAlarm, checkBoxStatusplan, checkBoxHidden;

    /**
     * Public no-argument constructor so the framework can recreate the fragment; all setup happens
     * in onCreateDialog.
     */
    public GeoFenceEditDialogFragment()
    {
        Logger.log("GeoFenceEditDFragment", Log.DEBUG, "GeofenceEditDf()");
    }
    /**
     * Only a FragmentActivity host is captured; if it lacks the listener interface, the cast fails
     * and is rethrown with a message naming the host.
     */
    @Override
    public void onAttach(@NonNull Context context)  {
        super.onAttach(context);
        if(context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
            try {
                geoFenceDialogListener = (GeofenceDialogListeners.GeoFenceDialogListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement GeoFenceDialogListener");
            }
        }
    }
    /**
     * Builds the whole dialog in one pass: it finds the fence, sets up the address field and
     * buttons from its flags, fills the spinners and fields, and locks inputs that may not change.
     */
    @SuppressLint("MissingInflatedId")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getInt gives 0 when the key is missing, and the arguments bundle itself must have been
        // set before the dialog is created.
        geofenceID = getArguments().getInt("geofenceID");
        Logger.log("GeoFenceEditDFragment", Log.DEBUG, "onCreateDialog geofenceID " + geofenceID);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.DiveraAlertDialogTheme);

        usesActiveGeofence = true;
        bestandsdaten = Bestandsdaten.getInstance(getActivity(), false);
        // country is only taken from the active cluster when both exist; otherwise it keeps
        // whatever value it already had.
        if(bestandsdaten != null && bestandsdaten.getCentralCluster(bestandsdaten.activeUCR) != null) {
            country = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).country;
        }
        else Logger.log("GeoFenceEditDFragment", Log.ERROR,  "bestandsdaten or cluster null");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        Logger.log("GeoFenceEditDFragment", Log.DEBUG, "1 1");
        @SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.dialog_geofence, null);
        Logger.log("GeoFenceEditDFragment", Log.DEBUG, "1 2");

        // Reset first so a stale value is not reused; the first non-null fence with a matching id
        // wins, and if none matches it stays null and the else branches below apply.
        activeGeofence = null;
        for (GeoFence fence : bestandsdaten.getCentralUser().geoFences) {
            if (fence != null && fence.id == geofenceID) {
                activeGeofence = fence;
                break;
            }
        }

        autoCompView = rootView.findViewById(R.id.address);
        AppCompatImageButton backArrow = rootView.findViewById(R.id.backIB);
        backArrow.setOnClickListener(view -> dismiss());
        TextView centralExplanation = rootView.findViewById(R.id.centralexplanation);
        if(activeGeofence != null) {
            String explanation = getResources().getString(R.string.geofence_central_general);
            // A locked fence shows its stored address read-only; TYPE_NULL keeps the keyboard from
            // opening for it.
            if(!activeGeofence.editable) {
                if(!activeGeofence.deactivatable) {
                    explanation += "\n" + getResources().getString(R.string.geofence_central_noteditable);
                }
                else explanation += "\n" + getResources().getString(R.string.geofence_central_noteditable_deactivable);
                autoCompView.setEnabled(false);
                autoCompView.setText(activeGeofence.address);
                autoCompView.setInputType(InputType.TYPE_NULL);
            }
            else {
                if(!activeGeofence.deactivatable) {
                    explanation += "\n" + getResources().getString(R.string.geofence_central_notdeactivable);
                }
                // An editable fence without an address is reverse-geocoded from its lat/lng before
                // the dialog appears. The first result's first address line is written into the
                // fence. On an empty result or IOException the address stays empty.
                if(activeGeofence.address.length() <= 0) {
                    Toast.makeText(getActivity(), getString(R.string.geocode_address), Toast.LENGTH_SHORT).show();
                    Geocoder geocoder = new Geocoder(requireContext());
                    List<Address> coords;
                    try {
                        coords = geocoder.getFromLocation(activeGeofence.lat, activeGeofence.lng, 1);
                        if (!coords.isEmpty()) {
                            Address currentAdress = coords.get(0);
                            activeGeofence.address = currentAdress.getAddressLine(0);
                        } else
                            Logger.log("GeoFenceEditDFragment", Log.DEBUG, "GeoCode returned null " + activeGeofence.toString());
                    } catch (IOException e) {
                        Logger.log("GeoFenceEditDFragment", Log.ERROR, "Reverse Geocoding " + e);
                    }
                }
                autoCompView.setText(activeGeofence.address);
                // Autocomplete suggestions, item clicks and the base class text watcher are wired
                // only when the address can be edited.
                autoCompView.setAdapter(new GooglePlacesAutocompleteAdapter(getContext(), R.layout.address_list_item, 0));
                autoCompView.setOnItemClickListener(this);
                autoCompView.addTextChangedListener(textWatcher);
            }
            // The explanation text is only shown for fences with a positive clusterGeofenceId.
            if(activeGeofence.clusterGeofenceId > 0) {
                centralExplanation.setVisibility(View.VISIBLE);
                centralExplanation.setText(explanation);
            }
        }

        if(activeGeofence != null) {
            // A fence that is neither editable nor deactivatable gets no positive button. A
            // deactivatable-only fence keeps it so the hidden box can still be saved.
            if(activeGeofence.editable || activeGeofence.deactivatable) {
                builder.setPositiveButton(R.string.geofence_replace, (dialog, id) -> {
                    int radius = -1;
                    try {
                        radius = Integer.parseInt(eTradius.getText().toString());
                    } catch (NumberFormatException e) {
                        Logger.log("GeoFenceEditDFragment", Log.DEBUG, "Dialog couldn't parse to radius: " + eTradius.getText().toString());
                    }
                    Status entryStatus = (Status) spinnerInside.getSelectedItem();
                    Status exitStatus = (Status) spinnerOutside.getSelectedItem();
                    // Example: a checked alarm box sends alarm false, matching a stored skipAlarm
                    // of false.
                    boolean alarm = !checkBoxAlarm.isChecked(); //checkbox shows the inverse
                    boolean statusplan = !checkBoxStatusplan.isChecked();   //checkbox shows the inverse
                    boolean hidden = !checkBoxHidden.isChecked();   //checkbox shows the inverse
                    geoFenceDialogListener.onDialogPositiveClick(eTname.getText().toString(), radius,
                            entryStatus.id, ((Time) spinnerInsideResetTime.getSelectedItem()).time, ((Status) spinnerInsideReset.getSelectedItem()).id,
                            exitStatus.id, ((Time) spinnerOutsideResetTime.getSelectedItem()).time, ((Status) spinnerOutsideReset.getSelectedItem()).id,
                            alarm, statusplan, hidden, geofenceID, autoCompView.getText().toString(), new LatLng(activeGeofence.lat, activeGeofence.lng));
                });
            }
            // Delete is offered only when clusterGeofenceId is 0; cluster fences can at most be
            // changed or hidden.
            if(activeGeofence.clusterGeofenceId == 0) {
                builder.setNegativeButton(R.string.delete, (dialog, id) -> geoFenceDialogListener.onDialogNegativeClick(geofenceID));
            }
            builder.setNeutralButton(R.string.cancel, (dialog, id) -> geoFenceDialogListener.onDialogNeutralClick());
        }
        else {
            // Without a found fence all three buttons are added. PositiveListener later shows a
            // not-found toast instead of reporting.
            builder.setPositiveButton(R.string.geofence_replace, (dialog, id) -> {
                int radius = -1;
                try {
                    radius = Integer.parseInt(eTradius.getText().toString());
                } catch (NumberFormatException e) {
                    Logger.log("GeoFenceEditDFragment", Log.DEBUG, "Dialog couldn't parse to radius: " + eTradius.getText().toString());
                }
                Status entryStatus = (Status) spinnerInside.getSelectedItem();
                Status exitStatus = (Status) spinnerOutside.getSelectedItem();
                boolean alarm = !checkBoxAlarm.isChecked(); //checkbox shows the inverse
                boolean statusplan = !checkBoxStatusplan.isChecked();   //checkbox shows the inverse
                boolean hidden = !checkBoxHidden.isChecked();   //checkbox shows the inverse
                geoFenceDialogListener.onDialogPositiveClick(eTname.getText().toString(), radius,
                        entryStatus.id, ((Time) spinnerInsideResetTime.getSelectedItem()).time, ((Status) spinnerInsideReset.getSelectedItem()).id,
                        exitStatus.id, ((Time) spinnerOutsideResetTime.getSelectedItem()).time, ((Status) spinnerOutsideReset.getSelectedItem()).id,
                        alarm, statusplan, hidden, geofenceID, autoCompView.getText().toString(), new LatLng(activeGeofence.lat, activeGeofence.lng));
            });
            builder.setNeutralButton(R.string.cancel, (dialog, id) -> geoFenceDialogListener.onDialogNeutralClick());
            builder.setNegativeButton(R.string.delete, (dialog, id) -> geoFenceDialogListener.onDialogNegativeClick(geofenceID));
        }

        ArrayList<Status> list = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).statuses_geofence;
        int size = list.size();
        // toArray copies the list into the larger array and leaves the last slot free. For 3
        // statuses each array has length 4 and index 3 gets the extra entry.
        Status[] statusREST = list.toArray(new Status[size + 1]);
        Status[] statusRE = list.toArray(new Status[size + 1]);

        // The extra "stay" entry ends the list used by the two reset spinners.
        Status stay = new Status(getContext(), 1);
        statusREST[size] = stay;
        StatusAdapter statusAdapterRE = new StatusAdapter(getContext(), android.R.layout.simple_spinner_item, statusREST);
        // The extra "reset" entry ends the list used by the inside and outside spinners.
        Status reset = new Status(getContext(), 2);
        statusRE[size] = reset;

        Time[] times = Time.initGeofenceTimes(requireContext());
        TimeAdapter timeAdapter = new TimeAdapter(getActivity(), android.R.layout.simple_spinner_item, times);

        StatusAdapter statusAdapter = new StatusAdapter(getContext(), android.R.layout.simple_spinner_item, statusRE);

        TextView titleTV = rootView.findViewById(R.id.textViewTitle);
        if(titleTV != null) titleTV.setText(R.string.geofence_edit);
        else Log.e("GeoFenceEditDFragment", "titleTV null!");

        // Inside and outside share one adapter, and the two reset spinners share another; each
        // spinner keeps its own selection.
        spinnerInside = rootView.findViewById(R.id.status_inside);
        spinnerInside.setAdapter(statusAdapter);
        spinnerInsideReset = rootView.findViewById(R.id.inside_reset_to);
        spinnerInsideReset.setAdapter(statusAdapterRE);
        spinnerInsideResetTime = rootView.findViewById(R.id.inside_reset_time);
        spinnerInsideResetTime.setAdapter(timeAdapter);
        spinnerOutside = rootView.findViewById(R.id.status_outside);
        spinnerOutside.setAdapter(statusAdapter);
        spinnerOutsideReset = rootView.findViewById(R.id.outside_reset_to);
        spinnerOutsideReset.setAdapter(statusAdapterRE);
        spinnerOutsideResetTime = rootView.findViewById(R.id.outside_reset_time);
        spinnerOutsideResetTime.setAdapter(timeAdapter);

        eTname = rootView.findViewById(R.id.name);
        eTradius = rootView.findViewById(R.id.radius);
        checkBoxAlarm = rootView.findViewById(R.id.checkBoxAlarm);
        checkBoxStatusplan = rootView.findViewById(R.id.checkBoxStatusplan);
        checkBoxHidden = rootView.findViewById(R.id.checkBoxHidden);

        if(activeGeofence != null) {
            eTname.setText(activeGeofence.text);
            eTradius.setText(Integer.toString(activeGeofence.radius));
            int pos;
            // Every position whose id matches is selected, so a later duplicate wins. With no
            // match a spinner stays at position 0.
            for (pos = 0; pos < statusRE.length; pos++) {
                if (statusRE[pos].id == activeGeofence.entryStatusID)
                    spinnerInside.setSelection(pos);
                if (statusRE[pos].id == activeGeofence.exitStatusID)
                    spinnerOutside.setSelection(pos);
            }
            for (pos = 0; pos < statusREST.length; pos++) {
                if (statusREST[pos].id == activeGeofence.entryStatusTo)
                    spinnerInsideReset.setSelection(pos);
                if (statusREST[pos].id == activeGeofence.exitStatusTo)
                    spinnerOutsideReset.setSelection(pos);
            }
            // Only the first 18 Time entries are compared, so initGeofenceTimes must return at
            // least that many or this loop throws.
            for (pos = 0; pos < 18; pos++) {
                if (times[pos].time == activeGeofence.entryStatusTime)
                    spinnerInsideResetTime.setSelection(pos);
                if (times[pos].time == activeGeofence.exitStatusTime)
                    spinnerOutsideResetTime.setSelection(pos);
            }
            //alarm and hidden checkboxes show the inverse of the stored flags
            checkBoxAlarm.setChecked(!activeGeofence.skipAlarm);
            // The hidden box is checked when the fence is not hidden.
            checkBoxHidden.setChecked(!activeGeofence.hidden);
            checkBoxStatusplan.setChecked(!activeGeofence.skipStatusplan);
            // A non-editable fence locks every field except the hidden box, which the next check
            // controls separately.
            if(!activeGeofence.editable) {
                eTname.setEnabled(false);
                eTname.setInputType(InputType.TYPE_NULL);
                eTradius.setEnabled(false);
                eTradius.setInputType(InputType.TYPE_NULL);
                spinnerInside.setEnabled(false);
                spinnerOutside.setEnabled(false);
                spinnerInsideReset.setEnabled(false);
                spinnerOutsideReset.setEnabled(false);
                spinnerInsideResetTime.setEnabled(false);
                spinnerOutsideResetTime.setEnabled(false);
                checkBoxAlarm.setEnabled(false);
                checkBoxStatusplan.setEnabled(false);
            }
            // The hidden box stays usable only for deactivatable fences.
            if(!activeGeofence.deactivatable) checkBoxHidden.setEnabled(false);
        }
        else Logger.log("GeoFenceEditDFragment", Log.ERROR, "no active Geofence!");

        builder.setView(rootView);
        AlertDialog geofenceDialog = builder.create();
        // The window exists right after create(), before show, so the title feature can still be
        // requested. The soft input mode pans the layout and opens the keyboard.
        Window window = geofenceDialog.getWindow();
        if(window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // onShow needs the created buttons, which only exist once the dialog is shown.
        geofenceDialog.setOnShowListener(this);
        return geofenceDialog;
    }

    /**
     * Picking a suggestion needs no extra work; the address text is read from autoCompView when
     * the positive button runs.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        //nothing to do here
    }

    /**
     * Replacing the positive button's view listener stops the dialog from closing automatically on
     * that button. Failed checks in PositiveListener therefore leave it open. Any exception is
     * logged and sent to Sentry instead of crashing.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        try {
            if (dialog instanceof AlertDialog) {
                AlertDialog dialogExt = (AlertDialog) dialog;
                View button = dialogExt.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) button.setOnClickListener(new PositiveListener(dialogExt));
                else Log.e("GeoFenceEditDFragment", "positive Button == null!");
            }
        } catch (Exception e) {
            Logger.log("GeoFenceEditDFragment", Log.ERROR, e.toString());
            Sentry.captureException(e);
        }
    }

    /**
     * Click handler for the positive button. It checks radius first and name second, then reports
     * all values and dismisses. After a failed check only a toast is shown and the dialog stays
     * open.
     */
    public class PositiveListener implements View.OnClickListener {
        public final AlertDialog dialog;
        public PositiveListener(AlertDialog dialog) {
            this.dialog = dialog;
        }
        @Override
        public void onClick(View v) {
            // Kept at -1 when the text is not an integer, so the radius check below rejects it.
            int radius = -1;
            Logger.log("GeoFenceEditDFragment", Log.DEBUG, "onclick positive listener!");
            try {
                radius = Integer.parseInt(eTradius.getText().toString());
            } catch (NumberFormatException e) {
                Logger.log("GeoFenceEditDFragment", Log.DEBUG, "Dialog couldn't parse to radius: " + eTradius.getText().toString());
            }
            Status entryStatus = (Status) spinnerInside.getSelectedItem();
            Status exitStatus = (Status) spinnerOutside.getSelectedItem();
            //alarm and hidden checkboxes show the inverse of the stored flags
            boolean alarm = !checkBoxAlarm.isChecked(); //checkbox shows the inverse
            boolean statusplan = !checkBoxStatusplan.isChecked();   //checkbox shows the inverse
            boolean hidden = !checkBoxHidden.isChecked();
            String name = eTname.getText().toString();
            // Example: "30" or an empty field (-1) shows the radius toast; "100" with an empty
            // name shows the name toast; "100" with a name goes on.
            if (radius < 45) {
                Toast.makeText(getActivity(), getString(R.string.snackbar_geofence_error_radius), Toast.LENGTH_SHORT).show();
            } else if (name.isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.snackbar_geofence_error_name), Toast.LENGTH_SHORT).show();
            } else {
                // The fence's stored lat/lng are sent unchanged alongside the typed address text.
                if (activeGeofence != null) {
                    geoFenceDialogListener.onDialogPositiveClick(eTname.getText().toString(), radius, entryStatus.id,
                            ((Time) spinnerInsideResetTime.getSelectedItem()).time, ((Status) spinnerInsideReset.getSelectedItem()).id,
                            exitStatus.id, ((Time) spinnerOutsideResetTime.getSelectedItem()).time, ((Status) spinnerOutsideReset.getSelectedItem()).id,
                            alarm, statusplan, hidden, geofenceID, autoCompView.getText().toString(), new LatLng(activeGeofence.lat, activeGeofence.lng));

                } else {
                    Toast.makeText(getActivity(), R.string.geofence_edit_not_found_toast, Toast.LENGTH_SHORT).show();
                    Sentry.captureException(new NullPointerException("activeGeofence"));
                }
                // Reached only after both checks pass, whether the fence was reported or the
                // not-found toast was shown.
                dialog.dismiss();
            }
        }
    }
}
