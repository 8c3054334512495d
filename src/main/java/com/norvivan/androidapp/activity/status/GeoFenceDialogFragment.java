/*
 * Builds a dialog for creating a geofence from an autocompleted address, a name, a radius, inside
 * and outside status spinners with a reset status and reset time each, and three checkboxes.
 * onAttach has to run first, because it stores the host activity as the listener that every button
 * reports to. onCreateDialog fills the spinners from the active cluster's geofence statuses and
 * wires the views. Once the dialog is shown, onShow puts PositiveListener on the save button,
 * which checks radius and name before passing every value plus the clickLatLng from Bestandsdaten
 * to the listener.
 */
package com.norvivan.androidapp.activity.status;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.messages.AbstractGeocodingFragment;
import com.norvivan.androidapp.adapter.StatusAdapter;
import com.norvivan.androidapp.adapter.TimeAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.GeofenceDialogListeners;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.Time;

import io.sentry.Sentry;

import java.util.ArrayList;

public class GeoFenceDialogFragment extends AbstractGeocodingFragment implements AdapterView.OnItemClickListener, DialogInterface.OnShowListener {

	/**
	 * Set in onAttach from the host activity; it receives save (positive) and cancel (neutral)
	 * events.
	 */
	public GeofenceDialogListeners.GeoFenceDialogListener geoFenceDialogListener;
	public EditText eTname, eTradius;
	public Spinner spinnerInside, spinnerInsideReset, spinnerInsideResetTime, spinnerOutside, spinnerOutsideReset, spinnerOutsideResetTime;
	public AppCompatAutoCompleteTextView autoCompView;
	public CheckBox checkBoxAlarm;
	public CheckBox checkBoxStatusplan;
	public CheckBox checkBoxHidden;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		// Only a FragmentActivity host is stored, and a host lacking the interface makes the cast
		// below throw a ClassCastException naming the activity, so attaching fails at once rather
		// than at the first button click.
		if (context instanceof FragmentActivity) {
			activity = (FragmentActivity) context;

			// Verify that the host activity implements the callback interface
			try {
				// Instantiate the GeoFenceDialogListener so we can send events to the Activity
				geoFenceDialogListener = (GeofenceDialogListeners.GeoFenceDialogListener) activity;
			} catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity + " must implement GeoFenceDialogListener");
			}
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Logger.log("GeoFenceDialogFragment", 3, "onCreateDialog");
		geofence = true;
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DiveraAlertDialogTheme);
		bestandsdaten = Bestandsdaten.getInstance(getActivity(), false);
		country = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).country;
		// Get the layout inflater
		LayoutInflater inflater = requireActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_geofence, null);
		autoCompView = view.findViewById(R.id.address);
		// Prefills the address with the one kept in Bestandsdaten; when that is null the field
		// stays empty.
		if(bestandsdaten.geofenceAddress != null)
			autoCompView.setText(bestandsdaten.geofenceAddress);
		autoCompView.setAdapter(new GooglePlacesAutocompleteAdapter(getContext(), R.layout.address_list_item, 0));
		autoCompView.setOnItemClickListener(this);
		autoCompView.addTextChangedListener(textWatcher);
		// Set the layout for the dialog
		builder.setView(view);
		// Add action buttons
		builder.setPositiveButton(R.string.geofence_save, (dialogInterface, id) -> {
			// This handler sends the form without checking it, so an unparsable radius arrives as
			// -1 and an empty name is passed through.
			int radius = -1;
			try {
				radius = Integer.parseInt(eTradius.getText().toString());
			} catch (NumberFormatException e) {
				Logger.log("GeoFenceDialogFragment", 3, "Dialog couldn't parse to radius: " + eTradius.getText().toString());
			}
			Status statusInside = (Status) spinnerInside.getSelectedItem();
			Status statusOutside = (Status) spinnerOutside.getSelectedItem();

			geoFenceDialogListener.onDialogPositiveClick(eTname.getText().toString(), radius, statusInside.id,
					((Time) spinnerInsideResetTime.getSelectedItem()).time, ((Status) spinnerInsideReset.getSelectedItem()).id, statusOutside.id,
					((Time) spinnerOutsideResetTime.getSelectedItem()).time,
					((Status) spinnerOutsideReset.getSelectedItem()).id, !checkBoxAlarm.isChecked(), !checkBoxStatusplan.isChecked(),!checkBoxHidden.isChecked(), 0, autoCompView.getText().toString(), bestandsdaten.clickLatLng);
		});
		builder.setNeutralButton(R.string.cancel, (dialogInterface, id) -> geoFenceDialogListener.onDialogNeutralClick());

		ArrayList<Status> statuses_geofence = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).statuses_geofence;
		// toArray into an array one longer than the list copies the statuses and leaves the last
		// slot for the appended entry; for example, 3 geofence statuses give arrays of length 4
		// with the extra Status at index 3.
		Status[] items = statuses_geofence.toArray(new Status[statuses_geofence.size() + 1]);
		Status[] itemsReset = statuses_geofence.toArray(new Status[statuses_geofence.size() + 1]);
		// one extra entry appended to each list
		itemsReset [statuses_geofence.size()] = new Status(getContext(), 1);
		ArrayAdapter<Status> spinnerResetArrayAdapter = new StatusAdapter(getContext(), R.layout.spinner_item, itemsReset);

		items[statuses_geofence.size()] = new Status(getContext(), 2);

     	ArrayAdapter<Time> timeAdapter = new TimeAdapter(getActivity(),R.layout.spinner_item, Time.initGeofenceTimes(getContext()) );
		ArrayAdapter<Status> statusAdapter = new StatusAdapter(getContext(), R.layout.spinner_item, items);

		// Inside and outside share one status adapter, the two reset spinners share another, and
		// both time spinners share timeAdapter, so each side offers the same choices.
		spinnerInside = view.findViewById(R.id.status_inside);
		spinnerInside.setAdapter(statusAdapter);
		spinnerInsideReset = view.findViewById(R.id.inside_reset_to);
		spinnerInsideReset.setAdapter(spinnerResetArrayAdapter);
		spinnerInsideResetTime = view.findViewById(R.id.inside_reset_time);
		spinnerInsideResetTime.setAdapter(timeAdapter);

		spinnerOutside = view.findViewById(R.id.status_outside);
		spinnerOutside.setAdapter(statusAdapter);
		spinnerOutsideReset = view.findViewById(R.id.outside_reset_to);
		spinnerOutsideReset.setAdapter(spinnerResetArrayAdapter);
		spinnerOutsideResetTime = view.findViewById(R.id.outside_reset_time);
		spinnerOutsideResetTime.setAdapter(timeAdapter);

		eTname = view.findViewById(R.id.name);
		eTradius = view.findViewById(R.id.radius);
		// The back image button acts as cancel: it reports a neutral click and dismisses the
		// fragment itself.
		view.findViewById(R.id.backIB).setOnClickListener(v -> { //ImageButton
			geoFenceDialogListener.onDialogNeutralClick();
			this.dismiss();
		});
		checkBoxAlarm = view.findViewById(R.id.checkBoxAlarm);
		checkBoxStatusplan = view.findViewById(R.id.checkBoxStatusplan);
		checkBoxHidden = view.findViewById(R.id.checkBoxHidden);

		AlertDialog dialog = builder.create();
		// The save button is wired in onShow because AlertDialog.getButton can return null before
		// the dialog has been shown.
		dialog.setOnShowListener(this);
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int i, long l) {
		Logger.log("GeoFenceDialogFragment", 3, "onitemclick: ");
	}

	/**
	 * Attaches the validating listener to the positive button of an AlertDialog.
	 */
	@Override
	public void onShow(DialogInterface dialog) {
		Logger.log("GeoFenceDialogFragment", 3, "Class: " + dialog.getClass().getCanonicalName());
		// Any failure while wiring the button is logged and sent to Sentry instead of crashing the
		// dialog.
		try {
			if (dialog instanceof AlertDialog) {
				AlertDialog confirmDialog = (AlertDialog) dialog;
				Button positive = confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (positive != null) {
					// This listener replaces the button's default handling, which dismisses the
					// dialog on every click, so a failed check leaves the dialog open with its
					// input.
					positive.setOnClickListener(new PositiveListener(confirmDialog));
				} else {
					Log.e("GeoFenceDialogFragment", "positive Button == null!");
				}
			}
		} catch (Exception e) {
			Log.e("GeoFenceDialogFragment", e.toString());
			Sentry.captureException(e);
		}
	}

	/**
	 * Save handler tied to one dialog; it reads the fragment's view fields directly, so it only
	 * works after onCreateDialog has assigned them.
	 */
	public class PositiveListener implements View.OnClickListener {
		public final AlertDialog dialog;

		public PositiveListener(AlertDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			Logger.log("GeoFenceDialogFragment", 3, "onclick positive listener!");
			// -1 stands for an empty or unparsable radius and fails the minimum check below like
			// any value under 45.
			int radius = -1;
			try {
				radius = Integer.parseInt(eTradius.getText().toString());
			} catch (NumberFormatException e) {
				Logger.log("GeoFenceDialogFragment", 3, "Dialog couldn't parse to radius: " + eTradius.getText().toString());
			}
			Status statusInside = (Status) spinnerInside.getSelectedItem();
			Status statusOutside = (Status) spinnerOutside.getSelectedItem();

			// The listener receives inverted checkbox states: a checked Alarm box sends noalarm as
			// false.
			boolean noalarm = !checkBoxAlarm.isChecked();
			boolean statusplan = !checkBoxStatusplan.isChecked();
			boolean hidden = !checkBoxHidden.isChecked();
			String name = eTname.getText().toString();

			// Radius is checked before name, so at most one toast appears: "30" with a name shows
			// the radius error, "100" with an empty name shows the name error, and "100" with a
			// name saves.
			if (radius < 45) {
				Toast.makeText(getActivity(), GeoFenceDialogFragment.this.getString(R.string.snackbar_geofence_error_radius), Toast.LENGTH_SHORT).show();
			} else if (name.isEmpty()) {
				Toast.makeText(getActivity(), GeoFenceDialogFragment.this.getString(R.string.snackbar_geofence_error_name), Toast.LENGTH_SHORT).show();
			} else {
				geoFenceDialogListener.onDialogPositiveClick(name, radius, statusInside.id,
						((Time) spinnerInsideResetTime.getSelectedItem()).time, ((Status) spinnerInsideReset.getSelectedItem()).id, statusOutside.id,
						((Time) spinnerOutsideResetTime.getSelectedItem()).time, ((Status) spinnerOutsideReset.getSelectedItem()).id,
						noalarm, statusplan,hidden,0,autoCompView.getText().toString(), bestandsdaten.clickLatLng);
				// Dismissal happens only after the listener has received the values.
				this.dialog.dismiss();
			}
		}
	}
}
