/*
 * Shows a full-screen dialog for one vehicle, where the user picks a status from a grid of
 * buttons, edits and sends a status note, opens a position picker and, in one user group, switches
 * on the vehicle-position toggle. onCreate looks the vehicle up by the "vehicleID" argument in the
 * central cluster of the active UCR. onCreateView binds the views and calls initGui, which clears
 * the layout and rebuilds all of it from mVehicle. initGui runs again whenever a "Result" fragment
 * result or an "ACTION_NEW_DATA" broadcast reports success. Status taps and the note go to
 * MainActivity.observeSetFMSStatus together with the lat/lng that initGui copied from the vehicle.
 * The location-permission requests and their results decide whether the position toggle is shown.
 */
package com.norvivan.androidapp.activity.status;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.PositionFragment;
import com.norvivan.androidapp.elements.FMSStatusButton;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.UCR;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import io.sentry.Sentry;

/**
 * Dialog fragment holding the views, the vehicle and the permission state; its public view fields
 * stay null until onCreateView has run, and initGui depends on them.
 */
public class FMSStatusDetailFragment extends DialogFragment {

    private static final String TAG = "FMSStatusDetFragment";

    /**
     * Request code that onRequestPermissionsResult uses to tell the fine-location answer apart
     * from the background-location one.
     */
    private static final int PERMISSIONS_REQUEST_FINE_LOCATION = 324;
    /**
     * Request code for the background-location request made by requestBackgroundPermission.
     */
    private static final int PERMISSIONS_REQUEST_BACKGROUND_LOCATION = 743;

    public RelativeLayout rootLayout;
    /**
     * Rebuilt by every initGui call with one slot per entry of the cluster's status list, so its
     * length always matches the buttons drawn last; StatusOnClick walks it to move the selection.
     */
    public FMSStatusButton[] buttons;

    public EditText fms_status_meldung;
    public Button fms_status_meldung_senden;
    public TextView vehicleTitle;
    public TextView vehicleHint;


    public AppCompatButton positionButton;

    /**
     * Toggle that stores or clears this vehicle's id under "vehicle_position_id"; vehicleButton
     * shows or hides it and attaches its listener.
     */
    public AppCompatToggleButton vehiclePosition;


    /**
     * Registered in onResume and unregistered in onDestroy; the same instance has to be used for
     * both calls.
     */
    public final RefreshReceiver refreshReceiver = new RefreshReceiver();

    /**
     * Read from the "vehicleID" argument and kept so the vehicle can be looked up again after a
     * refresh; stays 0 when no arguments were given.
     */
    public int vehicleID;

    /**
     * Null when the arguments or the central cluster were missing; initGui then draws nothing but
     * an empty layout.
     */
    public Cluster.Vehicle mVehicle;

    public Bestandsdaten bestandsdaten;


    /**
     * Copy of the vehicle's coordinates made in initGui; it is passed with every status change and
     * seeds the position picker.
     */
    public double lat, lng;


    /**
     * Loads the vehicle before any view exists, so that the initGui call in onCreateView already
     * has data, and registers the listener that redraws after the position picker reports back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        bestandsdaten = Bestandsdaten.getInstance(getContext(), false);

        if (getArguments() != null) {
            vehicleID = getArguments().getInt("vehicleID");
            // Any missing link is only logged: with no cluster, mVehicle stays null and the dialog
            // shows an empty layout instead of failing.
            Cluster c = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);

            if (c != null) {
                mVehicle = c.getVehicle(vehicleID);
            } else {
                Logger.log(TAG, Log.ERROR, "cluster == null on create");
            }

        } else {
            Logger.log(TAG, Log.ERROR, "GetArguments == null");
        }


        // setStyle has to be called before the dialog is created, which is why it sits in onCreate
        // and not in onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DiveraAlertDialogTheme);

        //set result back listener
        getParentFragmentManager().setFragmentResultListener("Result", this, (requestKey, bundle) -> {
            new GeofenceActivity$$ExternalSyntheticLambda6(this).onFragmentResult(requestKey, bundle); // PositionFragment's pick
            // Only a bundle with "success" set to true reloads the vehicle from the central
            // cluster and redraws; any other result leaves the screen as it is.
            if (bundle.getBoolean("success")) {
                if (bestandsdaten != null) {
                    mVehicle = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).getVehicle(vehicleID);
                    initGui();
                }
            }
        });

    }


    /**
     * Inflates the layout, binds the views and draws the content at once through initGui, then
     * widens the dialog window to full screen.
     */
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.log(TAG, Log.DEBUG, "onCreateView");
        bestandsdaten = Bestandsdaten.getInstance(getActivity(), false);

        View view = inflater.inflate(R.layout.fragment_fmsstatus, container, false);

        // Sets pan mode on the host activity window; the dialog's own window gets resize mode
        // further down.
        if (getActivity() != null) {
            if (getActivity().getWindow() != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }


        rootLayout = view.findViewById(R.id.fms_status_fragment);
        vehicleTitle = view.findViewById(R.id.vehicleTitle);

        fms_status_meldung = view.findViewById(R.id.fms_status_meldung);
        fms_status_meldung_senden = view.findViewById(R.id.fms_status_meldung_senden);

        ImageButton backIB = view.findViewById(R.id.backIB);

        positionButton = view.findViewById(R.id.positionButton);

        vehiclePosition = view.findViewById(R.id.vehiclepositionButton);
        vehicleHint = view.findViewById(R.id.vehiclepositionHint);

        backIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        initGui();

        // getDialog() can return null here, and the exception that getWindow() then throws is
        // caught and logged, so the view is still returned.
        try {
            Window dialogWindow = getDialog().getWindow();
            if (dialogWindow != null) {
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Stretches the dialog to MATCH_PARENT in both directions; without this the themed
                // dialog keeps its wrap-content size.
                dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                Logger.log(TAG, Log.ERROR, "window null");
            }


        } catch (Exception e) {
            Logger.log(TAG, Log.ERROR, "e soft input: " + e, e);
        }


        return view;
    }


    /**
     * Rebuilds the whole screen from mVehicle and the active cluster: title, position button,
     * position toggle, status grid and note field. It is safe to call again because it starts by
     * removing every child of rootLayout.
     */
    public void initGui() {
        // Clearing first stops a redraw from stacking a second grid on top of the old one; on the
        // early returns below, the layout is left empty.
        rootLayout.removeAllViews();

        if (mVehicle == null) {

            Logger.log(TAG, Log.ERROR, "mVehicle in initGui");
            return;
        }

        Cluster cluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);

        if (cluster == null) {
            Logger.log(TAG, Log.ERROR, "Cluster null in initGui", "cluster");
            return;
        }

        // The array is sized from the status list of the cluster fetched here, while the loop
        // below fetches the cluster again, so both sizes come from the same active UCR.
        this.buttons = new FMSStatusButton[cluster.getFmsStatusList().length];

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // für portrait HORIZONTAL
        int width = size.x;
        // In portrait each button is a square one fifth of the screen width, e.g. 1080 px wide
        // gives 216 px sides; in landscape the fixed bestandsdaten.hunderttenDP is used instead.
        int wPortrait = (int) (width * 0.2F);

        // The coordinates are copied once per redraw; they change only when initGui runs again
        // after a refresh.
        lat = mVehicle.lat;
        lng = mVehicle.lng;

        vehicleTitle.setText(mVehicle.name + " (" + mVehicle.shortname + ")");

        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int activeUCR = bestandsdaten.activeUCR;

                LatLng position = null;

                // A coordinate of exactly 0 on either axis counts as "no position", so the picker
                // opens without a start point; e.g. lat 48.1 with lng 0 also gives null.
                if (lat != 0d && lng != 0d) {
                    position = new LatLng(lat, lng);
                }


                DialogFragment newFragment = PositionFragment.newInstance("", activeUCR, position);

                Activity activity = getActivity();

                // The picker is shown through the activity's support fragment manager, so the
                // activity has to be an AppCompatActivity that is not finishing; every other case
                // is only logged and, except for a null activity, reported to Sentry.
                if (activity == null) {
                    Logger.log(Logger.ERROR, new NullPointerException());

                }
                else if (activity instanceof AppCompatActivity) {
                    Logger.log(TAG, Log.DEBUG, "AppCompatActivity");
                    if (!activity.isFinishing()) {
                        newFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "PositionFragment");
                    } else {
                        Logger.log(TAG, Log.ERROR, "activity is finishing on show positiondialog");
                        Sentry.captureException(new Exception("Activity is finishing on show positiondialog"));

                    }
                } else {
                    Logger.log(TAG, Log.ERROR, "not AppCompatActivity");
                    Sentry.captureException(new ClassCastException());
                }

            }
        });


        //eigenen Fahrzeug-Positionsgeber nur bei usergroup 21 anbieten
        UCR ucr = bestandsdaten.getCentralUCR(bestandsdaten.activeUCR);

        Context context = getContext();

        // The toggle is offered only when the active UCR exists, its usergroup_id equals 21 and a
        // context is available; otherwise only the hint is shown.
        if (!(ucr != null && ucr.usergroup_id == 21) || context == null) {
            vehicleHint.setVisibility(View.VISIBLE);

        } else {
            // Any stored id above 0 shows the toggle as checked, whichever vehicle the id belongs
            // to.
            vehiclePosition.setChecked(
                    getContext().getSharedPreferences("DIVERA", Context.MODE_PRIVATE).getInt("vehicle_position_id", 0) > 0);
            vehicleHint.setVisibility(View.GONE);

            // With fine location granted, the toggle is shown at once unless the device is on
            // Android 10 or newer and background location is still missing, in which case that
            // permission is asked for first.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                //check wether background permission 29+ is missing
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !checkBackgroundPermission(context)) {
                    requestBackgroundPermission();
                } else {
                    vehicleButton(true);
                }
            } else if (getActivity() != null) {
                // When Android asks for an explanation, the permission request waits for the user
                // to tap the Snackbar action; otherwise it is requested directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Log.i(TAG, "Displaying permission rationale to provide additional context.");

                    if ((getView() != null) && (getActivity() != null)) {
                        Snackbar.make(getView(), R.string.position_permission_rationale,
                                        Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.okay, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ActivityCompat.requestPermissions(getActivity(),
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                PERMISSIONS_REQUEST_FINE_LOCATION);
                                    }
                                })
                                .show();
                    } else {
                        Logger.log(TAG, Log.ERROR, "requestPermission,1 getActivity null!");
                    }
                } else {
                    Log.i(TAG, "Requesting permission");
                    if (getActivity() != null) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSIONS_REQUEST_FINE_LOCATION);
                    } else {
                        Logger.log(TAG, Log.ERROR, "requestPermission,2 getActivity null!");
                    }
                }
            } else {
                Logger.log(TAG, Log.ERROR, "requestPermission, getactivity null");
            }
        }

        // Picks the portrait or landscape button size for each of the cases below.
        boolean portrait_mode = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        Cluster.FMSItem[] statuslist = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).getFmsStatusList();

        Logger.log(TAG, Log.DEBUG, "mVehicle.FMSStatusID " + mVehicle.FMSStatusID);

        // The grid has three columns: index 0 left, index 1 centred and index 2 right in the first
        // row, and each later button sits below the one three places before it. The list needs at
        // least two entries, because case 0 also reads statuslist[1].
        for (int i = 0; i < statuslist.length; i++) {
            Cluster.FMSItem fi = statuslist[i];
            buttons[i] = new FMSStatusButton(getActivity(), fi);
            int statusID = fi.id;

            RelativeLayout.LayoutParams params;

            switch (i) {
                // Builds buttons 0 and 1 together, because button 0 is placed LEFT_OF button 1,
                // and button 1 needs an id before that rule can refer to it.
                case 0:
                    buttons[i].setId(R.id.statusgeber1);
                    buttons[i].setSelected(statusID == mVehicle.FMSStatusID);
                    buttons[i].setOnClickListener(new StatusOnClick());

                    if (portrait_mode) {
                        params = new RelativeLayout.LayoutParams(wPortrait, wPortrait);
                    } else {
                        params = new RelativeLayout.LayoutParams(bestandsdaten.hunderttenDP, bestandsdaten.hunderttenDP);
                    }
                    params.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);

                    // Button 1 wird hier mittig angelegt, Button 0 links davon; Index 1 wird danach übersprungen
                    Cluster.FMSItem fi1 = statuslist[1];
                    RelativeLayout.LayoutParams params1;
                    if (portrait_mode) {
                        params1 = new RelativeLayout.LayoutParams(wPortrait, wPortrait);
                    } else {
                        params1 = new RelativeLayout.LayoutParams(bestandsdaten.hunderttenDP, bestandsdaten.hunderttenDP);
                    }

                    params1.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);

                    // The ++i both gives button 1 the id 1 and moves the loop past index 1, so the
                    // loop's own i++ goes on with index 2.
                    buttons[1] = new FMSStatusButton(getActivity(), fi1);
                    buttons[1].setId(++i);
                    params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    buttons[1].setSelected(fi1.id == mVehicle.FMSStatusID);
                    buttons[1].setOnClickListener(new StatusOnClick());
                    buttons[1].setLayoutParams(params1);
                    rootLayout.addView(buttons[1]);

                    // Button 0 is added after button 1 so that the rule refers to a view that is
                    // already in the layout.
                    params.addRule(RelativeLayout.LEFT_OF, buttons[1].getId());
                    buttons[0].setLayoutParams(params);
                    rootLayout.addView(buttons[0]);

                    break;

                // The third button sits RIGHT_OF the centred button 1, which closes the first row.
                case 2:
                    if (portrait_mode) {
                        params = new RelativeLayout.LayoutParams(wPortrait, wPortrait);
                    } else {
                        params = new RelativeLayout.LayoutParams(bestandsdaten.hunderttenDP, bestandsdaten.hunderttenDP);
                    }
                    params.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);

                    buttons[i].setId(i);
                    // Button 1 always exists by now, since case 0 created it in the earlier pass
                    // of the loop.
                    params.addRule(RelativeLayout.RIGHT_OF, buttons[1].getId());
                    buttons[i].setSelected(statusID == mVehicle.FMSStatusID);
                    buttons[i].setOnClickListener(new StatusOnClick());
                    buttons[i].setLayoutParams(params);
                    rootLayout.addView(buttons[i]);
                    break;

                // From index 3 on, each button sits under the one three places earlier, in the
                // same column; e.g. index 4 goes below button 1, index 5 below button 2.
                default:
                    if (portrait_mode) {
                        params = new RelativeLayout.LayoutParams(wPortrait, wPortrait);
                    } else {
                        params = new RelativeLayout.LayoutParams(bestandsdaten.hunderttenDP, bestandsdaten.hunderttenDP);
                    }
                    // Later rows get only a top gap of tenDP and no side margins, because
                    // ALIGN_LEFT already sets the column.
                    params.setMargins(0, bestandsdaten.tenDP, 0, 0);

                    // Example with seven statuses: i = 6 is last and 7 % 3 == 1, so the button
                    // goes below button 4, the centre of the second row, instead of below button 3
                    // on the left.
                    if (((i + 1) == statuslist.length) && ((i + 1) % 3 == 1)) { //wenn der letzte Button allein in einer neuen Reihe steht
                        params.addRule(RelativeLayout.BELOW, buttons[i - 2].getId());
                        params.addRule(RelativeLayout.ALIGN_LEFT, buttons[i - 2].getId());
                    } else {
                        params.addRule(RelativeLayout.BELOW, buttons[i - 3].getId());
                        params.addRule(RelativeLayout.ALIGN_LEFT, buttons[i - 3].getId());
                    }

                    // The ids equal the indices from 2 upward, which lets later buttons refer to
                    // earlier ones through getId(); button 0 keeps the resource id set in case 0.
                    buttons[i].setId(i);
                    buttons[i].setSelected(statusID == mVehicle.FMSStatusID);
                    buttons[i].setOnClickListener(new StatusOnClick());
                    buttons[i].setLayoutParams(params);

                    if (statusID == 10) { //Als notstromstatus kennzeichnen
                        buttons[i].setTextColor(getResources().getColor(R.color.div28)); //hellrot
                    }
                    rootLayout.addView(buttons[i]);


            }
        }

        // The note field is filled from the vehicle on every redraw, so a refresh replaces any
        // text typed but not yet sent.
        fms_status_meldung.setText(mVehicle.FMSStatusNote);
        fms_status_meldung_senden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStatus();
            }
        });

        // Sets the clear icon to match the text that was just loaded, before the listeners are
        // attached.
        performClearButton();
        this.fms_status_meldung.addTextChangedListener(new FMSStatusDetailFragmentClosure(this));

        this.fms_status_meldung.setOnTouchListener(new FMSStatusDetailFragmentLambda7(this));
    }


    /**
     * Handles the answers to both location requests made by this fragment; an empty result array
     * means the dialog was cancelled, and nothing changes then.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.i(TAG, "onRequestPermissionResult");

        if (requestCode == PERMISSIONS_REQUEST_FINE_LOCATION) {
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Once fine location is granted, Android 10 and newer still need background
                // location; a null context counts as missing, so the request is made anyway.
                Context context = getContext();

                //check if background permission is missing on 29+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (context == null || !checkBackgroundPermission(context))) {
                    requestBackgroundPermission();
                } else {
                    vehicleButton(true);
                }

            } else {
                // On refusal a Snackbar offers a shortcut to the app's system settings page, since
                // the system may stop showing the dialog after the user has refused.
                if (getView() != null) {

                    Snackbar.make(
                                    getView(),
                                    R.string.position_permission_denied_explanation,
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Build intent that displays the App settings screen.
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The settings screen opens for the package name given here,
                                    // not one read from the context.
                                    Uri uri = Uri.fromParts("package",
                                            "com.norvivan.personal", null);
                                    intent.setData(uri);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            })
                            .show();
                } else {
                    Logger.log(TAG, Log.ERROR, "3 getView null");
                }
                // A refused fine location hides the toggle whether or not the Snackbar could be
                // shown.
                vehicleButton(false);
            }
        } else if (requestCode == PERMISSIONS_REQUEST_BACKGROUND_LOCATION) {

            // Background answer: if granted, the toggle is shown; if refused, it is hidden after
            // the same settings shortcut is offered.
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                vehicleButton(true);

            } else {

                if (getView() != null) {

                    Snackbar.make(
                                    getView(),
                                    R.string.position_permission_denied_explanation_background,
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Build intent that displays the App settings screen.
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package",
                                            "com.norvivan.personal", null);
                                    intent.setData(uri);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            })
                            .show();
                } else {
                    Logger.log(TAG, Log.ERROR, "3 getView null");
                }
                vehicleButton(false);
            }
        }

    }

    /**
     * Asks for ACCESS_BACKGROUND_LOCATION, the second step after fine location; it is reached only
     * from Android 10 on, because the callers check the version or checkBackgroundPermission
     * first.
     */
    public void requestBackgroundPermission() {

        if (getActivity() != null) {

            // As with fine location, a required explanation delays the request until the Snackbar
            // action is tapped.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                Log.i(TAG, "Displaying permission rationale to provide additional context.");

                if ((getView() != null) && (getActivity() != null)) {
                    Snackbar.make(getView(), R.string.position_permission_rationale_background,
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.okay, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                            PERMISSIONS_REQUEST_BACKGROUND_LOCATION);
                                }
                            })
                            .show();
                } else {
                    Logger.log(TAG, Log.ERROR, "requestPermission,1 getActivity null!");
                }
            } else {
                Log.i(TAG, "Requesting permission");
                if (getActivity() != null) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            PERMISSIONS_REQUEST_BACKGROUND_LOCATION);
                } else {
                    Logger.log(TAG, Log.ERROR, "requestPermission,2 getActivity null!");
                }
            }
        } else {
            Logger.log(TAG, Log.ERROR, "requestPermission, getactivity null");
        }
    }

    /**
     * Shows a close icon at the right end of the note field while it holds text and removes it
     * when the field is empty.
     */
    public void performClearButton() {
        if (this.fms_status_meldung.getText().length() > 0) {
            this.fms_status_meldung.setCompoundDrawablesWithIntrinsicBounds(null,
                    null,
                    AppCompatResources.getDrawable(getContext(), R.drawable.ic_close_circle_outline_white_24dp),
                    null);
        } else {
            this.fms_status_meldung.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }


    /**
     * Shared handler for every status button: it moves the selection to the tapped status and
     * sends that status with the current note and coordinates.
     */
    public class StatusOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The cast holds because this listener is attached only to FMSStatusButton instances
            // in initGui.
            FMSStatusButton button = (FMSStatusButton) v;

            // Selection is compared by status id, not by view, so every button whose id matches
            // lights up.
            for (FMSStatusButton bu : buttons) {
                bu.setSelected(bu.getStatusID() == button.getStatusID());
            }

            ((MainActivity) getActivity()).observeSetFMSStatus(button.getStatusID(), mVehicle.id, fms_status_meldung.getText().toString(), lat, lng);

        }

    }

    /**
     * Sends only the note: -99 is passed in place of a button's status id, along with the vehicle
     * id and the coordinates.
     */
    public void sendStatus() {
        ((MainActivity) getActivity()).observeSetFMSStatus(-99, mVehicle.id, fms_status_meldung.getText().toString(), lat, lng);
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Closes the keyboard after sending; HIDE_IMPLICIT_ONLY closes it only when it was not
        // opened explicitly.
        inputMethodManager.hideSoftInputFromWindow(this.fms_status_meldung.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }


    /**
     * Undoes the registration from onResume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calling unregisterReceiver for a receiver that is not registered throws
        // IllegalArgumentException, which is only logged here.
        try {
            if (getContext() != null) {
                getContext().unregisterReceiver(refreshReceiver);
            }
        } catch (IllegalArgumentException e) {
            Logger.log(TAG, Log.DEBUG, " onStop IAEx: " + e);
        }

    }

    /**
     * Receives the app's "ACTION_NEW_DATA" broadcasts while registered and redraws the dialog from
     * fresh data.
     */
    public class RefreshReceiver extends BroadcastReceiver {

        public RefreshReceiver() {
            Logger.log(TAG, Log.DEBUG, "RefreshReceiver created");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Either a "success" or a "vehicle" extra set to true triggers the same reload of the
            // vehicle by vehicleID and a full initGui; broadcasts with neither extra are ignored.
            Logger.log(TAG, Log.DEBUG, "onReceive, refreshing Data!");

            //Holt Fahrzeug neu und malt aktualisiertes Fahrzeug
            if (intent.getBooleanExtra("success", false)) {

                if (bestandsdaten != null) {
                    mVehicle = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).getVehicle(vehicleID);
                }
                initGui();
            } else if (intent.getBooleanExtra("vehicle", false)) {
                if (bestandsdaten != null) {
                    mVehicle = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).getVehicle(vehicleID);
                }
                initGui();

            }
        }


    }

    /**
     * Registers the refresh receiver every time the fragment comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_NEW_DATA");


        Context context = getContext();
        if (context != null) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; with a null
            // context nothing is registered and refreshes are missed.
            ContextCompat.registerReceiver(context, this.refreshReceiver, intentFilter, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Shows the position toggle when the permissions allow it and hides it otherwise; the
     * check-change listener is attached only on the showing path.
     */
    public void vehicleButton(boolean isShouldBeChecked) {

        vehiclePosition.setVisibility(isShouldBeChecked ? View.VISIBLE : View.GONE);

        if (isShouldBeChecked) {

            // Each check change stores the choice under "vehicle_position_id" in the "DIVERA"
            // preferences and updates the label; nothing is stored when the context is gone.
            vehiclePosition.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Context ctx = getContext();
                if (ctx != null) {
                    if (isChecked) {
                        new FMSStatusDetailFragmentLambda4(this, 0).onCheckedChanged(buttonView, true);
                        // A checked toggle stores this vehicle's id, which initGui later reads as
                        // "above 0" to restore the checked state.
                        ctx.getSharedPreferences("DIVERA", Context.MODE_PRIVATE).edit()
                                .putInt("vehicle_position_id", mVehicle.id).apply();
                        vehiclePosition.setText(R.string.vehicleaktiv);
                        Logger.log(TAG, 3, "activating Vehicleposition on id: " + mVehicle.id);

                    } else {
                        new FMSStatusDetailFragmentLambda4(this, 0).onCheckedChanged(buttonView, false);
                        // Unchecking stores 0, which initGui reads as unchecked.
                        ctx.getSharedPreferences("DIVERA", Context.MODE_PRIVATE).edit()
                                .putInt("vehicle_position_id", 0).apply();
                        vehiclePosition.setText(R.string.vehicleinactive);
                        Logger.log(TAG, 3, "deactivating Vehicleposition on id 0");
                    }
                }
            });


        }

    }

    /**
     * Returns true below Android 10, where there is no separate background permission; from
     * Android 10 on it returns whether ACCESS_BACKGROUND_LOCATION has been granted.
     */
    public static boolean checkBackgroundPermission(@NonNull Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

}
